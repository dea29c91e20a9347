/*
 * Fetches a member card's transaction history from a remote service and shows it in a
 * swipe-to-refresh list grouped by day. On first view creation a background thread posts work to
 * the main looper, which creates the client and sends the request. The result callback parses the
 * JSON and loadItems builds the item list, inserting a date header whenever the day changes.
 * refreshList then binds a HistoryAdapter. For each row the adapter uses the DealInfo from
 * parseDealType to draw collapsed summary rows or expanded detail rows, and tapping a row toggles
 * between them.
 */
package app.solvaren;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.SolvaRenAccessor;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so the fragment itself can be handed to a Thread in onCreateView, and
 * OnRefreshListener so a swipe calls onRefresh.
 */
public class SolvaRenHistoryFragment extends AbstractCommonFragment implements Runnable, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Kept across onCreateView calls so the layout, adapter and loaded list survive when the
	 * fragment's view is recreated.
	 */
	FrameLayout rootView;
    RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    /**
     * Null until the first response carrying "history"; mixes date-header entries (json null) with
     * transaction entries.
     */
    List<HistoryItem> items;
    ListView historyList;
    SwipeRefreshLayout refreshLayout;

    /**
     * Post-incremented on each request, so the first request uses 70000, the next 70001, and so
     * on.
     */
    private int requestId = 70000;
    /**
     * Created by startClient; requestHistory dereferences it, so startClient must run before any
     * request, including the one from onRefresh.
     */
    SolvaRenAccessor client = null;
    
    /**
     * Display rules for one transaction, filled by parseDealType. An empty label suppresses the
     * matching indented sub-row in the detail view.
     */
    public class DealInfo {
    	/**
    	 * hasBalance gates the rows built from the basic, bonus and coupon objects; hasPoint gates
    	 * the rows built from the point object.
    	 */
    	private boolean hasBalance = false;
    	private boolean hasPoint = false;
    	
    	/**
    	 * Stays -1 for unrecognised deal types, and loadItems drops those entries.
    	 */
    	private int code = -1;
    	private String title = "";
    	
    	private String accountIssuedLabel = "";
    	private String accountUsedLabel = "";
    	private String bonusIssuedLabel = "";
    	private String bonusUsedLabel = "";
    	private String couponIssuedLabel = "";
    	private String couponUsedLabel = "";
    	private String pointIssuedLabel = "";
    	private String pointUsedLabel = "";
    }

	/**
	 * Either a date header (json null, only date used) or a transaction row (json, dealInfo,
	 * rowColor and expanded used).
	 */
	public class HistoryItem {
    	private JSONObject json;
    	private DealInfo dealInfo;
    	private String date;
    	/**
    	 * Toggled by a tap; when true getView draws detail rows, otherwise summary rows.
    	 */
    	private boolean expanded;
    	private int rowColor;
    }

    /**
     * 履歴取得通信の結果を受け取るコールバック
     */
    SolvaRenAccessor.ResultListener callback = new SolvaRenAccessor.ResultListener(){
        // Runs with the raw response string, whose first and last characters are stripped before
        // the rest is parsed as a JSON object.
        @Override
        public void onResult(String fullNodeSoapResult) {
            try {
                activity.showLoadingDialog(false);

                String result = fullNodeSoapResult.substring(
                        1, fullNodeSoapResult.length() - 1);
                JSONObject json = new JSONObject(result);
                // A non-null "error" member shows an error alert and leaves any previously loaded
                // list on screen unchanged.
                if(!json.isNull("error")){
        			
        			//エラーアラートを表示
        			String dialog_title = getActivity().getString(R.string.dialog_error_title);
        			String message = getActivity().getString(R.string.future_pay_regist_server_error);
        			String dialog_button = getActivity().getString(R.string.dialog_button_close);
        			activity.showAlertWithOk(dialog_title, message, dialog_button);
        			
        		} else {        			
        			// When "history" is absent, items is not rebuilt, so the list below is redrawn
        			// from the previous response's items.
        			if(!json.isNull("history")) {
        				JSONArray jlist = json.getJSONArray("history");
        				loadItems(jlist);
        			}
        			// items stays null until some response has carried "history"; in that case
        			// neither the list nor the no-data text is touched.
        			if(items != null) {
        				refreshList();
        			}
        		}
            } catch (JSONException e) {
        		if(refreshLayout.isRefreshing()) {
        			refreshLayout.setRefreshing(false);
        		}
			} finally {
                // The finally block stops the swipe spinner on every path: success, error alert or
                // parse failure.
                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
        	}
        }
    };

