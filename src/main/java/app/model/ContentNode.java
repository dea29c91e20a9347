package app.model;

import java.util.ArrayList;

// コンテンツノードModel
public class ContentNode {
    // 変数
    private String title;    // タイトル
    private String label;    // ラベル
    private String iconUrl;  // アイコンurl
    private String linkUrl;  // リンクurl
    private String body;     // 本文
    private ArrayList<ContentNode> children; // 子

    public ContentNode(){

        title = "";
        iconUrl = "";
        linkUrl = "";
        label = "";
        body = "";
        // The child list has no setter or getter here, so it stays the empty list created in this
        // constructor.
        children = new ArrayList<ContentNode>();
    }

    //getter
    public String getTitle(){
        return title;
    }

    public String getLabel(){
        return label;
    }

    public String getIconUrl(){
        return iconUrl;
    }

    public String getLinkUrl(){
        return linkUrl;
    }

    public String getBody(){
        return body;
    }

    //setter
    public void setTitle(String title){
        this.title = title;
    }
    public void setLabel(String label){
        this.label = label;
    }
    public void setIconUrl(String url){
        this.iconUrl = url;
    }
    public void setLinkUrl(String url){
        this.linkUrl = url;
    }
    public void setBody(String body){
        this.body = body;
    }

    // A membership card of the member card list: the number the server knows
    // it by, the app and the user who own it, and what the server tells about it. The number the
    // card shows is its label.
    private String memberNumber = "";
    private String appId = "";
    private String ownerId = "";
    private String info = "";

    public String getMemberNumber(){
        return memberNumber;
    }
    public void setMemberNumber(Object number){
        this.memberNumber = String.valueOf(number);
    }
    public void setDisplayNumber(Object number){
        this.label = String.valueOf(number);
    }
    public void setAppId(String appId){
        this.appId = appId;
    }
    public void setOwnerId(String ownerId){
        this.ownerId = ownerId;
    }
    public String getInfo(){
        return info;
    }
    public void setInfo(String info){
        this.info = info;
    }
}
