/*
 * Collects per-id attributes and user ids from XML: setValue buffers the values of children of
 * "root", and each endElement turns what has accumulated into map and list entries, then clears
 * the buffer. load() sets the replace flag and parses. With the flag set, a new attribute may be
 * dropped, or may wipe all stored attributes, depending on its created and modified times relative
 * to the last accepted entry. Status and error flags come from "result" and "error" children.
 */
package app.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.gartador.yuzen.common.method.CommonMethod;
import parser.ElementHandler;

public class ResponseParser extends ElementHandler {

	private String resultStatus = "";
	private HashMap<String, String> userIdsById = new HashMap<String, String>();
	private HashMap<String, HashMap<String, String>> attributesById = new HashMap<String, HashMap<String, String>>();
    private ArrayList<String> userIds = new ArrayList<String>();


	private String rawId = "";
	private String userId = "";
	
	private String attrName = "";
	private String attrValue = "";
	private String currentId;
	private Date createdDate = null;
	private Date modifiedDate = null;

    /**
     * Baseline for the replace comparison; it is never reset, so it carries over between load()
     * calls on the same instance.
     */
    private Date lastCreated = null;
	private Date lastModified = null;

	private boolean replace = false;
	private boolean hasError = false;
	
	public boolean hasError(){
		return hasError;
	}
	
	public String getCurrentId(){
		return currentId;
	}
	
	public String getResultStatus(){
		return resultStatus;
	}
	
	public ArrayList<String> getUserIds(){
		return userIds;
	}
	
	public HashMap<String, HashMap<String, String>> getAttributesById(){
		return attributesById;
	}

	@Override
	protected void endElement(String strLocalName) {
		// Runs on every element end whatever its name; an attribute is recorded only if id, name
		// and value were all set since the previous element end, because the pending strings are
		// cleared at the bottom.
		if(!(rawId.isEmpty() || rawId.equals("")) && !(attrName.isEmpty() || attrName.equals("")) && !(attrValue.isEmpty() || attrValue.equals(""))){
			HashMap<String, String> attr = new HashMap<String, String>();
			attr.put(attrName,  attrValue);
			boolean permitted = true;
			// Entries created within 30 seconds of the last one are compared by modification time
			if (replace) {
                // The first entry seen only sets the baseline. Each later entry that is kept
                // becomes the new baseline for the next comparison.
                if (lastCreated == null) {
                    lastCreated = createdDate;
                    lastModified = modifiedDate;
                } else if (lastCreated != null && createdDate != null) {
                    // Times are compared in whole seconds. Example with a baseline created at
                    // 12:00:00: an entry created at 12:00:20 is later and within 30 seconds, so
                    // every id's attributes are cleared and it alone is kept; one at 11:59:50 with
                    // an older or equal modified time is dropped; one at 12:00:45 is simply added.
                    // A null createdDate skips this block, keeping the entry without moving the
                    // baseline.
                    int diff = createdDate.compareTo(lastCreated);
                    boolean isSameTime = diff == 0 || Math.abs((createdDate.getTime()/1000) - (lastCreated.getTime()/1000)) <= 30 ? true : false;
                    if (isSameTime) {
                        if (diff <= 0) {
                            int mDiff = modifiedDate.compareTo(lastModified);
                            if (mDiff == 0) {
                                permitted = false;
                            } else if (mDiff <= 0) {
                                // At an identical creation time an older modification is still
                                // kept; at an earlier creation time it is dropped.
                                permitted = diff < 0 ? false : true;
                            } else {
                                attributesById.clear();
                            }
                        } else {
                            attributesById.clear();
                        }
                    }
                    if (permitted) {
                        lastCreated = createdDate;
                        lastModified = modifiedDate;
                    }
                }
            }

			if (permitted)
			{ attributesById.put(rawId, attr); }
		}
		
		// userIds gains an entry at every element end with a pending user id, so repeated ids give
		// repeated entries.
		if(!(rawId.isEmpty() || rawId.equals("")) && !(userId.isEmpty() || userId.equals(""))){
			userIdsById.put(rawId,  userId);
		}
		if(!(userId.isEmpty() || userId.equals(""))){
			userIds.add(userId);
		}
		// currentId ends as the last non-empty id seen.
		if(!(rawId.isEmpty() || rawId.equals(""))){
			currentId = rawId;
		}
		
		rawId = "";
		userId = "";
		attrName = "";
		attrValue = "";
	}

	@Override
	protected void setValue(String strLocalNameParent, String strLocalName,
			String strValue) {
		try{
		if(strLocalNameParent.equals("root")){
			if(strLocalName.equals("id")){
				rawId = strValue;
			}
			else if(strLocalName.equals("users_id")){
				// Zero-pads to seven digits, e.g. "42" becomes "0000042"; a non-numeric value
				// throws NumberFormatException, which the outer catch swallows, leaving userId
				// unchanged.
				userId = String.format("%1$07d", Integer.valueOf(strValue));
			}
			else if(strLocalName.equals("name")){
				attrName = strValue;
			}
			else if(strLocalName.equals("value")){
				attrValue = strValue;
			}
			else if(strLocalName.equals("result")){
                // Any "result" child sets "ok" whatever its text. A later non-empty "error"
                // overwrites it, and hasError stays true once set.
                resultStatus = "ok";
            }
            else if(strLocalName.equals("created")){
                // createdDate and modifiedDate are not cleared in endElement, so a record without
                // its own timestamps reuses the previous ones.
                if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
                    createdDate = CommonMethod.parseDate(strValue, "yyyy-MM-dd HH:mm:ss");
                else {
                    if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                        createdDate = CommonMethod.parseDate(strValue, "dd-MM-yyyy HH:mm:ss");
                    else
                        createdDate = CommonMethod.parseDate(strValue, "MM-dd-yyyy HH:mm:ss");
                }
            }
			else if(strLocalName.equals("modified")){
				if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
                    modifiedDate = CommonMethod.parseDate(strValue, "yyyy-MM-dd HH:mm:ss");
                else {
                    if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                        modifiedDate = CommonMethod.parseDate(strValue, "dd-MM-yyyy HH:mm:ss");
                    else
                        modifiedDate = CommonMethod.parseDate(strValue, "MM-dd-yyyy HH:mm:ss");
                }
            }
			else if(strLocalName.equals("error")){
                if (strValue.length() > 0) {
                    resultStatus = strValue;
                }
                hasError = true;
            }
		}
			
		
		} catch (Exception e){}
		
	}

	public void load(String strXML, boolean replaceDataByModified) throws org.xmlpull.v1.XmlPullParserException, java.io.IOException {
		// replace is set before parsing, so the comparison in endElement uses the value from this
		// load() call.
		replace = replaceDataByModified;
		super.parse(strXML);
	}	
}