//    ##############################################################################
//    ########## 初期処理
//    ##############################################################################
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
    }

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        // The name is set on a field inherited from the base fragment.
        screenName = "SolvaRenHistoryFragment";

        //親アクティビティの取得
        activity = (RootActivityImpl)getActivity();
        
        // Cached for the dp-to-pixel conversions in HistoryAdapter.
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // No container means the fragment has no place in the layout, so no view is built.
        if(container == null) return null;
        
        // A View may have only one parent, so the cached root is detached from its old parent
        // before it is returned; otherwise adding it again would throw. Returning here also skips
        // the fetch, so history is requested only on first creation or by a swipe.
        if(rootView != null){
            //2度目以降のインスタンス化
            ViewGroup parentViewGroup = (ViewGroup)rootView.getParent();
            if(parentViewGroup != null) {
                //前の画面で生成されたViewを親から取り外す
                parentViewGroup.removeView(rootView);
            }
            return rootView;
        }
        //初回生成時のみレイアウトを生成
        if(rootView == null) {
    		// Inflated without a parent; the root's size comes from the container it is later
    		// added to.
    		rootView = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_solvaren_history, null);
            rootView.setBackgroundColor(Color.rgb(242, 240, 235));
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.solvaren_history_swipe);
            refreshLayout.setOnRefreshListener(this);
    		
            //通信開始はスレッドからメインスレッドへ投げる
            Thread thread = new Thread(this);
            thread.start();
        }
        return rootView;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

        // Clears a static flag on the activity class, so it is reset for the whole app when this
        // fragment is destroyed.
        RootActivityImpl.batchInstallMode = false;
    }

	@Override
	public void onDestroyView(){
    	super.onDestroyView();
    }

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
        // activity is assigned in onCreate; the guard covers the case where that cast left it
        // null.
        if(activity == null) return;

        // キャンセルモードを解除
        activity.isInstallCancelled = false;
        // ペンディングフラグをクリア
        activity.clearPendingFlag();
        // 呼び出し回数をクリア
        activity.callAttempts = 0;

        // leftNavId and rightNavId come from the base fragment; a negative id selects the fallback
        // icon and listener values 0 for the left side and 2 for the right.
        if(activity.fragmentV2 != null) {
            if(leftNavId >= 0) {
                activity.fragmentV2.setNavIcon(leftNavId, 0);
                activity.fragmentV2.setNavClickListener(leftNavId, 0);
            }
            else{
                activity.fragmentV2.setLeftNavIcon(0);
                activity.fragmentV2.setLeftClickListener(0);
            }

            if(rightNavId >= 0) {
                activity.fragmentV2.setNavIcon(rightNavId, 1);
                activity.fragmentV2.setNavClickListener(rightNavId, 1);
            }
            else{
                activity.fragmentV2.setRightNavIcon(2);
                activity.fragmentV2.setRightClickListener(2);
            }
        }

        if(activity.mainFragment != null) {
            // The footer key is passed exactly as written, trailing comma included.
            activity.selectFooterItem("SOLVAREN_HISTORY,", null);
            activity.setFragmentVisible(true);
        }
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
	}

