/*
 * Returns the texts in record order, without their language code, and an empty list when no record
 * qualifies.
 */
package nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the well-known text records (RTD_TEXT) of an NDEF message; other records are skipped.
 */
public class NfcMessageReader {

    public static List<NfcRecord> parse(NdefMessage message) {
        List<NfcRecord> list = new ArrayList<>();
        for (NdefRecord record : message.getRecords()) {
            if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN
                    || !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                continue;
            }
            byte[] payload = record.getPayload();
            if (payload.length == 0) {
                continue;
            }
            // Status byte: bit 7 is the encoding (UTF-16 when set), bits 0-5 the language code length.
            Charset charset = (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16;
            // Bit 6 is masked off; for example a payload 0x02 'e' 'n' 'H' 'i' gives language
            // length 2, start 3 and the text "Hi".
            int langLength = payload[0] & 0x3F;
            int start = 1 + langLength;
            // A length running past the payload skips the record, while one ending exactly at its
            // end yields an empty text.
            if (start > payload.length) {
                continue;
            }
            list.add(new NfcRecord(new String(payload, start, payload.length - start, charset)));
        }
        return list;
    }
}
