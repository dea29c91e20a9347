/*
 * Decides, at most once until reset, whether a dialog ad should appear by checking a date kept in
 * per-app shared preferences. It also gathers ad entries reported by the parser into a list of
 * ContentItem objects. Each root element opens a new item, and later values under root fill the
 * newest one. reset clears the list and the once-only flag, while release drops the list and the
 * activity and fragment references.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import jp.gartador.yuzen.RootActivityImpl;
import parser.ElementHandler;
import util.DateUtil;

// [Dialog広告用Controller]

public class DialogAdController extends ElementHandler {

	private String tag = "DialogAdList";
	private ArrayList<ContentItem> adList = new ArrayList<ContentItem>();
	/**
	 * Set by the first shouldShowDialog call, so every later call returns false until reset clears
	 * it.
	 */
	boolean checked = false;
	RootActivityImpl activity;
	androidx.fragment.app.DialogFragment fragment;

	public boolean shouldShowDialog ( Context context ) {
		if( checked == true ) { return false; }
		checked = true;

		boolean should = true;

		context.getResources();
		// The context must be a RootActivityImpl, because its appId names the preference file; any
		// other context fails this cast.
		activity = (RootActivityImpl) context;

		// [Dialog広告情報表示日をチェック]
		SharedPreferences prefs = context.getSharedPreferences( AppConfig.getInstance().getPrefKey()+"_"+activity.appId, Context.MODE_PRIVATE);
		String prevDateString = new String();
		if (prefs.contains ( "DIALOG_AD_DATE" )) { //  値があるかチェック
			prevDateString = prefs.getString ( "DIALOG_AD_DATE", "-1" );
		}
		// The dialog is suppressed only when the stored value is non-empty, is not the -1 default,
		// contains a slash, and isPastDate says it is not past. A missing key, an empty string or
		// a value without a slash all leave should true.
		if(( prevDateString != null && prevDateString.length() != 0 ) && ( !prevDateString.equals( "-1" )) &&
				(prevDateString.indexOf("/") != -1) &&  // [Dialog広告日有効判定]
				!DateUtil.isPastDate( prevDateString )  // [Dialog広告日有効判定]
		) {
			should = false;
		}
		return should;
	}

	public ArrayList<ContentItem> getAdList () { return adList; }

	public void reset() {

		if ( adList != null && adList.size() != 0 ) {
			adList.clear();
		}
		adList = new ArrayList<ContentItem>();
		checked = false;
	}

	public void release () {
		if ( adList != null ) {
			adList.clear();
			adList = null;
		}
		fragment = null;
		activity = null;
	}

	@Override
	protected void startElement(String elementName) {
		if ( elementName.equals("root") ){
			adList.add(new ContentItem());
		}
	}

	@Override
	protected void endElement(String elementName) {
	}

	@Override
	protected void handleValue(String parent, String key, final String value) {

		if( parent.equals("root") ) {
			ContentItem item;
			// Values that arrive before any root element have no item to fill and are dropped.
			if( adList.size() > 0 ) {
				item = adList.get(adList.size()-1);
			} else { return; }
			if( key.equals("id") )                    { item.setId( value ); }
			else if( key.equals("ad_name") )            { item.setName( value ); }
			else if( key.equals("title") )              { item.setDate( value ); }
			else if( key.equals("content") )            { item.setImageUrl( value ); }
			else if( key.equals("link_title") )         { item.setDetail( value ); }
			else if( key.equals("link_url") )           { item.setNote( value ); }
			else if( key.equals("image_files_id") ) 	{ item.setIndex( value ); }
			else if( key.equals("always_display_flag") ) { item.setFavorite( value ); }
			else if( key.equals("message_flag") ) 		{ item.setVisible( value ); }
			else if( key.equals("message") ) 			{ item.setMemo( value ); }
		}
	}
}
