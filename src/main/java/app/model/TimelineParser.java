/*
 * Builds a sorted timeline from parser callbacks. Each root start tag appends a new item, which
 * the following text callbacks fill. reserve_date is read as yyyy-MM-dd and stored as a Date
 * through a locale-chosen pattern. prepareTimeline then adds one install item, dated from the
 * member's install date or now, and sorts the list. removeHiddenItems drops items whose image1Id
 * is -1. Parsing must start with a root tag, since onText writes into currentItem.
 */
package app.model;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;
import parser.ElementHandler;

public class TimelineParser extends ElementHandler {
    private ArrayList<TimelineItem> items;
    /**
     * The item that onText writes to, set by onStartTag to the newly appended item.
     */
    private TimelineItem currentItem;
    private Context context;
    private final String timelineKey = "TimeLineDataList";

    public TimelineParser(Context context) {
        this.items = new ArrayList<TimelineItem>();
        this.context = context;
    }

    /**
     * Builds the install entry with ids 0, so removeHiddenItems keeps it. It replaces the first
     * existing item whose content equals the install label, so calling it again replaces the entry
     * rather than duplicating it.
     */
    private void addInstallItem() {
        String installItemName = "";
        if (this.context != null)
            installItemName = this.context.getResources().getString(R.string.timeline_install_txt);

        TimelineItem installItem = new TimelineItem();
        installItem.id = 0;
        if (RootActivityImpl.memberInfo.getInstallDate() != null )
            installItem.date = RootActivityImpl.memberInfo.getInstallDate();
        else {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            installItem.date = c.getTime();
        }

        installItem.content = installItemName;
        installItem.image1Id = 0;
        installItem.image2Id = 0;
        installItem.image3Id = 0;
        installItem.image4Id = 0;
        installItem.author = "user";

        for (TimelineItem item : items) {
            if (item.content.equals(installItemName)) {
                // Breaking right after the removal is required, because continuing the for-each
                // over a modified ArrayList throws ConcurrentModificationException.
                items.remove(item);
                break;
            }
        }

        items.add(installItem);
    }

    @Override
    protected void onText(String parent, String name, String value) {
        if (name == null || value == null)
            return;
        if (name.equals("id")) {
            // Non-numeric ids throw NumberFormatException, which is not caught here.
            this.currentItem.id = Integer.valueOf(value);
        } else if (name.equals("content")) {
            this.currentItem.content = value;
        } else if (name.equals("author")) {
            this.currentItem.author = value;
        } else if (name.equals("reserve_date")) {
            // A value that fails to parse drops the item, which then has no date to sort or show.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            try {
                date = format.parse(value);
            } catch (ParseException e) {
                this.items.remove(this.currentItem);
                return;
            }
            String str = "";
            // The pattern follows Locale.getDefault().toString(). Values containing "ja" (for
            // example ja_JP), or equal to zh_TW or yo, use yyyy-MM-dd. Values containing "th" or
            // "vi" use dd-MM-yyyy. All others, such as en_US, use MM-dd-yyyy.
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
                str = new SimpleDateFormat("yyyy-MM-dd").format(date);
            else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                str = new SimpleDateFormat("dd-MM-yyyy").format(date);
            else
                str = new SimpleDateFormat("MM-dd-yyyy").format(date);

            // The same locale test repeats so that each branch reads str back with the pattern it
            // was written in; a mismatched pattern would swap day and month.
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                this.currentItem.date = CommonMethod.parseDate(str, "yyyy-MM-dd");
            } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                this.currentItem.date = CommonMethod.parseDate(str, "dd-MM-yyyy");
            } else {
                this.currentItem.date = CommonMethod.parseDate(str, "MM-dd-yyyy");
            }
        } else if (name.equals("image1_id")) {
            this.currentItem.image1Id = Integer.valueOf(value);
        } else if (name.equals("image2_id")) {
            this.currentItem.image2Id = Integer.valueOf(value);
        } else if (name.equals("image3_id")) {
            this.currentItem.image3Id = Integer.valueOf(value);
        } else if (name.equals("image4_id")) {
            this.currentItem.image4Id = Integer.valueOf(value);
        }
    }

    @Override
    protected void onStartTag(String name) {
        // Only root starts a new item, so each root element in the stream yields one timeline
        // entry.
        if (name.equals("root")) {
            this.items.add(new TimelineItem());
            this.currentItem = this.items.get(this.items.size() - 1);
        }
    }

    /**
     * Recreates the list if release set it to null, then sorts only when the install item is not
     * alone.
     */
    public void prepareTimeline() {
        if (items == null)
            items = new ArrayList<>();

        addInstallItem();
        if(items.size() > 1) {
            TimelineComparator comparator = new TimelineComparator(items);
            Collections.sort(items, comparator);
        }
    }

    public ArrayList<TimelineItem> getItems() {
        return this.items;
    }

    /**
     * Clears the old list before replacing it, so a list returned earlier by getItems is emptied
     * too.
     */
    public void resetItems() {
        if (this.items != null && this.items.size() != 0) {
            this.items.clear();
        }
        this.items = new ArrayList<TimelineItem>();
    }

    /**
     * After release, getItems returns null and removeHiddenItems would fail until resetItems or
     * prepareTimeline creates a new list.
     */
    public void release() {
        this.context = null;
        if (this.items != null) {
            this.items.clear();
            this.items = null;
        }

        this.currentItem = null;
    }

    /**
     * Builds a new list of items whose image1Id is not -1 and clears the old one, so references
     * obtained earlier from getItems end up empty.
     */
    public void removeHiddenItems() {
        ArrayList<TimelineItem> vItems = new ArrayList<TimelineItem>();
        for (TimelineItem item : items) {
            if (item.image1Id != -1) {
                vItems.add(item);
            }
        }

        items.clear();
        items = vItems;
    }

    class TimelineComparator implements Comparator<TimelineItem> {
        ArrayList<TimelineItem> items;
        public TimelineComparator(ArrayList<TimelineItem> items) {
            this.items = items;
        }

        // The install item always sorts first, the rest by date ascending
        @Override
        public int compare(TimelineItem o1, TimelineItem o2) {
            // The label is looked up on every comparison. With a null context it is empty, so
            // items with empty content also sort first.
            final String INSTALLITEM = TimelineParser.this.context != null ? TimelineParser.this.context.getResources().getString(R.string.timeline_install_txt) : "";
            if (o1.content.equals(INSTALLITEM)) {
                return -1;
            } else if (o2.content.equals(INSTALLITEM)) {
                return 1;
            }

            // Equal dates compare as 0; the difference is
            // kept as a long to avoid int overflow on millisecond values.
            long t = o1.date.getTime() - o2.date.getTime();
            if (t < 0) {
                return -1;
            } else if (t > 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Filled by the parser's callbacks and by addInstallItem; fields with no matching tag stay 0
     * or null.
     */
    public class TimelineItem {
        private int id;
        private String content;
        private Date date;
        private int image1Id;
        private int image2Id;
        private int image3Id;
        private int image4Id;
        private String author;

        public String getAuthor() {return this.author;}
        public String getContent() {return this.content;}
        public Date getDate() {return this.date;}
        public int getId() {return this.id;}
        public int getImage1Id() {return this.image1Id;}
        public int getImage2Id() {return this.image2Id;}
        public int getImage3Id() {return this.image3Id;}
        public int getImage4Id() {return this.image4Id;}
    }
}
