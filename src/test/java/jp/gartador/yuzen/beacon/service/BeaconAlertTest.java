/*
 * Builds an advertisement byte array by hand and checks that BeaconParser reads its fields back.
 * The UUID must come back as the same hyphenated string, major and minor as decimal strings, and
 * power as a signed int. A short all-zero array must give null.
 */
package jp.gartador.yuzen.beacon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.beacon.BeaconParser;
import app.data.BeaconRecord;

/** Beacon: scan record parsing (the beacon news from the start: BeaconNewsJobTest). */
@RunWith(RobolectricTestRunner.class)
public class BeaconAlertTest {
    static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    /** An iBeacon advertisement: flags, then the Apple manufacturer block with UUID, major, minor, power. */
    static byte[] record(int major, int minor, int power) {
        // Layout of the 31 bytes: a 9-byte head, then the 16 UUID bytes at 9 to 24, major at 25
        // and 26, minor at 27 and 28, and power at 29. Byte 30 stays zero.
        byte[] r = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        String hex = UUID.replace("-", "");
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits becomes one byte. parseInt gives 0 to 255 and the cast keeps
            // the low 8 bits, so a pair such as FF is stored as -1.
            r[9 + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        // Big-endian: major 0x0102 puts 0x01 at byte 25 and 0x02 at byte 26, which the test
        // expects back as "258".
        r[25] = (byte) (major >> 8);
        r[26] = (byte) major;
        r[27] = (byte) (minor >> 8);
        r[28] = (byte) minor;
        // Only the low 8 bits are kept, so -59 is stored as the two's-complement byte 0xC5 and
        // must be read back as -59.
        r[29] = (byte) power;
        return r;
    }

    @Test
    public void parserReadsUuidMajorMinorAndPower() {
        BeaconRecord entry = new BeaconParser().parseRecord(record(0x0102, 7, -59));
        assertEquals(UUID, entry.getUuid());
        assertEquals("258", entry.getMajor());
        assertEquals("7", entry.getMinor());
        assertEquals(-59, entry.getPower());

        // Twenty zero bytes, shorter than the 31 built above, must yield null rather than a
        // record.
        assertNull(new BeaconParser().parseRecord(new byte[20]));
    }
}
