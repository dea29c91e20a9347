/*
 * Parser for server XML output that sets a flag when the root element's result attribute equals ok
 * in any letter case; isOk() reads it afterwards.
 */
package app.ticket;

import parser.ElementHandler;

/**
 * サーバサイドのXML結果の出力をパースして、okの場合のみ取り出すパーサ
 */
public class OkResultParser extends ElementHandler {
	private boolean ok = false;

	public OkResultParser() {
		// Do nothing
	}

	@Override
		protected void onStart(String name) {
			super.onStart(name);
		}

	@Override
		protected void onEnd(String name) {
			super.onEnd(name);
		}

	@Override
		protected void onValue(String elementName, String attrName, String value) {
			try{
				if(elementName.equals("root") && attrName.equals("result")) {
					// An exception here, such as from a null value, is caught with no output and
					// leaves the flag as it was.
					ok = value.toLowerCase().equals("ok");
				}
			} catch(Exception e){
			}
		}

	/**
	 * 処理結果を返す
	 * @return ok: 結果okの場合のみ「true」
	 */
	public boolean isOk(){
		return ok;
	}
}
