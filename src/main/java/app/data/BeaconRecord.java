/*
 * Holds one beacon's identifiers and power as values fixed in the constructor and only read
 * afterwards.
 */
package app.data;

/**
 * One parsed beacon record: UUID, major and minor as BeaconParser prints them, and the measured
 * power byte.
 */
public class BeaconRecord {
    private final String uuid;
    private final String major;
    private final String minor;
    private final int power;

    public BeaconRecord(String uuid, String major, String minor, byte power) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        // Widening keeps the byte's sign, so a stored 0xC5 reads back as -59, not 197.
        this.power = power;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public int getPower() {
        return power;
    }
}