/*
 * Runnableの処理。メインスレッドで履歴取得通信を開始する
 */
	@Override
	public void run(){
		try{
			// Called on the thread started in onCreateView. It posts to the main looper so
			// startClient and requestHistory run in that order on the UI thread. Exceptions thrown
			// later inside the posted Runnable are not caught by this try.
			Handler mainHandle = new Handler(Looper.getMainLooper());
			mainHandle.post(new Runnable(){
				@Override
				public void run(){

		            //通信クライアントの生成
					startClient();

					//取引履歴の取得
					requestHistory();

					// This hides the loading dialog that requestHistory has just shown, right
					// after the request has been handed to the client.
					activity.showLoadingDialog(false);
				}
			});
		} catch(Exception e){
		}
	}

	/**
	 * Builds each row's contents in code inside the historyLayout container of a recycled row
	 * view, reading the fragment's items, displayMetrics and activity.
	 */
	public class HistoryAdapter extends ArrayAdapter<HistoryItem> {

		private LayoutInflater inflater;
		
		public HistoryAdapter(Context context, int textViewResourceId, List<HistoryItem> users) {
			super(context, textViewResourceId, users);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Builds one horizontal line: label, then an optional value column for indented lines
		 * only, then the amount right-aligned. Indented lines use a lighter grey and left margins
		 * of 15dp and 40dp.
		 */
		private LinearLayout createRow(String label, String value, int amount, String unit, boolean indent) {
			LinearLayout newRow = null;

			int color = Color.rgb(32, 32, 32);
			if(indent) {
				color = Color.rgb(95, 95, 95);
			}
			newRow = new LinearLayout(activity);
			// Every dp margin in this adapter is converted to pixels and then multiplied by
			// activity.getScrollY(); the arrow bitmap below is scaled by the same factor.
			float indentMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics) * activity.getScrollY();
			
			TextView labelView = new TextView(activity);
			labelView.setTextColor(color);
			labelView.setText(label);
			LinearLayout.LayoutParams labelViewPramams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			if(indent) {
				labelViewPramams.leftMargin = (int)indentMargin;
			}
			labelView.setLayoutParams(labelViewPramams);
			newRow.addView(labelView);

			// Top-level lines never show the value column, so callers pass null or "" for it.
			if(indent) {
				TextView valueView = new TextView(activity);
				valueView.setTextColor(color);
				valueView.setText(value);
				LinearLayout.LayoutParams valueViewPramams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				if(indent) {
					valueViewPramams.leftMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics) * activity.getScrollY());
				}
				valueView.setLayoutParams(valueViewPramams);
				
				newRow.addView(valueView);
			}
			
			TextView dataView = new TextView(activity);
			dataView.setTextColor(color);
			dataView.setGravity(Gravity.RIGHT);
			// unit is concatenated into the format string itself. Examples: 1500 with "pt" gives
			// "+1,500pt", -200 gives "-200pt", and 0 gives "0pt" without a sign.
			String format = "%,d" + unit;
			if(amount > 0) {
				format = "+" + format;
			}
			dataView.setText(String.format(format, amount));
			// MATCH_PARENT width takes the space left after the label, and RIGHT gravity pushes
			// the amount to the row's right edge.
			LinearLayout.LayoutParams dataViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			dataView.setLayoutParams(dataViewParams);
			newRow.addView(dataView);

			LinearLayout.LayoutParams newRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			if(indent) {
				newRowParams.topMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, displayMetrics) * activity.getScrollY());
			}
			newRow.setLayoutParams(newRowParams);
			
			return newRow;
		}

		/**
		 * Collapsed view: at most one e-money line and one point line, both titled with the deal
		 * title. A missing basic, bonus, coupon or point object throws JSONException, which
		 * getView swallows, leaving any lines already added.
		 */
		private void addSummaryRows(LinearLayout rows, HistoryItem item) throws JSONException {
			String currency;

			if(item.dealInfo.hasBalance) {
				JSONObject basic = item.json.getJSONObject("basic");
				JSONObject bonus = item.json.getJSONObject("bonus");
				JSONObject coupon = item.json.getJSONObject("coupon");
				int emoneyBalance = 0;

				// The balance is the sum of issued minus used over the three pools. Example: basic
				// 1000/0, bonus 50/0, coupon 0/0 gives +1,050. Unlike the point line, this line is
				// shown even when the sum is 0.
				emoneyBalance += (Integer.valueOf(basic.getString("issued")) - Integer.valueOf(basic.getString("used")));
				emoneyBalance += (Integer.valueOf(bonus.getString("issued")) - Integer.valueOf(bonus.getString("used")));
				emoneyBalance += (Integer.valueOf(coupon.getString("issued")) - Integer.valueOf(coupon.getString("used")));

				currency = activity.getResources().getString(R.string.future_pay_balance_currency);
				rows.addView(createRow(item.dealInfo.title, null, emoneyBalance, currency, false));
			}

			if(item.dealInfo.hasPoint) {
				JSONObject point = item.json.getJSONObject("point");
				int pointBalance = Integer.valueOf(point.getString("issued")) - Integer.valueOf(point.getString("used"));
				
				// A zero net point change adds no line.
				if(pointBalance != 0) {
					rows.addView(createRow(item.dealInfo.title, null, pointBalance, "pt", false));
				}
			}
		}

		/**
		 * Expanded view: a total line for each pool group, followed by indented lines for each
		 * movement that has a non-empty label and a non-zero amount. Issued amounts are shown
		 * positive and used amounts negated. Example for a deal with basic used 500 and point
		 * issued 5: e-money -500 with an account sub-line of -500, then points +5pt with a
		 * sub-line of +5pt.
		 */
		private void addDetailRows(LinearLayout rows, HistoryItem item) throws JSONException {
			String currency;

			if(item.dealInfo.hasBalance) {
				String emoneyLabel = activity.getResources().getString(R.string.future_pay_balance_emoney);
				String accountLabel = activity.getResources().getString(R.string.future_pay_balance_account);
				String bonusLabel = activity.getResources().getString(R.string.future_pay_balance_bonus);
				String couponLabel = activity.getResources().getString(R.string.future_pay_balance_coupon);
				String issued;
				String used;
				int emoneyBalance;
				int accountBalance;
				int bonusBalance;
				int couponBalance;
				JSONObject basic = item.json.getJSONObject("basic");
				JSONObject bonus = item.json.getJSONObject("bonus");
				JSONObject coupon = item.json.getJSONObject("coupon");

				issued = basic.getString("issued");
				used = basic.getString("used");
				accountBalance = Integer.valueOf(issued) - Integer.valueOf(used);

				issued = bonus.getString("issued");
				used = bonus.getString("used");
				bonusBalance = Integer.valueOf(issued) - Integer.valueOf(used);

				issued = coupon.getString("issued");
				used = coupon.getString("used");
				couponBalance = Integer.valueOf(issued) - Integer.valueOf(used);

				// The whole e-money block is skipped only when all six issued and used values are
				// zero.
				if(Integer.valueOf(basic.getString("issued")) != 0 || Integer.valueOf(basic.getString("used")) != 0 ||
				   Integer.valueOf(bonus.getString("issued")) != 0 || Integer.valueOf(bonus.getString("used")) != 0 ||
				   Integer.valueOf(coupon.getString("issued")) != 0 || Integer.valueOf(coupon.getString("used")) != 0) {
					emoneyBalance = accountBalance + bonusBalance + couponBalance;

					currency = activity.getResources().getString(R.string.future_pay_balance_currency);
					rows.addView(createRow(emoneyLabel, "", emoneyBalance, currency, false));
					
					// A movement needs both a label from DealInfo and a non-zero amount; the label
					// is empty for movements that parseDealType did not assign to this deal type.
					if(!item.dealInfo.accountIssuedLabel.equals("") && Integer.valueOf(basic.getString("issued")) != 0) {
						rows.addView(createRow(accountLabel, item.dealInfo.accountIssuedLabel, Integer.valueOf(basic.getString("issued")), currency, true));
					}
					if(!item.dealInfo.accountUsedLabel.equals("") && Integer.valueOf(basic.getString("used")) != 0) {
						rows.addView(createRow(accountLabel, item.dealInfo.accountUsedLabel, -Integer.valueOf(basic.getString("used")), currency, true));
					}
					if(!item.dealInfo.bonusIssuedLabel.equals("") && Integer.valueOf(bonus.getString("issued")) != 0) {
						rows.addView(createRow(bonusLabel, item.dealInfo.bonusIssuedLabel, Integer.valueOf(bonus.getString("issued")), currency, true));
					}
					if(!item.dealInfo.bonusUsedLabel.equals("") && Integer.valueOf(bonus.getString("used")) != 0) {
						rows.addView(createRow(bonusLabel, item.dealInfo.bonusUsedLabel, -Integer.valueOf(bonus.getString("used")), currency, true));
					}
					if(!item.dealInfo.couponIssuedLabel.equals("") && Integer.valueOf(coupon.getString("issued")) != 0) {
						rows.addView(createRow(couponLabel, item.dealInfo.couponIssuedLabel, Integer.valueOf(coupon.getString("issued")), currency, true));
					}
					if(!item.dealInfo.couponUsedLabel.equals("") && Integer.valueOf(coupon.getString("used")) != 0) {
						rows.addView(createRow(couponLabel, item.dealInfo.couponUsedLabel, -Integer.valueOf(coupon.getString("used")), currency, true));
					}
				}
			}

			if(item.dealInfo.hasPoint) {
				String pointLabel = activity.getResources().getString(R.string.future_pay_balance_point);
				JSONObject point = item.json.getJSONObject("point");

				String issued = point.getString("issued");
				String used = point.getString("used");
				// Like the e-money block, the point block is skipped only when both issued and
				// used are zero.
				if(Integer.valueOf(issued) != 0 || Integer.valueOf(used) != 0) {
					rows.addView(createRow(pointLabel, null, Integer.valueOf(issued) - Integer.valueOf(used), "pt", false));
					if(!item.dealInfo.pointIssuedLabel.equals("") && Integer.valueOf(issued) != 0) {
						rows.addView(createRow(pointLabel, item.dealInfo.pointIssuedLabel, Integer.valueOf(issued), "pt", true));
					}				
					if(!item.dealInfo.pointUsedLabel.equals("") && Integer.valueOf(used) != 0) {
						rows.addView(createRow(pointLabel, item.dealInfo.pointUsedLabel, -Integer.valueOf(used), "pt", true));
					}
				}
			}
		}

		/**
		 * Counts the fragment's items field, which is the same list refreshList passes to the
		 * constructor.
		 */
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // getItem reads the list given to the constructor; headers and transactions share the
	        // same row layout.
	        HistoryItem h = getItem(position);
	  
	        // The arrow's background is cleared only when a row view is first inflated; recycled
	        // views keep that state.
	        if (convertView == null) {
	       		convertView = inflater.inflate(R.layout.solvaren_history_layout, null);
		        ImageView iv = (ImageView)convertView.findViewById(R.id.arrowImage);
		        iv.setBackground(null);
	        }
	        LinearLayout rowLayout = (LinearLayout)convertView.findViewById(R.id.historyLayout);
	        // Recycled row views still hold the previous item's children, so they are cleared
	        // before rebuilding.
	        rowLayout.removeAllViews();
	        
	        // Header row: marking the row view clickable makes it consume taps, so the list's
	        // item-click listener does not toggle headers.
	        if(h.json == null) {
		        rowLayout.setBackgroundColor(Color.TRANSPARENT);
		        convertView.setClickable(true);

		        TextView nonSelectable = new TextView(getActivity());
		        nonSelectable.setTextColor(Color.rgb(32, 32, 32));
		        nonSelectable.setText(h.date);
		        int m = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * activity.getScrollY());
		        LinearLayout.LayoutParams nonSelectableParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        nonSelectableParams.topMargin = m;
		        nonSelectable.setLayoutParams(nonSelectableParams);
		        rowLayout.addView(nonSelectable);
	        } else {
		        // Transaction rows are left non-clickable so taps reach the ListView's
		        // OnItemClickListener.
		        convertView.setClickable(false);
		        // rowColor was set in loadItems and alternates within each day.
		        convertView.setBackgroundColor(h.rowColor);
	        	try {
			        if(h.expanded) {
			        	addDetailRows(rowLayout, h);
			        } else {
			        	addSummaryRows(rowLayout, h);
			        }
				} catch(JSONException e) {
					
				}
	        }

	        // The arrow file path is the common URL base from AppPreferences plus an up icon for
	        // expanded rows or a down icon for collapsed rows. The bitmap is scaled by
	        // getScrollY() unless that factor is 1.
	        if(h.json != null) {
	        	Bitmap originalBitmap = null;
	        	Bitmap resizedBitmap = null;
	        	String path;
	        	if(h.expanded) {
	        		path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_faq_icon_up.png";
	        	} else {
	        		path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_faq_icon_down.png";
	        	}
	        	if(!path.equals("")){
	        		originalBitmap = DensityImageLoader.loadBitmap(new File(path).getAbsolutePath());
		        	if(activity.getScrollY() != 1) {
			        	resizedBitmap = CommonMethod.scaleBitmap(originalBitmap, originalBitmap.getWidth() * activity.getScrollY(), originalBitmap.getHeight() * activity.getScrollY());
		        	} else {
		        		resizedBitmap = originalBitmap;
		        	}
		        	ImageView iv = (ImageView)convertView.findViewById(R.id.arrowImage);
		        	iv.setImageBitmap(resizedBitmap);
		        	iv.setVisibility(View.VISIBLE);
	        	}
	        } else {
	        	// INVISIBLE rather than GONE keeps the arrow's space, so header text lines up with
	        	// transaction rows.
	        	ImageView iv = (ImageView)convertView.findViewById(R.id.arrowImage);
	        	iv.setVisibility(View.INVISIBLE);
	        }
	        
	        return convertView;
		}
	}
	
	/**
	 * Maps "deal_type_name" to a DealInfo. Branches that reach the end set hasPoint; the five
	 * early returns and the unknown case leave it false. The point-only types 204, 254, 404 and
	 * 454 never set hasBalance. A missing name throws JSONException into loadItems.
	 */
	private DealInfo parseDealType(final JSONObject json) throws JSONException {
		String dealTypeName = json.getString("deal_type_name");
		DealInfo result = new DealInfo();

		// The numeric codes stored here are only compared with -1 in this class; labels and title
		// drive the display.
		if(dealTypeName.equals("預り金チャージ")) {
			// 201: 預り金チャージ
			result.code = 201;
			result.title = "電子マネーチャージ";
			result.accountIssuedLabel = "チャージ";
			result.bonusIssuedLabel = "チャージ特典";
			// Shares the same label string, so points earned with the charge appear under the same
			// caption as the bonus.
			result.pointIssuedLabel = result.bonusIssuedLabel; //ポイントも表示
			result.hasBalance = true;
		} else if(dealTypeName.equals("ボーナスチャージ")) {
			// 202: ボーナスチャージ
			result.code = 202;
			result.title = "電子マネーチャージ";
			result.bonusIssuedLabel = "特典";
			result.hasBalance = true;
			// ポイントは表示しない
			return result;
		} else if(dealTypeName.equals("クーポンチャージ")) {
			// 203: クーポンチャージ
			result.code = 203;
			result.title = "電子マネーチャージ";
			result.couponIssuedLabel = "特典";
			result.hasBalance = true;
			return result;
		} else if(dealTypeName.equals("ポイントチャージ")) {
			// 204: ポイントチャージ
			result.code = 204;
			result.title = "ポイントチャージ";
			result.pointIssuedLabel = "特典";
		} else if(dealTypeName.equals("預り金チャージ取消")) {
			// 251: 預り金チャージ取消
			result.code = 251;
			result.title = "電子マネーチャージ取消";
			result.accountUsedLabel = "チャージ取消";
			result.bonusUsedLabel = "チャージ特典取消";
			result.pointUsedLabel = result.bonusUsedLabel; //ポイントも表示
			result.hasBalance = true;
		} else if(dealTypeName.equals("ボーナスチャージ取消")) {
			// 252: ボーナスチャージ取消
			result.code = 252;
			result.title = "電子マネーチャージ取消";
			result.bonusUsedLabel = "特典取消";
			result.hasBalance = true;
			return result;
		} else if(dealTypeName.equals("クーポンチャージ取消")) {
			// 253: クーポンチャージ取消
			result.code = 253;
			result.title = "電子マネーチャージ取消";
			result.couponUsedLabel = "特典取消";
			result.hasBalance = true;
			return result;
		} else if(dealTypeName.equals("ポイントチャージ取消")) {
			// 254: ポイントチャージ取消
			result.code = 254;
			result.title = "ポイントチャージ取消";
			result.pointUsedLabel = "特典取消";
		} else if(dealTypeName.equals("電子マネー利用")) {
			// 300: 電子マネー利用
			result.code = 300;
			result.title = "電子マネー利用";
			result.accountUsedLabel = "利用";
			result.bonusUsedLabel = "利用";
			result.couponUsedLabel = "利用";
			result.pointIssuedLabel = "利用特典";
			result.bonusIssuedLabel = result.pointIssuedLabel;
			result.hasBalance = true;
		} else if(dealTypeName.equals("電子マネー返品")) {
			// 360: 電子マネー返品
			result.code = 360;
			// Shares its title with code 350, so both kinds of cancellation look alike in the
			// collapsed view.
			result.title = "電子マネー利用取消";
			result.accountIssuedLabel = "利用";
			result.bonusUsedLabel = "利用特典取消";
			result.pointUsedLabel = result.bonusUsedLabel; //ポイントも表示
			result.bonusIssuedLabel = result.accountIssuedLabel;
			result.couponIssuedLabel = result.accountIssuedLabel;
			result.hasBalance = true;
		} else if(dealTypeName.equals("電子マネー利用取消")) {
			// 350: 電子マネー利用取消
			result.code = 350;
			result.title = "電子マネー利用取消";
			result.accountIssuedLabel = "利用取消";
			result.bonusIssuedLabel = "利用取消";
			result.bonusUsedLabel = "利用特典取消";
			result.pointUsedLabel = result.bonusUsedLabel; //ポイントも表示
			result.couponIssuedLabel = result.accountIssuedLabel;
			result.hasBalance = true;
		} else if(dealTypeName.equals("ポイント利用")) {
			// 404: ポイント利用
			result.code = 404;
			result.title = "ポイント利用";
			result.pointUsedLabel = "利用";
		} else if(dealTypeName.equals("ポイント利用取消")) {
			// 454: ポイント利用取消
			result.code = 454;
			result.title = "ポイント利用取消";
			result.pointIssuedLabel = "利用取消";
		} else if(dealTypeName.equals("現金利用")) {
			// 500: 現金利用
			result.code = 500;
			result.title = "電子マネー利用";
			result.bonusIssuedLabel = "現金利用特典";
			result.pointIssuedLabel = result.bonusIssuedLabel; //ポイントも表示
			result.hasBalance = true;
		} else if(dealTypeName.equals("現金利用取消")) {
			// 550: 現金利用取消
			result.code = 550;
			result.title = "電子マネー利用取消";
			result.bonusUsedLabel = "現金利用特典取消";
			result.pointUsedLabel = result.bonusUsedLabel; //ポイントも表示
			result.hasBalance = true;
		} else if(dealTypeName.equals("移動(元)")) {
			// 630: 移動(元)
			result.code = 630;
			result.title = "移動(元)";
			result.accountUsedLabel = result.title;
			result.bonusUsedLabel = result.title;
			result.couponUsedLabel = result.title;
			result.pointUsedLabel = result.title;
			result.hasBalance = true;
		} else if(dealTypeName.equals("移動(先)")) {
			// 631: 移動(先)
			result.code = 631;
			result.title = "移動(先)";
			result.accountIssuedLabel = result.title;
			result.bonusIssuedLabel = result.title;
			result.couponIssuedLabel = result.title;
			result.pointIssuedLabel = result.title;
			result.hasBalance = true;
		} else if(dealTypeName.equals("清算")) {
			// 640: 清算
			result.code = 640;
			result.title = "清算";
			result.accountUsedLabel = result.title;
			result.bonusUsedLabel = result.title;
			result.couponUsedLabel = result.title;
			result.pointUsedLabel = result.title;
			result.hasBalance = true;
		} else if(dealTypeName.equals("カード失効")) {
			// 650: カード失効
			result.code = 650;
			result.title = "カード失効";
			result.accountUsedLabel = result.title;
			result.bonusUsedLabel = result.title;
			result.couponUsedLabel = result.title;
			result.pointUsedLabel = result.title;
			result.hasBalance = true;
		} else if(dealTypeName.equals("残高失効")) {
			// 660: 残高失効
			result.code = 660;
			result.title = "残高失効";
			result.accountUsedLabel = result.title;
			result.bonusUsedLabel = result.title;
			result.couponUsedLabel = result.title;
			result.pointUsedLabel = result.title;
			result.hasBalance = true;
		} else if(dealTypeName.equals("電文取消")) {
			// 990: 電文取消
			result.code = 990;
			result.title = "電文取消";
			result.hasBalance = true;
			return result;
		} else {
			// Unknown names keep code -1, and loadItems skips them.
			result.code = -1;
			return result;
		}
		// Reached only by branches without an early return, which turns on point rows for those
		// deal types.
		result.hasPoint = true;
		
		return result;
	}
	
	/**
	 * Shows the no-data text for an empty list and hides it otherwise. A new adapter and click
	 * listener are attached on each call, so the scroll position is not kept.
	 */
	private void refreshList() {
		if(items.size() == 0) {
			TextView nodata = (TextView) rootView.findViewById(R.id.nodata_text);
	        nodata.setVisibility(TextView.VISIBLE);
		} else {
			TextView nodata = (TextView) rootView.findViewById(R.id.nodata_text);
	        nodata.setVisibility(TextView.GONE);
		}
		historyList = (ListView)rootView.findViewById(R.id.solvaren_history_list);
		historyList.setAdapter(new HistoryAdapter(getActivity(), 0, items));
		historyList.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HistoryItem selected = items.get(position);
				// The row is redrawn by passing the tapped view as convertView to getView, which
				// rebuilds its children in place without notifying the whole list.
				selected.expanded = !selected.expanded;
				historyList.getAdapter().getView(position, view, parent);
		    }
		});
	}

	/**
	 * Requests every entry for the member's card with no date range. Any JSONException while
	 * building the parameters skips the request silently, and then no loading dialog is shown.
	 */
	private void requestHistory() {
		
		//日付などは指定せず、全件リクエスト
        JSONObject paramJson = new JSONObject();
        try {
            paramJson.put("Path", "inquiry_history");
            paramJson.put("card_no", RootActivityImpl.memberInfo.getCardNo());
            activity.showLoadingDialog(true);
            //通信実行
            client.startLoader(getActivity(), paramJson, requestId++);
        } catch (JSONException e) {
        }
	}

    /**
     * 通信クライアントの生成
     */
	private void startClient(){
		// Each call replaces the client and re-registers the shared callback, so responses always
		// arrive in onResult.
		client = new SolvaRenAccessor(getActivity());
		client.setResultListener(callback);
	}

	/**
	 * Rebuilds items from the response array: unknown deal types are skipped, and a header entry
	 * is added before the first deal of each new day. Entries are grouped only when consecutive in
	 * the server's order. A JSONException stops the loop, keeping the entries built so far.
	 */
	private void loadItems(JSONArray jlist) {
		try {
			Date previousDate = null;
			Date dealDate = null;
			int dupCount = 0;
			
			if(items != null) {
				items.clear();
			}
			// A fresh list replaces the old one, so the list bound to the previous adapter is not
			// the one refreshList binds next.
			items = new ArrayList<SolvaRenHistoryFragment.HistoryItem>();
			
			for (int i = 0; i < jlist.length(); i++){
				
				HistoryItem history = new HistoryItem();
				JSONObject json = jlist.getJSONObject(i);
				
				history.dealInfo = parseDealType(json);
				if(history.dealInfo.code == -1) {
					continue;
				}
				
				String d = json.getString("deal_at");
				// deal_at is parsed with a day-only pattern, so deals on the same calendar day
				// compare equal whatever their time.
				dealDate = CommonMethod.parseDate(d, "yyyy-MM-dd");
				
				// Only the part before the first space is kept. The header shows it with hyphens,
				// while the transaction's own date field uses slashes.
				d = d.split(" ")[0];
				history.date = d.replace("-", "/");
				history.json = json;
				
				if(previousDate == null || dealDate.compareTo(previousDate) != 0) {
					// 日付が変わったら見出し行を追加
	        		HistoryItem dummy = new HistoryItem();
	        		dummy.date = d;
	        		dummy.json = null;
	        		items.add(dummy);
	        		// Resetting the counter at each new day makes the first row under every header
	        		// white. Three deals on one day come out white, blue, white.
	        		dupCount = 0;
				} else {
					dupCount++;
				}
				
				if(dupCount % 2 == 0) {
					history.rowColor = Color.WHITE;
				} else {
					history.rowColor = Color.rgb(235, 243, 254);
				}
				// Skipped unknown entries never reach here, so they do not affect grouping or row
				// colours.
				previousDate = dealDate;
				
				items.add(history);
			}
			
		} catch (JSONException e) {
			
		}

	}

	@Override
	public void onRefresh() {
		// A swipe reuses the client created at start-up. The refresh spinner is stopped in the
		// callback's finally block, and the loading dialog is hidden at the start of onResult.
		activity.showLoadingDialog(true);
		requestHistory();
	}
}
