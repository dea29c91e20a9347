/*
 * Reads a rank-up result from parsed elements, matching element names whatever their parent. It
 * exposes whether a rank-up happened, the stamp rank and its label.
 */
package app.model;

import parser.ElementHandler;

public class RankUpParser extends ElementHandler {

	private String dataName;

	/** ランクアップしたか 1:ランクアップ 0:未ランクアップ */
	private boolean rankUp;

	/** ステージ */
	private String stampRank;

    private String rankupCount;

    /** ランクラベル */
    private String stampLabel;

	// コンストラクタ
	public RankUpParser() {
		super();

		dataName = "RankUpData";
	}

	@Override
	protected void handleValue(String group, String elem, String value) {

		if (elem.equals("rankup")) {
			// Only the exact string "1" counts as a rank-up; any other value sets false.
			rankUp = value.equals("1") ? true : false;
		} else if (elem.equals("stamp_rank")) {
            if(value != null && value.length() != 0){
                stampRank = value;
            } else {
                // An empty stamp_rank becomes "regular".
                stampRank = "regular";
            }
		} else if (elem.equals("stamp_label")) {
			stampLabel = value;
		} else if (elem.equals("rankup_count")) {
			rankupCount = value;
		}
	}

	@Override
	protected void startElement(String name) {
	}

	/** ランクアッブの時のランクを取得 */
	public String getStampRank() {
		return stampRank;
	}

	/** ランクアップしたかを取得 */
	public boolean isRankUp() {
		return rankUp;
	}

	/** ランクラベルを取得 */
	public String getStampLabel() {
		return stampLabel;
	}

	/**
	 * Before the first reset, the fields hold Java defaults (false and null), not these values.
	 */
	public void reset(){

        rankUp = false;
        stampRank = "";
		rankupCount = "0";
        stampLabel = "";

    }
}
