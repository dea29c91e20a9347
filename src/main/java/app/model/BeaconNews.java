/*
 * Parses two response kinds into two lists as the shared ElementHandler walks the XML. Each
 * opening beacon or ad tag appends an empty record, and every value that follows is written into
 * the newest record of the matching list. Known beacon keys fill the item's own fields and stamp,
 * and all other keys go through setContentValue into the record's content. clear swaps in new
 * lists, so lists handed out earlier keep their old items.
 */
package app.model;

import java.util.ArrayList;

import parser.ElementHandler;

/**
 * Beacon list (BEACON_REQUEST) and beacon contents (BEACON_AD_REQUEST): each <beacon> element is
 * one beacon with its news content and stamp, each <ad> element one content of its own.
 */
public class BeaconNews extends ElementHandler {
    private ArrayList<BeaconNewsItem> items = new ArrayList<BeaconNewsItem>();
    private ArrayList<ContentItem> contents = new ArrayList<ContentItem>();

    public static class Stamp {
        /**
         * Stays -1 when no stamp_id value arrives for the beacon.
         */
        private int stampId = -1;

        public int getStampId() { return stampId; }
    }

    public static class BeaconNewsItem {
        private int id;
        private int beaconId;
        private String uuid = "";
        private String major = "";
        /**
         * Made with the item and never replaced, so values are written into this one object.
         */
        private final ContentItem content = new ContentItem();
        private final Stamp stamp = new Stamp();

        public int getId() { return id; }
        public int getBeaconId() { return beaconId; }
        public String getUuid() { return uuid; }
        public String getMajor() { return major; }
        public ContentItem getContent() { return content; }
        public Stamp getStamp() { return stamp; }
    }

    public ArrayList<BeaconNewsItem> getItems() { return items; }

    public ArrayList<ContentItem> getContents() { return contents; }

    /** Empties both lists before a new response is parsed. */
    public void clear() {
        // New lists rather than clear(), so lists returned earlier by getItems or getContents keep
        // their contents.
        items = new ArrayList<BeaconNewsItem>();
        contents = new ArrayList<ContentItem>();
    }

    @Override
    protected void startElement(String name) {
        if (name.equals("beacon")) {
            items.add(new BeaconNewsItem());
        } else if (name.equals("ad")) {
            contents.add(new ContentItem());
        }
    }

    @Override
    protected void handleValue(String parent, String key, String value) {
        // Values go only to the newest record, so they must come after its start tag; a value
        // arriving before any beacon or ad is dropped by the emptiness checks.
        if (parent.equals("beacon") && !items.isEmpty()) {
            BeaconNewsItem item = items.get(items.size() - 1);
            // Integer.parseInt throws NumberFormatException on an empty or non-numeric id,
            // beacon_id or stamp_id, and nothing in this method catches it.
            if (key.equals("id")) { item.id = Integer.parseInt(value); }
            else if (key.equals("beacon_id")) { item.beaconId = Integer.parseInt(value); }
            else if (key.equals("uuid")) { item.uuid = value; }
            else if (key.equals("major")) { item.major = value; }
            else if (key.equals("stamp_id")) { item.stamp.stampId = Integer.parseInt(value); }
            else { setContentValue(item.content, key, value); }
        } else if (parent.equals("ad") && !contents.isEmpty()) {
            ContentItem content = contents.get(contents.size() - 1);
            // For an ad, id goes to the content itself; for a beacon, id belongs to the item and
            // its content receives none.
            if (key.equals("id")) { content.setId(value); }
            else { setContentValue(content, key, value); }
        }
    }

    private static void setContentValue(ContentItem content, String key, String value) {
        // Unknown keys fall through all the branches and are ignored; beacon and ad contents share
        // this mapping, so changing one key changes both.
        if (key.equals("image_files_id")) { content.setIndex(value); }
        else if (key.equals("title")) { content.setDate(value); }
        else if (key.equals("content")) { content.setImageUrl(value); }
        else if (key.equals("link_title")) { content.setDetail(value); }
        else if (key.equals("link_url")) { content.setNote(value); }
    }
}
