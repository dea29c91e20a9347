/*
 * Reads a result code and a one-time token from labels under a parsed response's root. Both start
 * at 0 and empty.
 */
package app.model;

import parser.ElementHandler;

public class TokenResponse extends ElementHandler {

	private int result;
	private String onetimeToken;
	
	public TokenResponse() {
		result = 0;
		onetimeToken ="";
	}

	@Override
	protected void handleValue(String strParent, String strLabel, String strValue) {
		if (strParent.equals("root")) {

			if (strLabel.equals("result")) {
				// Non-numeric text makes parseInt throw.
				result = Integer.parseInt(strValue);
			}
			else if (strLabel.equals("onetimetoken")) {
				onetimeToken = strValue;
			}
		}
	}

	public String getOnetimeToken(){
		return onetimeToken;
	}
	
}
