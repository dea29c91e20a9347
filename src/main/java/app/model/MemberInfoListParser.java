/*
 * Builds a list of member records from parsed elements. startElement opens a new MemberInfo each
 * time a root element begins, and handleValue fills the newest one from the values directly under
 * root. The expiry arrives as year, month and day strings. computeExpirationDates turns them into
 * a Date and sortByExpiration orders the list by it, and refresh runs the two in that order.
 * clearMembers swaps in an empty list.
 */
package app.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import jp.gartador.yuzen.common.method.CommonMethod;
import parser.ElementHandler;

//会員情報Model
public class MemberInfoListParser extends ElementHandler {
    // 定数
    private String dataListName;

    /**
     * This list is public, so other code may add or restore entries. handleValue always writes
     * into the last entry.
     */
    public ArrayList<MemberInfo> members;

    // コンストラクタ
    public MemberInfoListParser() {
        super();
        dataListName = "ExampleClubMemberInfoDataList";
        members = new ArrayList<MemberInfo>();
    }

    // 要素の解析
    @Override
    protected void handleValue(String parent, String name, String value) {
        try {
            // With no root started yet the list is empty, so get(-1) throws and the catch drops
            // the value. A non-numeric result likewise throws in parseInt and leaves result at 0.
            MemberInfo info = members.get(members.size() - 1);
            if (parent.equals("root")) {
                if (name.equals("result")) {
                    info.result = Integer.parseInt(value);
                } else if(name.equals("member_cd")){
                    info.memberCode = value;
                } else if (name.equals("member")) {
                    info.member = value;
                } else if (name.equals("plan")) {
                    info.plan = value;
                } else if (name.equals("name")) {
                    info.name = value;
                } else if (name.equals("expiration")) {
                    //yyyyMMddに変換
                    Date tempDate = CommonMethod.parseDate(value, "yyyy-MM-dd");
                    // The date read with the yyyy-MM-dd pattern is written back as yyyy/MM/dd/ and
                    // split on '/'. String.split drops the trailing empty part, so dates holds
                    // year, month and day, zero-padded to four, two and two digits.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/");
                    String datestr = sdf.format(tempDate);
                    String dates[] = datestr.split("/");
                    info.expirationYear = dates[0];
                    info.expirationMonth = dates[1];
                    info.expirationDay = dates[2];
                } else if (name.equals("type")) {
                    info.type = value;
                } else if (name.equals("number")) {
                    info.number = value;
                } else if (name.equals("renewal_url")) {
                    info.renewalUrl = value;
                } else if (name.equals("edit_url")) {
                    info.editUrl = value;
                } else if (name.equals("benefit_url")) {
                    info.benefitUrl = value;
                }
            }
        } catch (Exception e) {
        }
    }

    // タグが開始した時の処理
    @Override
    protected void startElement(String name) {
        // Only a root element opens a new record; other element starts are ignored.
        if (name.equals("root")) {
            //情報を増やす
            addMember();
        }
    }

    // タグが終了した時の処理
    @Override
    protected void endElement(String name) {
    }

    public void addMember(){
        members.add(new MemberInfo());
    }

    // 有効期限の昇順でソートする
    public void sortByExpiration(){
        // A list of zero or one entry is already in order, so no comparator is built.
        if(members.size() > 1){
            ExpirationComparator comp = new ExpirationComparator(members);
            Collections.sort(members, comp);
        }
    }

    /** The cards in order of expiry again, after members were added or restored. */
    public void refresh(){
        // Dates must be computed first. handleValue fills only the year, month and day strings,
        // and the comparator reads expirationDate alone.
        computeExpirationDates();
        sortByExpiration();
    }

    // 解放
    public void clearMembers(){

        if(this.members != null){
            if(this.members.size() != 0) {
                this.members.clear();
            }
        }

        // The old list is cleared before it is dropped, so any other holder of that same list also
        // sees it empty.
        this.members = new ArrayList<MemberInfo>();
    }

    //Date型へ変換
    public void computeExpirationDates(){
        Iterator<MemberInfoListParser.MemberInfo> iter = this.members.iterator();

        String dateStr = "";
        while (iter.hasNext()) {
            MemberInfoListParser.MemberInfo info = iter.next();
            // An entry missing any of the three parts keeps whatever expirationDate it had, which
            // is null for a fresh entry, and so it sorts last.
            if( info.expirationYear == null || info.expirationYear.equals("") ||
                info.expirationMonth == null || info.expirationMonth.equals("") ||
                info.expirationDay == null || info.expirationDay.equals("")){
                continue;
            }
            dateStr = info.expirationYear + "/" + info.expirationMonth + "/" + info.expirationDay;
            if(dateStr != null && !dateStr.equals("")){
                info.expirationDate = CommonMethod.parseDate(dateStr, "yyyy/MM/dd");
            }
        }
    }

    //各会員情報ノード
    public class MemberInfo{
        /**
         * Every string starts empty rather than null. expirationDate alone starts null until
         * computeExpirationDates sets it.
         */
        public MemberInfo(){
            result = 0;
            member = "";
            plan = "";
            name = "";
            expirationYear = "";
            expirationMonth = "";
            expirationDay = "";
            type = "";
            number = "";
            renewalUrl = "";
            editUrl = "";
            benefitUrl = "";
            memberCode = "";
        }
        private String tag = "ExampleClubMemberInfoDataList";
        /**
         * The fields are private, but the enclosing parser writes them directly, which Java allows
         * for an inner class's members.
         */
        private int result;
        private String member;
        private String plan;
        private String name;
        private String expirationYear;
        private String expirationMonth;
        private String expirationDay;
        private Date expirationDate;
        private String type;
        private String number;
        private String renewalUrl;
        private String editUrl;
        private String benefitUrl;
        private String memberCode;

        public String getPlan() {
            return plan;
        }

        public String getRenewalUrl() {
            return renewalUrl;
        }
        public String getType(){
            return this.type;
        }

        public String getMemberCode() {
            return memberCode;
        }

        public Date getExpirationDate() {
            return expirationDate;
        }

        public String getExpirationDay() {
            return expirationDay;
        }

        public String getExpirationMonth() {
            return expirationMonth;

        }

        public String getExpirationYear() {
            return expirationYear;
        }

        public String getMember() {
            return member;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }
    }


    // 並び替え用Comparator
    class ExpirationComparator implements Comparator<MemberInfo>{
        ArrayList<MemberInfo> entries;

        // コンストラクタ
        public ExpirationComparator(ArrayList<MemberInfo> entries){
            this.entries = entries;
        }

        // 有効期限で比較
        @Override
        public int compare(MemberInfo  info1, MemberInfo  info2){

            // A member whose expirationDate is still null sorts after every member with a date.
            // The sign of the difference is collapsed to -1, 0 or 1.
            if (info1.expirationDate == null || info2.expirationDate == null) {
                // Worked through: both null gives 1 - 1 = 0, a null first date gives 1 - 0 = 1 so
                // it goes after, and a null second date gives 0 - 1 = -1.
                return (info1.expirationDate == null ? 1 : 0) - (info2.expirationDate == null ? 1 : 0);
            }
            // For example, a first date one day later gives a difference of 86,400,000 ms and so
            // returns 1.
            if ((info1.expirationDate.getTime() - info2.expirationDate.getTime()) == 0) {
                return 0;
            } else if ((info1.expirationDate.getTime() - info2.expirationDate.getTime()) > 0) {
                return 1;
            } else {
                return -1;
            }

        }
    }
}
