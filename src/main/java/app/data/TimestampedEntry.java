package app.data;

/**
 * One parsed beacon record: UUID, major and minor as BeaconParser prints them, and the measured
 * power byte.
 */
public class TimestampedEntry {
    private final String label;
    private final String value;
    private final String extra;
    private final int count;

    public TimestampedEntry(String label, String value, String extra, byte count) {
        this.label = label;
        this.value = value;
        this.extra = extra;
        this.count = count;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getExtra() {
        return extra;
    }

    public int getCount() {
        return count;
    }
}
