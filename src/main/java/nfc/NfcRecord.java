/*
 * Immutable holder for the decoded text of one record, as NfcMessageReader builds them.
 */
package nfc;

/**
 * The text of one NDEF text record.
 */
public class NfcRecord {
    private final String text;

    public NfcRecord(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
