/*
 * Builds a member screen entirely in code and sends its input back to the hosting activity.
 * onCreate reads configuration flags and the MEMBER_ID argument, and onCreateView inflates
 * fragment_member. A worker thread (run) then waits 400 ms and posts one builder to the main
 * thread: a transfer and invite code form for ids 0 and 2, an attribute form for id 3 in extended,
 * birthday, compact or standard form, or a ranked member card for any other id. Each attribute row
 * is a visible TextView that opens a hidden SettingsSpinner, and the *Pending flags let only taps
 * the user started change a value. The start buttons check hasRequiredFields and hasSelectedIds,
 * block repeat submission through submitted, and send member_regist via onAppEvent, while
 * onFavoriteChanged keeps selectedIds and removedFavoriteIds in step with the favourites list.
 */
package jp.gartador.yuzen.fragment;

import app.model.ShopCategoryData;
import app.api.RequestLoader;
import app.ui.FavoriteListView;
import app.ui.SettingsSpinner;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.CommonMethod;

public class MemberFragment extends AbstractCommonFragment implements TextWatcher, Runnable, FavoriteListView.OnFavoriteChangeListener{
	String textBuffer1 = "";
	String textBuffer2 = "";
	String textBuffer3 = "";

	/**
	 * Reassigned from getActivity at the start of every builder and set to null in onDestroy. The
	 * runnables posted to the main thread return early when it is null, so a build scheduled
	 * before destruction does nothing.
	 */
	RootActivityImpl activity;
	Resources resources;
	RelativeLayout rootView;

	ImageView arrowView;
	/**
	 * Created only by buildTransferLayout, and only when no TRANSFER_CODE argument was passed; the
	 * next button reads it as the INVITE value.
	 */
	EditText inviteText;
	// カード番号の入力欄
	EditText cardNumberField;
	/**
	 * The four fields of the multi-card form in buildExtendedLayout, saved through setCardNumber1
	 * to setCardNumber4 in that order. The single-card field cardNumberField shares the
	 * setCardNumber1 slot with the first of them.
	 */
	EditText cardNumberField2;
	EditText cardNumberField3;
	EditText cardNumberField4;
	EditText cardNumberField5;

	// 引き継ぎ項目の制御用
	EditText transferText;
	// 性別･年代の選択用
	TextView genderText;
	TextView ageText;
	TextView workText;
	TextView interestText;
	TextView dislikeText;
	// 端末の大きさを算出用
	float density;
	/**
	 * Kept from the display metrics on first creation. screenWidth is the raw pixel width that the
	 * builders compare with exact values such as 1080, or the range 1440 to 1600, to pick
	 * hand-tuned offsets.
	 */
	int densityDpi;
	int screenWidth;
	/**
	 * Chooses which screen run() builds. It is read from the MEMBER_ID argument only when
	 * savedInstanceState is null, and Bundle.getInt yields 0 for a missing key, which selects the
	 * transfer form.
	 */
	int memberId;
	/**
	 * memberActive picks the root background colour and, together with memberCode, the birthday
	 * form. requiresAttributes turns on the checks behind ATTR_ALERT. editingDate is set when the
	 * birthday row is built.
	 */
	boolean memberActive,requiresAttributes,editingDate;
	/**
	 * rowHeight is the height of each favourites table row and the offset of its divider in
	 * ItemRow, so it must be set before any row is built. cardHeight pushes the attribute rows
	 * below the card image in buildExtendedLayout, and cardRowSpacing is the vertical step between
	 * the multi-card fields.
	 */
	int rowHeight,cardHeight,cardRowSpacing,cardWidth;
	// ダイアログ選択待ちのフラグ
	boolean genderPending, agePending,workPending,interestPending,dislikePending;
	private final int defaultFavoriteId = -1;
	private final int defaultMemberId = -1;
	// お気に入り選択のIDを保存する
	ArrayList<Integer> selectedIds = new ArrayList<Integer>();
	/**
	 * Shop IDs that were already registered favourites and were unticked during this session; only
	 * onFavoriteChanged adds or removes entries.
	 */
	ArrayList<Integer> removedFavoriteIds = new ArrayList<Integer>();
	/**
	 * Read from config on first creation. An empty selectedIds stops submission only when
	 * requiresAttributes is also true.
	 */
	boolean favoriteRequired = false;
	/**
	 * Set from isFavoriteTableEnabled in run() and in buildExtendedLayout, so the rebuild path in
	 * onCreateView picks the same compact-or-standard form as the first build.
	 */
	boolean useCardLayout = false;

	/**
	 * Preference language for this appId; the work row replaces the age row only when this equals
	 * "ja".
	 */
	String language = "";
	// 次へボタン用
	ImageButton nextButton;
	/**
	 * Copied from activity.appId; run() compares it with "3" when deciding on the birthday form.
	 */
	String memberCode = null;
	/**
	 * The device model string, compared in buildBirthdayLayout to nudge the birthday hint on one
	 * model.
	 */
	String deviceModel;
	String userCode = "";
	/**
	 * Set by the first accepted start or next press. Nothing in this class sets it back to false,
	 * so later presses on the same instance send nothing.
	 */
	private boolean submitted = false;

	String dialogTitle = "";
	/**
	 * Each spinner stays invisible. Its TextView's click listener sets the matching pending flag
	 * and calls performClick to open the selection dialog.
	 */
	SettingsSpinner genderSpinner,ageSpinner,workSpinner,interestSpinner,dislikeSpinner;
	AlertDialog alertDialog = null;

    /**
     * Public no-argument constructor, which the framework needs to recreate fragments; inputs
     * therefore arrive through getArguments rather than constructor parameters.
     */
    public MemberFragment() {

	}
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
        // Tag passed to onAppEvent and navigateTo so the activity can tell which fragment raised
        // an event.
        fragmentTag = "MemberFragment";
        // Everything that needs the activity is set up only on first creation. language and
        // dialogTitle below are recomputed every time, so activity and resources are taken
        // again just before them.
        if (savedInstanceState == null) {
        	activity = (RootActivityImpl) getActivity();
        	activity.needsRefresh = false;
        	activity.needsReload = false;
            resources = getActivity().getResources();

            // If a footer fragment is present, it is reset with selectAll and hidden. onResume
            // repeats this so the footer stays hidden when the screen comes back.
            FooterFragment sc = activity.mainFragment;
            if (sc != null) {
                sc.selectAll();
                activity.setFragmentVisible(false);
            }

            // Reset to 1 here and again in onResume.
            activity.callAttempts = 1;

            // Header choice for id 1: left icon 1 for card members or 0 otherwise, and right icon
            // 2. Any other id gets left 3 and right 4, and each index is used for both the icon
            // and its click listener. onResume applies the same defaults when no stored index
            // exists.
            if (activity.headerFragment != null) {
            	if (memberId == 1) {
            		if(activity.isCardMember){
            			activity.headerFragment.setLeftNavIcon(1);
                        activity.headerFragment.setLeftClickListener(1);
            		}else{
            			activity.headerFragment.setLeftNavIcon(0);
                        activity.headerFragment.setLeftClickListener(0);
            		}
                    activity.headerFragment.setRightNavIcon(2);
                    activity.headerFragment.setRightClickListener(2);
                } else {
                	activity.headerFragment.setLeftNavIcon(3);
                    activity.headerFragment.setLeftClickListener(3);
                    activity.headerFragment.setRightNavIcon(4);
                    activity.headerFragment.setRightClickListener(4);
                }
            }

            // Shown before the build is scheduled; the runnable posted by run() hides it once the
            // chosen layout is built.
            activity.showLoadingDialog(true);

            //属性管理の値を取得
			memberActive = RootActivityImpl.appConfig.isMemberActive();
			requiresAttributes = RootActivityImpl.appConfig.isAttributeRequired();
			favoriteRequired = RootActivityImpl.appConfig.isFavoriteEnabled();

			// getInt returns 0 when MEMBER_ID is absent, so a missing argument leads to
			// buildTransferLayout.
			memberId = getArguments().getInt("MEMBER_ID");

			density = getResources().getDisplayMetrics().density;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			densityDpi = metrics.densityDpi;
			// widthPixels is the physical width, for example 1080 on a 1080 x 1920 portrait
			// display, and it feeds the width-specific offsets in every builder.
			screenWidth = metrics.widthPixels;

			memberCode = activity.appId;
			deviceModel = Build.MODEL;

        }
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		// Looked up per appId; the builders use it to decide whether the Japanese-only work row
		// appears.
		language = AppPreferences.getInstance(activity).getLanguage(activity.appId);

		dialogTitle = resources.getString(R.string.dialog_attribute_title);
		userCode = activity.appId;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

    	// A non-null rootView means the view is being created again on an instance that was kept.
    	// The old tree is detached from its parent, emptied and replaced by a fresh inflation, so
    	// the builders always add to an empty member_frame.
    	if(rootView != null) {
			// 親のViewGroupを取得し自身を削除
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if(parent != null)
				parent.removeView(rootView);

			// rootViewを空にする
			rootView.removeAllViews();
			rootView = null;
			// Builders re-add the stored favourite IDs with add and addAll, so without this clear
			// each rebuild would put the same IDs in again.
			selectedIds.clear();

			// Inflated with a null parent; the framework attaches the returned view to the
			// container.
			rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member, null);
			// White background when the member feature is active in config, otherwise solid red;
			// the first-creation branch below applies the same rule.
			if (memberActive) {
				rootView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			} else {
				rootView.setBackgroundColor(Color.rgb(198, 21, 11));
			}

			// The reuse path rebuilds after a 100 ms pause and chooses the screen from memberId
			// and the same isCardMember and useCardLayout flags as run().
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						// Short pause before the main-thread post; this thread itself touches no
						// views.
						Thread.sleep(100);
						final Runnable r = new Runnable(){
							@Override
							public void run(){
								// activity is null after onDestroy, so a post that arrives late
								// builds nothing.
								if(activity == null) return;
								switch (memberId){
									case 0:
									case 2:
										buildTransferLayout();
										break;
									case 3:
										if(activity.isCardMember){
											buildExtendedLayout();
										}else if(useCardLayout){
											buildCompactLayout();
										}else{
											buildStandardLayout();
										}
										break;
									default:
										buildMemberCard();
										break;
								}
								// This rebuild path starts the activity's background task when a
								// header exists, and leaves the loading dialog as it is.
								if(activity != null && activity.headerFragment != null) {
									activity.startBackgroundTask(true);
								}
							}
						};
						// View work must happen on the main thread, so the chosen builder is
						// posted to a handler on the main looper.
						new Handler(Looper.getMainLooper()).post(r);
					}catch(Exception e){}
				}
			}).start();

			return rootView;

		}

        // First creation only. The stored attributes are reset to "1", which every builder that
        // reads them treats as nothing chosen yet, and the four stored card numbers are reset to
        // empty, all before the build thread starts.
        if (savedInstanceState == null) {
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member, null);

			// 属性の保存値を初期化
			AppPreferences.getInstance(activity.getApplicationContext()).setGender(activity.appId, "1");
			AppPreferences.getInstance(activity.getApplicationContext()).setAge(activity.appId, "1");
			AppPreferences.getInstance(activity.getApplicationContext()).setInterest(activity.appId, "1");
			AppPreferences.getInstance(activity.getApplicationContext()).setWork(activity.appId, "1");
			AppPreferences.getInstance(activity.getApplicationContext()).setDislike(activity.appId, "1");

			// カード番号の保存値を初期化
			AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber1(activity.appId, "");
			AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber2(activity.appId, "");
			AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber3(activity.appId, "");
			AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber4(activity.appId, "");

			if (memberActive) {
				rootView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			} else {
				rootView.setBackgroundColor(Color.rgb(198, 21, 11));
			}

			// Runs run() on a new thread, which sleeps 400 ms and then posts the build to the main
			// thread.
			new Thread(this).start();
		}

        return rootView;
    }
    /**
     * Builds the attribute form with a favourites table: title and list background images, a
     * gender row plus either a work or an age row, interest and dislike rows, a favourites title,
     * a settings button that opens the category screen, a table and the start button. Gender, age,
     * interest and dislike choices are written to AppPreferences as they are made and restored
     * from there on rebuild. Any exception ends the build quietly and keeps whatever views were
     * already added.
     */
    private void buildCompactLayout(){
    	try{
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();
			ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
			FrameLayout f = (FrameLayout)scrollView.findViewById(R.id.member_frame);
			f.setBackgroundColor(Color.rgb(241,240,235));
			Bitmap bm = null;

			bm = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_attribute_title.png").getAbsolutePath());
			// Factor that stretches an image to the display width. For example, a 720-pixel-wide
			// title on a 1080-wide display gives 1.5, so the title is redrawn 1080 wide, and every
			// later image in this method uses the same factor.
			float scale = activity.getDisplayWidth()/bm.getWidth();
			if(scale != 1.0f) bm = CommonMethod.scaleBitmap(bm, bm.getWidth()*scale, bm.getHeight()*scale);
			// scale2 converts margins written in image pixels, such as the 20 under the favourites
			// title or the 3-pixel divider.
			float scale2 = CommonMethod.getScaleRatio(getActivity())*scale;

			ImageView iv = new ImageView(getActivity());
			iv.setImageBitmap(bm);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.TOP;
			iv.setLayoutParams(lp);

			f.addView(iv);
			int titleImgHeight =  bm.getHeight();
			// Top of the list background: title height plus 30 x getScaleRate, for example 200 +
			// 30 x 1.5 = 245.
			int topMar = (int)(titleImgHeight + activity.getScaleRate()*30);

			//選択肢背景を追加
			bm = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_attribute_list.png").getAbsolutePath());
			Bitmap bm2 = null;
			if(scale != 1.0f) bm2 = CommonMethod.scaleBitmap(bm, bm.getWidth()*scale, bm.getHeight()*scale);
			else bm2 = bm;

			ImageView iv2 = new ImageView(getActivity());
			iv2.setImageBitmap(bm2);
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp2.topMargin = topMar;
			// Hand-tuned extra gap for certain widths: 70 more for 1440 to 1600 and 50 more for
			// exactly 1080. On a 1080-wide screen the example 245 becomes 295; other widths keep
			// the base value.
			if(screenWidth >= 1440 && screenWidth <= 1600){
				topMar = topMar + 70;
				lp2.topMargin = topMar;
			}else if(screenWidth == 1080){
				topMar = topMar + 50;
				lp2.topMargin = topMar;
			}
			iv2.setLayoutParams(lp2);
			f.addView(iv2);

			String titleText = resources.getString(R.string.dialog_attribute_title);

			// 性別選択部分
			// ドロップダウンリスト
			String[] gender = resources.getStringArray(R.array.array_gender_attr);
			final ArrayList<String> list = new ArrayList<String>();
			for(String gen : gender){
				list.add(gen);
			}
			genderSpinner = CommonMethod.buildDropdownView(getActivity(),list);
			genderSpinner.set_title(titleText);
			// A selection is applied only after the row's TextView was tapped, because
			// onItemSelected returns early while genderPending is false. The same listener is also
			// registered for unchanged selections, so picking the current item again still updates
			// the text and the stored value.
			final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!genderPending) {
						return;
					}
					genderPending = false;
					String selectedGender = list.get(position);
					genderText.setText(selectedGender);
					// 保存データ情報
					AppPreferences.getInstance(activity.getApplicationContext()).setGender(activity.appId, selectedGender);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			genderSpinner.setOnItemSelectedListener(listener);
			genderSpinner.setOnItemSelectedEvenIfUnchangedListener(listener);

			String attr_str = resources.getString(R.string.member_attribute_hint);

			genderText = new TextView(getActivity());
			genderText.setTextColor(Color.rgb(61, 49, 28));
			genderText.setHint(attr_str);
			// Size in scaled pixels times getScaleRate, divided by the activity's textScale.
			genderText.setTextSize(activity.getScaleRate()*16/activity.textScale);
			genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			genderText.setPadding(20, 0, 0, 0);
			// The member's saved gender is shown first. A preference value other than the reset
			// marker "1" then replaces it, so a choice made earlier in this session wins over
			// memberInfo.
			String debugA = RootActivityImpl.memberInfo.getGender();
			if(!debugA.isEmpty() && !debugA.equals("")) genderText.setText(debugA);


			String temp = AppPreferences.getInstance(activity.getApplicationContext()).getGender(activity.appId);
			if(!temp.equals("1")) genderText.setText(temp);

			genderText.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	genderPending = true;	// ダイアログ表示
		        	genderSpinner.performClick();
		        }
			});

			// Each attribute row spans the display width and is 13.75% of it tall, with its top at
			// a fraction of the width. On a 1080-wide display the gender row is 148 tall and its
			// top is at 0.376 x 1080 = 406.
			FrameLayout.LayoutParams genderLp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
			genderLp.gravity = Gravity.RIGHT;
			genderLp.topMargin = (int)(activity.getDisplayWidth()*0.357);
			if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
				genderLp.topMargin = (int)(activity.getDisplayWidth()*0.347);
			}else if(activity.getDisplayWidth()==1080){
				genderLp.topMargin = (int)(activity.getDisplayWidth()*0.376);
			}else if(activity.getDisplayWidth()>=1440 && activity.getDisplayWidth()<=1600){
				genderLp.topMargin = (int)(activity.getDisplayWidth()*0.376);
			}

			// The spinner stays invisible but must be in the hierarchy so performClick can open
			// its dialog; the TextView is the visible control.
			genderSpinner.setVisibility(View.INVISIBLE);
			f.addView(genderSpinner);
			genderText.setLayoutParams(genderLp);
			genderText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
			f.addView(genderText);

			// The work row takes the age row's place at the same vertical position when the work
			// attribute is on and the language is Japanese; otherwise the age row is built.
			if(activity.useWorkAttribute && language.equals("ja")){
				// 仕事の項目は日本語のみ表示
				// ドロップダウンリスト
				String[] workStr = resources.getStringArray(R.array.array_work);
				final ArrayList<String> list4 = new ArrayList<String>();
				for(String g : workStr){
					list4.add(g);
				}
				workSpinner = CommonMethod.buildDropdownView(getActivity(),list4);
				workSpinner.set_title(titleText);
				workSpinner.set_cancelable(true);
				final AdapterView.OnItemSelectedListener listener4 = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Unlike the other rows in this form, the work choice is only shown and is
						// not written to preferences.
						if (!workPending) {
							return;
						}
						workPending = false;
						String work = list4.get(position);
						workText.setText(work);

						Bundle b = new Bundle();
						b.putString("WORK",work);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				};
				workSpinner.setOnItemSelectedListener(listener4);
				workSpinner.setOnItemSelectedEvenIfUnchangedListener(listener4);

				workText = new TextView(getActivity());
				workText.setTextColor(Color.rgb(61, 49, 28));
				workText.setHint(attr_str);
				workText.setTextSize(activity.getScaleRate()*16/activity.textScale);
				workText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				workText.setPadding(20, 0, 0, 0);
				String debugB = RootActivityImpl.memberInfo.getWork();
				if(debugB != null && !debugB.equals("") ) workText.setText(debugB);
				workText.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	workPending = true;	// ダイアログ表示
			        	workSpinner.performClick();
			        }
				});

				FrameLayout.LayoutParams workLp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
				workLp.gravity = Gravity.RIGHT;
				// On a 1080-wide display this row's top is 0.5165 x 1080 = 557, one row step below
				// the gender row.
				workLp.topMargin = (int)(activity.getDisplayWidth()*0.4915);
				if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
					workLp.topMargin = (int)(activity.getDisplayWidth()*0.4815);
				}else if(activity.getDisplayWidth()==1080){
					workLp.topMargin = (int)(activity.getDisplayWidth()*0.5165);
				}else if(activity.getDisplayWidth()>=1440 && activity.getDisplayWidth()<=1600){
					workLp.topMargin = (int)(activity.getDisplayWidth()*0.5065);
				}
				workSpinner.setVisibility(View.INVISIBLE);
				f.addView(workSpinner);
				workText.setLayoutParams(workLp);
				workText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
				f.addView(workText);
			}else{
				// 年代選択部分
				// ドロップダウンリスト
				String[] ages = resources.getStringArray(R.array.array_age_attr);
				final ArrayList<String> list2 = new ArrayList<String>();
				for(String age : ages){
					list2.add(age);
				}

				ageSpinner = CommonMethod.buildDropdownView(getActivity(),list2);
				ageSpinner.set_title(titleText);
				final AdapterView.OnItemSelectedListener listener2 = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (!agePending) {
							return;
						}
						agePending = false;
						String age = list2.get(position);
						ageText.setText(age);

						// 保存データ情報
						AppPreferences.getInstance(activity.getApplicationContext()).setAge(activity.appId, age);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				};
				ageSpinner.setOnItemSelectedListener(listener2);
				ageSpinner.setOnItemSelectedEvenIfUnchangedListener(listener2);

				ageText = new TextView(getActivity());
				ageText.setTextColor(Color.rgb(61, 49, 28));
				ageText.setHint(attr_str);
				ageText.setTextSize(activity.getScaleRate()*16 / activity.textScale);
				ageText.setTextSize(activity.getScaleRate()*16/activity.textScale);
				ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				ageText.setPadding(20, 0, 0, 0);
				String debugB = RootActivityImpl.memberInfo.getAge();
				// Same precedence as gender: memberInfo's age first, then any stored preference
				// value other than "1".
				if(!debugB.isEmpty() && !debugB.equals("") ) ageText.setText(debugB);
				String temp2 = AppPreferences.getInstance(activity.getApplicationContext()).getAge(activity.appId);
				if(!temp2.equals("1")) ageText.setText(temp2);

				ageText.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	agePending = true;	// ダイアログ表示
			        	ageSpinner.performClick();
			        }
				});

				FrameLayout.LayoutParams ageLp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
				ageLp.gravity = Gravity.RIGHT;
				ageLp.topMargin = (int)(activity.getDisplayWidth()*0.4915);
				if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
					ageLp.topMargin = (int)(activity.getDisplayWidth()*0.4815);
				}else if(activity.getDisplayWidth()==1080){
					ageLp.topMargin = (int)(activity.getDisplayWidth()*0.5165);
				}else if(activity.getDisplayWidth()>=1440 && activity.getDisplayWidth()<=1600){
					ageLp.topMargin = (int)(activity.getDisplayWidth()*0.5065);
				}
				ageSpinner.setVisibility(View.INVISIBLE);
				f.addView(ageSpinner);
				ageText.setLayoutParams(ageLp);
				ageText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
				f.addView(ageText);
			}

			// Grey two-line label in the left 23% of the width, showing the configured interest
			// label beside the interest row.
			TextView maxDays = new TextView(getActivity());
			maxDays.setTextColor(Color.rgb(187,187,187));
			maxDays.setGravity(Gravity.CENTER_VERTICAL);
			maxDays.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16/activity.textScale);
			maxDays.setLines(2);
			maxDays.setText(RootActivityImpl.appConfig.getInterestLabel());
			FrameLayout.LayoutParams maxLp = new FrameLayout.LayoutParams((int)(activity.getDisplayWidth()*0.2303), (int)(activity.getDisplayWidth()*0.1375));
			maxLp.gravity = Gravity.LEFT;
			maxLp.leftMargin = (int)(activity.getDisplayWidth()*0.046);
			maxLp.topMargin = (int)(activity.getDisplayWidth()*0.625);
			if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
				maxLp.topMargin = (int)(activity.getDisplayWidth()*0.610);
			}else if(activity.getDisplayWidth()==1080){
				maxLp.topMargin = (int)(activity.getDisplayWidth()*0.645);
			}else if(activity.getDisplayWidth()>=1440 && activity.getDisplayWidth()<=1600){
				maxLp.topMargin = (int)(activity.getDisplayWidth()*0.635);
			}
			maxDays.setLayoutParams(maxLp);
			f.addView(maxDays);

			// 好きな配列を設定する
			interestSpinner = CommonMethod.buildDropdownView(getActivity(),(RootActivityImpl.appConfig.getInterestList() != null ? RootActivityImpl.appConfig.getInterestList() : new ArrayList<String>()));
			interestSpinner.set_title(titleText);
			final AdapterView.OnItemSelectedListener listenerI = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!interestPending) {
						return;
					}
					interestPending = false;
					// The item is taken by position from appConfig's interest list, the same list
					// the spinner was built from; when that list is null the spinner was given an
					// empty list instead.
					String temp =  RootActivityImpl.appConfig.getInterestList().get(position);
					interestText.setText(temp);

					// 保存データ情報
					AppPreferences.getInstance(activity.getApplicationContext()).setInterest(activity.appId, temp);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			interestSpinner.setOnItemSelectedListener(listenerI);
			interestSpinner.setOnItemSelectedEvenIfUnchangedListener(listenerI);

			interestText = new TextView(getActivity());
			interestText.setTextColor(Color.rgb(61, 49, 28));
			interestText.setHint(attr_str);
			interestText.setTextSize(activity.getScaleRate()*16/activity.textScale);
			interestText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			interestText.setPadding(20, 0, 0, 0);
			String debugD = RootActivityImpl.memberInfo.getInterest();
			if(!debugD.isEmpty() && !debugD.equals("") ) interestText.setText(debugD);
			String temp4 = AppPreferences.getInstance(activity.getApplicationContext()).getInterest(activity.appId);
			if(!temp4.equals("1")) interestText.setText(temp4);

			interestText.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	interestPending = true;	// ダイアログ表示
		        	interestSpinner.performClick();
		        }
			});

			// 好きなもの設定
			FrameLayout.LayoutParams interestLp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
			interestLp.gravity = Gravity.RIGHT;
			// The interest row shares its top with its label: 0.645 x 1080 = 696 on a 1080-wide
			// display.
			interestLp.topMargin = (int)(activity.getDisplayWidth()*0.625);
			if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
				interestLp.topMargin = (int)(activity.getDisplayWidth()*0.610);
			}else if(activity.getDisplayWidth()==1080){
				interestLp.topMargin = (int)(activity.getDisplayWidth()*0.645);
			}else if(activity.getDisplayWidth()>=1440 && activity.getDisplayWidth()<=1600){
				interestLp.topMargin = (int)(activity.getDisplayWidth()*0.635);
			}
			interestSpinner.setVisibility(View.INVISIBLE);
			f.addView(interestSpinner);
			interestText.setLayoutParams(interestLp);
			interestText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
			f.addView(interestText);

			TextView mealDays = new TextView(getActivity());
			mealDays.setTextColor(Color.rgb(187,187,187));
			mealDays.setGravity(Gravity.CENTER_VERTICAL);
			mealDays.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16/activity.textScale);
			mealDays.setLines(2);
			// Dislike label, shown with an ellipsis when the configured text runs past two lines.
			mealDays.setText(RootActivityImpl.appConfig.getDislikeLabel());
			mealDays.setEllipsize(TextUtils.TruncateAt.END);
			FrameLayout.LayoutParams mealLp = new FrameLayout.LayoutParams((int)(activity.getDisplayWidth()*0.2303), (int)(activity.getDisplayWidth()*0.1375));
			mealLp.gravity = Gravity.LEFT;
			mealLp.leftMargin = (int)(activity.getDisplayWidth()*0.046);
			mealLp.topMargin = (int)(activity.getDisplayWidth()*0.7685);
			if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
				mealLp.topMargin = (int)(activity.getDisplayWidth()*0.7485);
			}else if(activity.getDisplayWidth()==1080){
				mealLp.topMargin = (int)(activity.getDisplayWidth()*0.7835);
			}else if(activity.getDisplayWidth()>=1440 && activity.getDisplayWidth()<=1600){
				mealLp.topMargin = (int)(activity.getDisplayWidth()*0.7735);
			}
			mealDays.setLayoutParams(mealLp);
			f.addView(mealDays);

			dislikeSpinner = CommonMethod.buildDropdownView(getActivity(),(RootActivityImpl.appConfig.getDislikeList() != null ? RootActivityImpl.appConfig.getDislikeList() : new ArrayList<String>()));
			dislikeSpinner.set_title(titleText);
			final AdapterView.OnItemSelectedListener listenerF = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!dislikePending) {
						return;
					}
					dislikePending = false;
					String temp2 = RootActivityImpl.appConfig.getDislikeList().get(position);
					dislikeText.setText(temp2);

					// 保存データ情報
					AppPreferences.getInstance(activity.getApplicationContext()).setDislike(activity.appId, temp2);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			dislikeSpinner.setOnItemSelectedListener(listenerF);
			dislikeSpinner.setOnItemSelectedEvenIfUnchangedListener(listenerF);

			dislikeText = new TextView(getActivity());
			dislikeText.setTextColor(Color.rgb(61, 49, 28));
			dislikeText.setHint(attr_str);
			dislikeText.setTextSize(activity.getScaleRate()*16/activity.textScale);
			dislikeText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			dislikeText.setPadding(20, 0, 0, 5);
			String debugE = RootActivityImpl.memberInfo.getDislike();
			if(!debugE.isEmpty() && !debugE.equals("") ) dislikeText.setText(debugE);
			String temp5 = AppPreferences.getInstance(activity.getApplicationContext()).getDislike(activity.appId);
			if(!temp5.equals("1")) dislikeText.setText(temp5);

			dislikeText.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	dislikePending = true;	// ダイアログ表示
		        	dislikeSpinner.performClick();
		        }
			});

			// dislike
			FrameLayout.LayoutParams dislikeLp = new FrameLayout.LayoutParams((int)(activity.getDisplayWidth()*0.547), (int)(activity.getDisplayWidth()*0.1375));
			// The dislike row is narrower, 54.7% of the width, and right-aligned with a 4.6% right
			// margin so it sits beside its label.
			dislikeLp.gravity = Gravity.RIGHT;
			dislikeLp.rightMargin = (int)(activity.getDisplayWidth()*0.046);
			dislikeLp.topMargin = (int)(activity.getDisplayWidth()*0.7685);
			if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
				dislikeLp.topMargin = (int)(activity.getDisplayWidth()*0.7485);
			}else if(activity.getDisplayWidth()==1080){
				dislikeLp.topMargin = (int)(activity.getDisplayWidth()*0.7835);
			}else if(activity.getDisplayWidth()>=1440 && activity.getDisplayWidth()<=1600){
				dislikeLp.topMargin = (int)(activity.getDisplayWidth()*0.7735);
			}
			dislikeSpinner.setVisibility(View.INVISIBLE);
			f.addView(dislikeSpinner);
			dislikeText.setLayoutParams(dislikeLp);
			interestText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
			f.addView(dislikeText);

			// お気に入りタイトル画像
			Bitmap favTitle = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_attribute_favtitle.png").getAbsolutePath());
			Bitmap favTitle_sc = (scale != 1.0f) ? CommonMethod.scaleBitmap(favTitle, favTitle.getWidth()*scale, favTitle.getHeight()*scale) : favTitle ;

			ImageView iv11 = new ImageView(getActivity());
			iv11.setImageBitmap(favTitle_sc);

			FrameLayout.LayoutParams lp11 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp11.gravity = Gravity.TOP | Gravity.LEFT;
			// Favourites title at 98% of the width from the top, for example 1058 on a 1080-wide
			// display.
			lp11.topMargin = (int)(activity.getDisplayWidth()*0.98);
			int margin_b = (int)(20*scale2);
			lp11.bottomMargin = margin_b;

			iv11.setLayoutParams(lp11);
			f.addView(iv11);

			// 設定ボタン画像
			ImageView iv4 = new ImageView(getActivity());
			// The settings image is decoded with BitmapFactory.decodeFile rather than
			// DensityImageLoader and then scaled by the same factor as the other images.
			Bitmap shop_setting = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity).getImagePath() +  "multi/multi_setting.png").getAbsolutePath());
			if(scale != 1.0f) shop_setting = CommonMethod.scaleBitmap(shop_setting, shop_setting.getWidth()*scale, shop_setting.getHeight()*scale);
			// rowHeight is the settings image height times getScaleRate; ItemRow uses it for the
			// row height and the divider offset.
			rowHeight = (int)(shop_setting.getHeight() * activity.getScaleRate());
			iv4.setImageBitmap(shop_setting);
			FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp4.gravity = Gravity.TOP | Gravity.LEFT;
			lp4.topMargin = (int)(activity.getDisplayWidth()*1.13);
			lp4.bottomMargin = margin_b;
			iv4.setLayoutParams(lp4);
			f.addView(iv4);

			// 区切り線
			Bitmap line = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getCommonImagePath() + "common/common_line.png").getAbsolutePath());
	    	Bitmap line_sc = (activity.getScaleRate() != 1.0f) ? CommonMethod.scaleBitmap(line, activity.getDisplayWidth(), line.getHeight()*activity.getScaleRate()) : line ;

			ImageView lineView = new ImageView(getActivity());
			lineView.setImageBitmap(line_sc);
			lineView.setScaleType(ImageView.ScaleType.FIT_XY);

			// Divider 3 x scale2 tall at 1.2684 of the width, 1369 on a 1080-wide display, just
			// above the table.
			final FrameLayout.LayoutParams paramsLine = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(3*scale2));
			paramsLine.gravity = Gravity.TOP | Gravity.LEFT;
			paramsLine.topMargin = (int)(activity.getDisplayWidth()*1.2684);
			lineView.setLayoutParams(paramsLine);
			f.addView(lineView);

			// Opens the category screen through navigateTo, with memberToShop set to true in the
			// bundle.
			iv4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putBoolean("memberToShop", true);
					activity.navigateTo(fragmentTag, "move_category", b);
					}
			});

			//　お気に入りの値を取得
			String tempID = AppPreferences.getInstance(activity.getApplicationContext()).getFavoriteShopIds(activity.appId);
			// Stored favourites are a comma-separated ID string, so "12,5" adds 12 and 5 to
			// selectedIds. An empty string would split into one empty element, hence the check
			// below. A non-numeric entry throws NumberFormatException, which the outer catch turns
			// into an early end of the build.
			List<String> param = new ArrayList<String>(Arrays.asList(tempID.split(",")));
			//選択済みを整理
			if(!tempID.equals("")){
				for(int i = 0; i < param.size(); i++){
					int id = Integer.parseInt(param.get(i));
					selectedIds.add(id);
				}
			}
			RootActivityImpl.shopData.getShopCategories();

			TableLayout table = new TableLayout(getActivity());

			FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp3.gravity = Gravity.TOP;
			// The table starts at 127% of the width, 1371 on a 1080-wide display, just under the
			// divider.
			lp3.topMargin = (int)(activity.getDisplayWidth()*1.27);
			table.setLayoutParams(lp3);
			f.addView(table);
			//　セルの高さを取得
			Bitmap bmCell = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getCommonImagePath() + "setting/setting_table_history_cell.png").getAbsolutePath());
			Bitmap cell = (activity.getScaleRate() != 1.0f) ? CommonMethod.scaleBitmap(bmCell, activity.getDisplayWidth(), bmCell.getHeight()*activity.getScaleRate()) : bmCell ;

			// Height of one favourites cell after scaling the cell image to the display width.
			int cellHeight = cell.getHeight();
			// Start button top is 1.275 x width, for example 1377 on a 1080-wide display; the cell
			// term is multiplied by zero.
			int currentPoint2 = (int)(activity.getDisplayWidth()*1.275 + cellHeight*0);

			ImageButton imgButton2 = new ImageButton(getActivity());
			imgButton2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap picBtr2 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getCommonImagePath() + "install/btn_start.png").getAbsolutePath());
			Bitmap picBtr2_sc = (scale != 1.0f) ? CommonMethod.scaleBitmap(picBtr2, picBtr2.getWidth()*scale, picBtr2.getHeight()*scale) : picBtr2;
			imgButton2.setImageBitmap(picBtr2_sc);

			// setBackground exists only from API 16, so older devices clear the button background
			// with setBackgroundDrawable.
			if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16){
				imgButton2.setBackgroundDrawable(null);
			}else{
				imgButton2.setBackground(null);
			}
			FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp5.gravity = Gravity.TOP | Gravity.LEFT;
			lp5.leftMargin = 0;
			lp5.topMargin = currentPoint2;

			if(screenWidth >= 1440 && screenWidth <= 1600){
				lp5.topMargin = currentPoint2;
			}else if(screenWidth == 1080){
				lp5.topMargin = currentPoint2;
			}else if(screenWidth == 720 || screenWidth == 768 || screenWidth == 800){
				lp5.topMargin = currentPoint2;
			}
			lp5.bottomMargin = margin_b;

			imgButton2.setLayoutParams(lp5);
			f.addView(imgButton2);

			imgButton2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new RequestLoader(activity);
						// Checks run in order. With attributes required, an empty visible
						// attribute row triggers ATTR_ALERT first, then an empty selectedIds
						// triggers it when favourites are required. Only after both pass does the
						// submitted guard allow a single member_regist, so alerts can repeat but
						// registration is sent once.
						if(requiresAttributes){
							if(!hasRequiredFields()){
								onAppEvent(fragmentTag,"ATTR_ALERT",null);
								return;
							}else if(favoriteRequired && !hasSelectedIds()){
								onAppEvent(fragmentTag,"ATTR_ALERT",null);
								return;
							}
						}
						if(submitted) return;
						submitted = true;
						Bundle state = new Bundle();
						// ATTR_REGIST tells the receiver whether memberInfo already holds a
						// non-empty member number.
						if(RootActivityImpl.memberInfo.getMemberNo() != null && !RootActivityImpl.memberInfo.getMemberNo().equals(""))
							state.putBoolean("ATTR_REGIST",true);
						else
							state.putBoolean("ATTR_REGIST",false);

						onAppEvent(fragmentTag, "member_regist", state);
					}
			});
		} catch (Exception e) {
			// Any failure during the build ends it silently with the views added so far.
			return;
		}
    }

    /**
     * Builds the attribute form with a FavoriteListView. It has the same title, list background
     * and attribute rows as the compact form, but choices are only shown and not written to
     * preferences, and rows start from memberInfo alone. The favourites list's height decides
     * where the start button goes.
     */
    public void buildStandardLayout(){
    	try{
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();
			ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
			FrameLayout f = (FrameLayout)scrollView.findViewById(R.id.member_frame);
			f.setBackgroundColor(Color.rgb(241,240,235));
			Bitmap bm = null;

			bm = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_attribute_title.png").getAbsolutePath());
			float scale = activity.getDisplayWidth()/bm.getWidth();
			if(scale != 1.0f) bm = CommonMethod.scaleBitmap(bm, bm.getWidth()*scale, bm.getHeight()*scale);
			float scale2 = CommonMethod.getScaleRatio(getActivity())*scale;

			ImageView iv = new ImageView(getActivity());
			iv.setImageBitmap(bm);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.TOP;
			iv.setLayoutParams(lp);

			f.addView(iv);
			int titleImgHeight =  bm.getHeight();
			int topMar = (int)(titleImgHeight + activity.getScaleRate()*30);

			//選択肢背景を追加
			bm = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_attribute_list.png").getAbsolutePath());
			Bitmap bm2 = null;
			if(scale != 1.0f) bm2 = CommonMethod.scaleBitmap(bm, bm.getWidth()*scale, bm.getHeight()*scale);
			else bm2 = bm;

			ImageView iv2 = new ImageView(getActivity());
			iv2.setImageBitmap(bm2);
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp2.topMargin = topMar;
			iv2.setLayoutParams(lp2);
			f.addView(iv2);

			String titleText = resources.getString(R.string.dialog_attribute_title);

			// 性別選択部分
			// ドロップダウンリスト
			String[] gender = resources.getStringArray(R.array.array_gender_attr);
			final ArrayList<String> list = new ArrayList<String>();
			for(String gen : gender){
				list.add(gen);
			}

			genderSpinner = CommonMethod.buildDropdownView(getActivity(),list);
			genderSpinner.set_title(titleText);
			final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!genderPending) {
						return;
					}
					genderPending = false;
					String selectedGender = list.get(position);
					genderText.setText(selectedGender);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			genderSpinner.setOnItemSelectedListener(listener);
			genderSpinner.setOnItemSelectedEvenIfUnchangedListener(listener);

			String attr_str = resources.getString(R.string.member_attribute_hint);

			genderText = new TextView(getActivity());
			genderText.setTextColor(Color.rgb(61, 49, 28));
			genderText.setHint(attr_str);
			// Attribute text here is in dip and divided only by textScale, whereas the compact
			// form multiplies by getScaleRate.
			genderText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16/activity.textScale);
			genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			genderText.setPadding(20, 0, 0, 0);
			String debugA = RootActivityImpl.memberInfo.getGender();
			if(!debugA.isEmpty() && !debugA.equals("")) genderText.setText(debugA);

			genderText.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	genderPending = true;	// ダイアログ表示
		        	genderSpinner.performClick();
		        }
			});

			// Gender row top by width: 0.355 at 540 or less, 0.345 from 720 to 800 and for
			// unlisted widths, and 0.325 from 1080 up, for example 351 on a 1080-wide display.
			FrameLayout.LayoutParams genderLp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
			genderLp.gravity = Gravity.RIGHT;
			genderLp.topMargin = (int)(activity.getDisplayWidth()*0.345);
			if(activity.getDisplayWidth()<=540){
				genderLp.topMargin = (int)(activity.getDisplayWidth()*0.355);
			}else if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
				genderLp.topMargin = (int)(activity.getDisplayWidth()*0.345);
			}else if(activity.getDisplayWidth()>=1080){
				genderLp.topMargin = (int)(activity.getDisplayWidth()*0.325);
			}
			genderSpinner.setVisibility(View.INVISIBLE);
			f.addView(genderSpinner);
			genderText.setLayoutParams(genderLp);
			genderText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
			f.addView(genderText);
			if(activity.useWorkAttribute && language.equals("ja")){
				// 仕事の項目は日本語のみ表示
				// ドロップダウンリスト
				String[] workStr = resources.getStringArray(R.array.array_work);
				final ArrayList<String> list4 = new ArrayList<String>();
				for(String g : workStr){
					list4.add(g);
				}
				workSpinner = CommonMethod.buildDropdownView(getActivity(),list4);
				workSpinner.set_title(titleText);
				workSpinner.set_cancelable(true);
				final AdapterView.OnItemSelectedListener listener4 = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (!workPending) {
							return;
						}
						workPending = false;
						String work = list4.get(position);
						workText.setText(work);

						Bundle b = new Bundle();
						b.putString("WORK",work);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				};
				workSpinner.setOnItemSelectedListener(listener4);
				workSpinner.setOnItemSelectedEvenIfUnchangedListener(listener4);

				workText = new TextView(getActivity());
				workText.setTextColor(Color.rgb(61, 49, 28));
				workText.setHint(attr_str);
				workText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16/activity.textScale);
				workText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				workText.setPadding(20, 0, 0, 0);
				String debugB = RootActivityImpl.memberInfo.getWork();
				if(debugB != null && !debugB.equals("") ) workText.setText(debugB);
				workText.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	workPending = true;	// ダイアログ表示
			        	workSpinner.performClick();
			        }
				});

				FrameLayout.LayoutParams workLp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
				workLp.gravity = Gravity.RIGHT;
				// Work and age rows sit at 0.481 of the width, or 0.461 from 1080 up: 497 on a
				// 1080-wide display.
				workLp.topMargin = (int)(activity.getDisplayWidth()*0.481);
				if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
					workLp.topMargin = (int)(activity.getDisplayWidth()*0.481);
				}else if(activity.getDisplayWidth()>=1080){
					workLp.topMargin = (int)(activity.getDisplayWidth()*0.461);
				}
				workSpinner.setVisibility(View.INVISIBLE);
				f.addView(workSpinner);
				workText.setLayoutParams(workLp);
				workText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
				f.addView(workText);
			}else{
				// 年代選択部分
				// ドロップダウンリスト
				String[] ages = resources.getStringArray(R.array.array_age_attr);
				final ArrayList<String> list2 = new ArrayList<String>();
				for(String age : ages){
					list2.add(age);
				}
				ageSpinner = CommonMethod.buildDropdownView(getActivity(),list2);
				ageSpinner.set_title(titleText);

				final AdapterView.OnItemSelectedListener listener2 = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (!agePending) {
							return;
						}
						agePending = false;
						String age = list2.get(position);
						ageText.setText(age);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				};

				ageSpinner.setOnItemSelectedListener(listener2);
				ageSpinner.setOnItemSelectedEvenIfUnchangedListener(listener2);

				ageText = new TextView(getActivity());
				ageText.setTextColor(Color.rgb(61, 49, 28));
				ageText.setHint(attr_str);
				ageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16 / activity.textScale);
				ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				ageText.setPadding(20, 0, 0, 0);
				String debugB = RootActivityImpl.memberInfo.getAge();
				if(!debugB.isEmpty() && !debugB.equals("") ) ageText.setText(debugB);

				ageText.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	agePending = true;	// ダイアログ表示
			        	ageSpinner.performClick();
			        }
				});

				FrameLayout.LayoutParams ageLp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
				ageLp.gravity = Gravity.RIGHT;
				ageLp.topMargin = (int)(activity.getDisplayWidth()*0.4815);
				if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
					ageLp.topMargin = (int)(activity.getDisplayWidth()*0.481);
				}else if(activity.getDisplayWidth()>=1080){
					ageLp.topMargin = (int)(activity.getDisplayWidth()*0.461);
				}
				ageSpinner.setVisibility(View.INVISIBLE);
				f.addView(ageSpinner);
				ageText.setLayoutParams(ageLp);
				ageText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
				f.addView(ageText);
			}

			TextView maxDays = new TextView(getActivity());
			maxDays.setTextColor(Color.rgb(187,187,187));
			maxDays.setGravity(Gravity.CENTER_VERTICAL);
			// This label's size uses getScaleRate, while the rows next to it use dip.
			maxDays.setTextSize(activity.getScaleRate()*16/activity.textScale);
			maxDays.setLines(2);
			maxDays.setText(RootActivityImpl.appConfig.getInterestLabel());
			FrameLayout.LayoutParams maxLp = new FrameLayout.LayoutParams((int)(activity.getDisplayWidth()*0.2303), (int)(activity.getDisplayWidth()*0.1375));
			maxLp.gravity = Gravity.LEFT;
			maxLp.leftMargin = (int)(activity.getDisplayWidth()*0.046);
			maxLp.topMargin = (int)(activity.getDisplayWidth()*0.615);
			if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
				maxLp.topMargin = (int)(activity.getDisplayWidth()*0.615);
			}else if(activity.getDisplayWidth()>=1080){
				maxLp.topMargin = (int)(activity.getDisplayWidth()*0.595);
			}
			maxDays.setLayoutParams(maxLp);
			f.addView(maxDays);

			// 好きな配列を設定する
			interestSpinner = CommonMethod.buildDropdownView(getActivity(),(RootActivityImpl.appConfig.getInterestList() != null ? RootActivityImpl.appConfig.getInterestList() : new ArrayList<String>()));
			interestSpinner.set_title(titleText);
			final AdapterView.OnItemSelectedListener listenerI = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!interestPending) {
						return;
					}
					interestPending = false;
					String keys = RootActivityImpl.appConfig.getInterestList().get(position);
					interestText.setText(keys);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			interestSpinner.setOnItemSelectedListener(listenerI);
			interestSpinner.setOnItemSelectedEvenIfUnchangedListener(listenerI);

			interestText = new TextView(getActivity());
			interestText.setTextColor(Color.rgb(61, 49, 28));
			interestText.setHint(attr_str);
			interestText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16/activity.textScale);
			interestText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			interestText.setPadding(20, 0, 0, 0);
			String debugD = RootActivityImpl.memberInfo.getInterest();
			if(!debugD.isEmpty() && !debugD.equals("") ) interestText.setText(debugD);

			interestText.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	interestPending = true;	// ダイアログ表示
		        	interestSpinner.performClick();
		        }
			});

			// 好きなもの設定
			FrameLayout.LayoutParams interestLp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
			interestLp.gravity = Gravity.RIGHT;
			// The interest row and its label share 0.615 of the width, or 0.595 from 1080 up.
			interestLp.topMargin = (int)(activity.getDisplayWidth()*0.615);
			if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
				interestLp.topMargin = (int)(activity.getDisplayWidth()*0.615);
			}else if(activity.getDisplayWidth()>=1080){
				interestLp.topMargin = (int)(activity.getDisplayWidth()*0.595);
			}
			interestSpinner.setVisibility(View.INVISIBLE);
			f.addView(interestSpinner);
			interestText.setLayoutParams(interestLp);
			interestText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
			f.addView(interestText);

			TextView mealDays = new TextView(getActivity());
			mealDays.setTextColor(Color.rgb(187,187,187));
			mealDays.setGravity(Gravity.CENTER_VERTICAL);
			mealDays.setTextSize(activity.getScaleRate()*16/activity.textScale);
			mealDays.setLines(2);
			mealDays.setText(RootActivityImpl.appConfig.getDislikeLabel());
			mealDays.setEllipsize(TextUtils.TruncateAt.END);
			FrameLayout.LayoutParams mealLp = new FrameLayout.LayoutParams((int)(activity.getDisplayWidth()*0.2303), (int)(activity.getDisplayWidth()*0.1375));
			mealLp.gravity = Gravity.LEFT;
			mealLp.leftMargin = (int)(activity.getDisplayWidth()*0.046);
			mealLp.topMargin = (int)(activity.getDisplayWidth()*0.753);
			if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
				mealLp.topMargin = (int)(activity.getDisplayWidth()*0.753);
			}else if(activity.getDisplayWidth()>=1080){
				mealLp.topMargin = (int)(activity.getDisplayWidth()*0.733);
			}
			mealDays.setLayoutParams(mealLp);
			f.addView(mealDays);

			dislikeSpinner = CommonMethod.buildDropdownView(getActivity(),(RootActivityImpl.appConfig.getDislikeList() != null ? RootActivityImpl.appConfig.getDislikeList() : new ArrayList<String>()));
			dislikeSpinner.set_title(titleText);
			final AdapterView.OnItemSelectedListener listenerF = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!dislikePending) {
						return;
					}
					dislikePending = false;
					String listens = RootActivityImpl.appConfig.getDislikeList().get(position);
					dislikeText.setText(listens);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			dislikeSpinner.setOnItemSelectedListener(listenerF);
			dislikeSpinner.setOnItemSelectedEvenIfUnchangedListener(listenerF);

			dislikeText = new TextView(getActivity());
			dislikeText.setTextColor(Color.rgb(61, 49, 28));
			dislikeText.setHint(attr_str);
			dislikeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16/activity.textScale);
			dislikeText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			dislikeText.setPadding(20, 0, 0, 5);
			String debugE = RootActivityImpl.memberInfo.getDislike();
			if(!debugE.isEmpty() && !debugE.equals("") ) dislikeText.setText(debugE);

			dislikeText.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	dislikePending = true;	// ダイアログ表示
		        	dislikeSpinner.performClick();
		        }
			});

			// dislike
			FrameLayout.LayoutParams dislikeLp = new FrameLayout.LayoutParams((int)(activity.getDisplayWidth()*0.547), (int)(activity.getDisplayWidth()*0.1375));
			dislikeLp.gravity = Gravity.RIGHT;
			dislikeLp.rightMargin = (int)(activity.getDisplayWidth()*0.046);
			dislikeLp.topMargin = (int)(activity.getDisplayWidth()*0.753);
			if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
				dislikeLp.topMargin = (int)(activity.getDisplayWidth()*0.753);
			}else if(activity.getDisplayWidth()>=1080){
				dislikeLp.topMargin = (int)(activity.getDisplayWidth()*0.733);
			}
			dislikeSpinner.setVisibility(View.INVISIBLE);
			f.addView(dislikeSpinner);
			dislikeText.setLayoutParams(dislikeLp);
			interestText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
			f.addView(dislikeText);

			// Running top for the start button: 0.895 x width plus 35 x scale2. For a 1080-wide
			// display with scale2 1.5 that is 966 + 52 = 1018.
			int currentPoint = (int)(activity.getDisplayWidth()*0.895);
			// Buttonの位置を決めるため下余白を足して決定
			int margin_b = (int)(35*scale2);
			currentPoint = currentPoint + margin_b;

			// お気に入り一覧
			if(RootActivityImpl.appConfig.isFavoriteEnabled()){
				// The list builds its own rows and reports ticks to onFavoriteChanged through this
				// fragment. Its layout height is contentHeight plus 70, 50 or 100 pixels depending
				// on screen width, for example 450 for a 400-tall list at 1080.
				FavoriteListView favoriteListView = new FavoriteListView(getActivity());
				favoriteListView.buildList(activity, true);
				favoriteListView.setOnFavoriteChangeFrameCallbackListener(this);

				FrameLayout.LayoutParams lp3 = null;
				if (screenWidth >= 1440 && screenWidth <= 1600){
					lp3 = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(),favoriteListView.contentHeight+70);
				}else if (screenWidth == 1080){
					lp3 = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(),favoriteListView.contentHeight+50);
				}else{
					lp3 = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(),favoriteListView.contentHeight+100);
				}
				// The list top is 0.895 x width, the same base currentPoint started from.
				lp3.topMargin = (int)(activity.getDisplayWidth()*0.895);
				favoriteListView.setLayoutParams(lp3);
				f.addView(favoriteListView);
				//　次ボタン位置調整
				currentPoint +=favoriteListView.contentHeight + margin_b;
				// Registered favourites seed selectedIds, so hasSelectedIds passes when the member
				// already has any. In the example above currentPoint has become 1018 + 400 + 52 =
				// 1470.
				if(RootActivityImpl.favoriteData.getFavoriteIds() != null && RootActivityImpl.favoriteData.getFavoriteIds().size() != 0)
					selectedIds.addAll(RootActivityImpl.favoriteData.getFavoriteIds());
			}

			ImageButton imgButton2 = new ImageButton(getActivity());
			imgButton2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap picBtr2 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getCommonImagePath() + "install/btn_start.png").getAbsolutePath());
			Bitmap picBtr2_sc = (scale != 1.0f) ? CommonMethod.scaleBitmap(picBtr2, picBtr2.getWidth()*scale, picBtr2.getHeight()*scale) : picBtr2;
			imgButton2.setImageBitmap(picBtr2_sc);

			if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16){
				imgButton2.setBackgroundDrawable(null);
			}else{
				imgButton2.setBackground(null);
			}
			FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp5.gravity = Gravity.TOP | Gravity.LEFT;
			lp5.leftMargin = 0;
			// The button sits at currentPoint, below the favourites list when one was added.
			lp5.topMargin = currentPoint;

			if(screenWidth >= 1440 && screenWidth <= 1600){
				lp5.topMargin = currentPoint;
			}else if(screenWidth == 1080){
				lp5.topMargin = currentPoint;
			}else if(screenWidth == 720 || screenWidth == 768 || screenWidth == 800){
				lp5.topMargin = currentPoint;
			}
			// 20 x scale2 of space is kept under the button.
			lp5.bottomMargin = (int)(20*scale2);

			imgButton2.setLayoutParams(lp5);
			f.addView(imgButton2);

			imgButton2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new RequestLoader(activity);
						if(requiresAttributes){
							if(!hasRequiredFields()){
								onAppEvent(fragmentTag,"ATTR_ALERT",null);
								return;
							}else if(favoriteRequired && !hasSelectedIds()){
								onAppEvent(fragmentTag,"ATTR_ALERT",null);
								return;
							}
						}
						if(submitted) return;
						submitted = true;
						Bundle state = new Bundle();
						if(RootActivityImpl.memberInfo.getMemberNo() != null && !RootActivityImpl.memberInfo.getMemberNo().equals(""))
							state.putBoolean("ATTR_REGIST",true);
						else
							state.putBoolean("ATTR_REGIST",false);

						onAppEvent(fragmentTag, "member_regist", state);
					}
			});
		} catch (Exception e) {
			return;
		}
    }

    /**
     * Builds the attribute form for card members. Card number fields come first: four when
     * useMultipleCards is set, one otherwise, and each saves its text to preferences on every
     * edit. The attribute rows reuse the compact positions shifted down by cardHeight. The
     * favourites area is either a table of stored favourites or a FavoriteListView, chosen by
     * isFavoriteTableEnabled, and currentPoint collects the heights above the start button.
     */
    public void buildExtendedLayout(){
    	try{
    		activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();
			ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
			FrameLayout frame = (FrameLayout)scrollView.findViewById(R.id.member_frame);
			frame.setBackgroundColor(Color.rgb(241,240,235));

			Bitmap titleBm = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_attribute_title.png").getAbsolutePath());
			// scale is derived from the title width, while the title itself is resized by
			// getScaleRate; the later images use scale.
			float scale = activity.getDisplayWidth()/titleBm.getWidth();
			if(activity.getScaleRate() != 1.0f) titleBm = CommonMethod.scaleBitmap(titleBm, titleBm.getWidth()*activity.getScaleRate(), titleBm.getHeight()*activity.getScaleRate());
			float scale2 = CommonMethod.getScaleRatio(getActivity())*scale;

			ImageView titleView = new ImageView(getActivity());
			titleView.setImageBitmap(titleBm);
			FrameLayout.LayoutParams lp =
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.TOP;
			titleView.setLayoutParams(lp);

			frame.addView(titleView);

			int topMargin;
			Bitmap userCardBm;
			// ユーザ情報(カードID)
			if(activity.useMultipleCards) {
				cardWidth = (int)(activity.getDisplayWidth()*0.397);
				// Vertical step between the card fields, 13.5% of the width: 145 on a 1080-wide
				// display.
				cardRowSpacing = (int)(activity.getDisplayWidth()*0.135);

				// Top of the card image: title height plus 30 x getScaleRate. This same value is
				// later advanced past the card to place the attribute background.
				topMargin =  (int)(titleBm.getHeight() + activity.getScaleRate()*30);

				userCardBm = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_user_card-4.png").getAbsolutePath());
				if(scale != 1.0f) userCardBm = CommonMethod.scaleBitmap(userCardBm, userCardBm.getWidth()*scale, userCardBm.getHeight()*scale);
				int cellHeight = userCardBm.getHeight();
				// Card image height, kept in the field so every attribute row below is shifted
				// down by it.
				cardHeight = userCardBm.getHeight();
				ImageView dView = new ImageView(getActivity());
				dView.setImageBitmap(userCardBm);
				FrameLayout.LayoutParams fll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				fll.topMargin =  topMargin;
				// 50 extra pixels for widths 1440 to 1600 and 30 for exactly 1080.
				if(screenWidth >= 1440 && screenWidth <= 1600){
					fll.topMargin =  topMargin +50;
				}else if(screenWidth == 1080){
					fll.topMargin =  topMargin +30;
				}
				dView.setLayoutParams(fll);
				frame.addView(dView);

				String cardd = resources.getString(R.string.member_cardnumber_hint);
				cardNumberField2 = new EditText(getActivity());
				if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16){
					cardNumberField2.setBackgroundDrawable(null);
				}else{
					cardNumberField2.setBackground(null);
				}
				// Brought to the front so the field draws over the card image it overlaps.
				cardNumberField2.bringToFront();
				cardNumberField2.setInputType(InputType.TYPE_CLASS_NUMBER);
				cardNumberField2.setTextSize((int)(activity.getScaleRate()*16));
				cardNumberField2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cardNumberField2.setHint(cardd);
				cardNumberField2.setEllipsize(TextUtils.TruncateAt.END);
				cardNumberField2.setSingleLine();
				cardNumberField2.setHintTextColor(Color.rgb(150,150,150));
				cardNumberField2.setEnabled(true);
				cardNumberField2.setMaxLines(1);
				// Digits-only keyboard and at most 15 characters per field.
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(15);
				cardNumberField2.setFilters(FilterArray);
				cardNumberField2.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

				// memberInfo's first card number is shown at 32 x getScaleRate. A non-empty stored
				// value then replaces it, so digits typed earlier in the session survive a
				// rebuild.
				if(RootActivityImpl.memberInfo.getCardNumber1() != null && RootActivityImpl.memberInfo.getCardNumber1().length() > 0){
					cardNumberField2.setText(RootActivityImpl.memberInfo.getCardNumber1());
					int tempSize2 = (int)(activity.getScaleRate()*32);
					cardNumberField2.setTextSize(tempSize2);
				}

				String cardString2 = AppPreferences.getInstance(activity.getApplicationContext()).getCardNumber1(activity.appId);
				if(!cardString2.equals("")){
					int tempSize2 = (int)(activity.getScaleRate()*32);
					cardNumberField2.setTextSize(tempSize2);
					cardNumberField2.setText(cardString2);
				}

				// Every edit, clearing included, is written through setCardNumber1 for this appId.
				// The text grows to 32 x getScaleRate when there is text and drops back to 16 when
				// the field is empty.
				cardNumberField2.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						String st = ((SpannableStringBuilder) cardNumberField2.getText()).toString();
						// 入力内容を保存する
						AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber1(activity.appId, st);

						FrameLayout.LayoutParams cardP;
						if(st != null && !st.equals("")){
							cardNumberField2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							int tempSize = (int)(activity.getScaleRate()*32);
							cardNumberField2.setTextSize(tempSize);
							cardP = new FrameLayout.LayoutParams((int)(538*scale2), FrameLayout.LayoutParams.WRAP_CONTENT);
						}else{
							cardNumberField2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							int tempSize = (int)(activity.getScaleRate()*16);
							cardNumberField2.setTextSize(tempSize);
							cardP = new FrameLayout.LayoutParams((int)(538*scale2), (int)(cellHeight*0.0857));
						}
						cardP.gravity = Gravity.TOP;
						cardP.leftMargin = (int)(52.0*scale2);
						cardP.topMargin = (int)(cellHeight*0.5);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
												  int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
											  int count) {
					}
				});

				FrameLayout.LayoutParams cardlp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
				cardlp.gravity = Gravity.RIGHT;
				cardlp.topMargin = (int)(activity.getDisplayWidth()*0.369);
				// Field top at 0.369 of the width, 398 on a 1080-wide display; the next three
				// fields step down by cardRowSpacing.
				cardNumberField2.setLayoutParams(cardlp);
				cardNumberField2.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);

				frame.addView(cardNumberField2);

				String cardd2 = resources.getString(R.string.member_cardnumber_hint);
				cardNumberField3 = new EditText(getActivity());
				if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16){
					cardNumberField3.setBackgroundDrawable(null);
				}else{
					cardNumberField3.setBackground(null);
				}
				cardNumberField3.bringToFront();
				cardNumberField3.setInputType(InputType.TYPE_CLASS_NUMBER);
				cardNumberField3.setTextSize((int)(activity.getScaleRate()*16));
				cardNumberField3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cardNumberField3.setHint(cardd2);
				cardNumberField3.setEllipsize(TextUtils.TruncateAt.END);
				cardNumberField3.setSingleLine();
				cardNumberField3.setHintTextColor(Color.rgb(150,150,150));
				cardNumberField3.setEnabled(true);
				cardNumberField3.setMaxLines(1);
				InputFilter[] FilterArray2 = new InputFilter[1];
				FilterArray2[0] = new InputFilter.LengthFilter(15);
				cardNumberField3.setFilters(FilterArray2);
				cardNumberField3.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

				if(RootActivityImpl.memberInfo.getCardNumber2() != null && RootActivityImpl.memberInfo.getCardNumber2().length() > 0){
					cardNumberField3.setText(RootActivityImpl.memberInfo.getCardNumber2());
					int tempSize5 = (int)(activity.getScaleRate()*32);
					cardNumberField3.setTextSize(tempSize5);
				}

				String cardString3 = AppPreferences.getInstance(activity.getApplicationContext()).getCardNumber2(activity.appId);
				if(!cardString3.equals("")){
					int tempSize3 = (int)(activity.getScaleRate()*32);
					cardNumberField3.setTextSize(tempSize3);
					cardNumberField3.setText(cardString3);
				}

				cardNumberField3.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						String st = ((SpannableStringBuilder) cardNumberField3.getText()).toString();
						// 入力内容を保存する
						AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber2(activity.appId, st);

						FrameLayout.LayoutParams cardP;
						if(st != null && !st.equals("")){
							cardNumberField3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							int tempSize = (int)(activity.getScaleRate()*32);
							cardNumberField3.setTextSize(tempSize);
							cardP = new FrameLayout.LayoutParams((int)(538*scale2), FrameLayout.LayoutParams.WRAP_CONTENT);
						}else{
							cardNumberField3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							// This field and the next two drop to size 14 when cleared, while the
							// first field drops to 16.
							int tempSize = (int)(activity.getScaleRate()*14);
							cardNumberField3.setTextSize(tempSize);
							cardP = new FrameLayout.LayoutParams((int)(538*scale2), (int)(cellHeight*0.0857));
						}
						cardP.gravity = Gravity.TOP;
						cardP.leftMargin = (int)(52.0*scale2);
						cardP.topMargin = (int)(cellHeight*0.5);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
												  int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
											  int count) {
					}
				});

				FrameLayout.LayoutParams cardlp2 = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
				cardlp2.gravity = Gravity.RIGHT;
				// One step below the first field, for example 398 + 145 = 543 at 1080.
				cardlp2.topMargin = (int)(activity.getDisplayWidth()*0.369)+ cardRowSpacing;
				cardNumberField3.setLayoutParams(cardlp2);
				cardNumberField3.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);

				frame.addView(cardNumberField3);

				String cardd3 = resources.getString(R.string.member_cardnumber_hint);
				cardNumberField4 = new EditText(getActivity());
				if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16){
					cardNumberField4.setBackgroundDrawable(null);
				}else{
					cardNumberField4.setBackground(null);
				}
				cardNumberField4.bringToFront();
				cardNumberField4.setInputType(InputType.TYPE_CLASS_NUMBER);
				cardNumberField4.setTextSize((int)(activity.getScaleRate()*16));
				cardNumberField4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cardNumberField4.setHint(cardd3);
				cardNumberField4.setEllipsize(TextUtils.TruncateAt.END);
				cardNumberField4.setSingleLine();
				cardNumberField4.setHintTextColor(Color.rgb(150,150,150));
				cardNumberField4.setEnabled(true);
				cardNumberField4.setMaxLines(1);
				InputFilter[] FilterArray3 = new InputFilter[1];
				FilterArray3[0] = new InputFilter.LengthFilter(15);
				cardNumberField4.setFilters(FilterArray3);
				cardNumberField4.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

				if(RootActivityImpl.memberInfo.getCardNumber3() != null && RootActivityImpl.memberInfo.getCardNumber3().length() > 0){
					cardNumberField4.setText(RootActivityImpl.memberInfo.getCardNumber3());
					int tempSize5 = (int)(activity.getScaleRate()*32);
					cardNumberField4.setTextSize(tempSize5);
				}

				String cardString4 = AppPreferences.getInstance(activity.getApplicationContext()).getCardNumber3(activity.appId);
				if(!cardString4.equals("")){
					int tempSize4 = (int)(activity.getScaleRate()*32);
					cardNumberField4.setTextSize(tempSize4);
					cardNumberField4.setText(cardString4);
				}

				cardNumberField4.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						String st = ((SpannableStringBuilder) cardNumberField4.getText()).toString();
						// 入力内容を保存する
						AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber3(activity.appId, st);

						FrameLayout.LayoutParams cardP;
						if(st != null && !st.equals("")){
							cardNumberField4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							int tempSize = (int)(activity.getScaleRate()*32);
							cardNumberField4.setTextSize(tempSize);
							cardP = new FrameLayout.LayoutParams((int)(538*scale2), FrameLayout.LayoutParams.WRAP_CONTENT);
						}else{
							cardNumberField4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							int tempSize = (int)(activity.getScaleRate()*14);
							cardNumberField4.setTextSize(tempSize);
							cardP = new FrameLayout.LayoutParams((int)(538*scale2), (int)(cellHeight*0.0857));
						}
						cardP.gravity = Gravity.TOP;
						cardP.leftMargin = (int)(52.0*scale2);
						cardP.topMargin = (int)(cellHeight*0.5);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
												  int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
											  int count) {
					}
				});

				FrameLayout.LayoutParams cardlp3 = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
				cardlp3.gravity = Gravity.RIGHT;
				// Two steps below the first field: 398 + 290 = 688 at 1080.
				cardlp3.topMargin = (int)(activity.getDisplayWidth()*0.369)+ cardRowSpacing*2;
				cardNumberField4.setLayoutParams(cardlp3);
				cardNumberField4.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);

				frame.addView(cardNumberField4);

				String cardd5 = resources.getString(R.string.member_cardnumber_hint);
				cardNumberField5 = new EditText(getActivity());
				if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16){
					cardNumberField5.setBackgroundDrawable(null);
				}else{
					cardNumberField5.setBackground(null);
				}
				cardNumberField5.bringToFront();
				cardNumberField5.setInputType(InputType.TYPE_CLASS_NUMBER);
				cardNumberField5.setTextSize((int)(activity.getScaleRate()*16));
				cardNumberField5.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cardNumberField5.setHint(cardd5);
				cardNumberField5.setEllipsize(TextUtils.TruncateAt.END);
				cardNumberField5.setSingleLine();
				cardNumberField5.setHintTextColor(Color.rgb(150,150,150));
				cardNumberField5.setEnabled(true);
				cardNumberField5.setMaxLines(1);
				InputFilter[] FilterArray5 = new InputFilter[1];
				FilterArray5[0] = new InputFilter.LengthFilter(15);
				cardNumberField5.setFilters(FilterArray5);
				cardNumberField5.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

				if(RootActivityImpl.memberInfo.getCardNumber4() != null && RootActivityImpl.memberInfo.getCardNumber4().length() > 0){
					cardNumberField5.setText(RootActivityImpl.memberInfo.getCardNumber4());
					int tempSize5 = (int)(activity.getScaleRate()*32);
					cardNumberField5.setTextSize(tempSize5);
				}

				String cardString5 = AppPreferences.getInstance(activity.getApplicationContext()).getCardNumber4(activity.appId);
				if(!cardString5.equals("")){
					int tempSize5 = (int)(activity.getScaleRate()*32);
					cardNumberField5.setTextSize(tempSize5);
					cardNumberField5.setText(cardString5);
				}

				cardNumberField5.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						String st = ((SpannableStringBuilder) cardNumberField5.getText()).toString();
						// 入力内容を保存する
						AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber4(activity.appId, st);

						FrameLayout.LayoutParams cardP;
						if(st != null && !st.equals("")){
							cardNumberField5.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							int tempSize = (int)(activity.getScaleRate()*32);
							cardNumberField5.setTextSize(tempSize);
							cardP = new FrameLayout.LayoutParams((int)(538*scale2), FrameLayout.LayoutParams.WRAP_CONTENT);
						}else{
							cardNumberField5.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							int tempSize = (int)(activity.getScaleRate()*14);
							cardNumberField5.setTextSize(tempSize);
							cardP = new FrameLayout.LayoutParams((int)(538*scale2), (int)(cellHeight*0.0857));
						}
						cardP.gravity = Gravity.TOP;
						cardP.leftMargin = (int)(52.0*scale2);
						cardP.topMargin = (int)(cellHeight*0.5);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
												  int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
											  int count) {
					}
				});

				FrameLayout.LayoutParams cardlp5 = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
				cardlp5.gravity = Gravity.RIGHT;
				// Base 0.365 of the width plus three steps: 394 + 435 = 829 at 1080.
				cardlp5.topMargin = (int)(activity.getDisplayWidth()*0.365)+ cardRowSpacing*3;
				cardNumberField5.setLayoutParams(cardlp5);
				cardNumberField5.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);

				frame.addView(cardNumberField5);
			}else {
				// Single card: same top as the multi-card image, but using install_user_card.png.
				topMargin =  (int)(titleBm.getHeight() + activity.getScaleRate()*30);
				//カードIDを使う場合
				userCardBm = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_user_card.png").getAbsolutePath());
				if (scale != 1.0f)
					userCardBm = CommonMethod.scaleBitmap(userCardBm, userCardBm.getWidth() * scale, userCardBm.getHeight() * scale);
				int cellHeight = userCardBm.getHeight();
				cardHeight = userCardBm.getHeight();
				ImageView dView = new ImageView(getActivity());
				dView.setImageBitmap(userCardBm);
				FrameLayout.LayoutParams fll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				fll.topMargin =  topMargin;
				if(screenWidth >= 1440 && screenWidth <= 1600){
					fll.topMargin =  topMargin +50;
				}else if(screenWidth == 1080){
					fll.topMargin =  topMargin +30;
				}
				dView.setLayoutParams(fll);
				frame.addView(dView);

				String cardd = resources.getString(R.string.member_cardnumber_hint);
				cardNumberField = new EditText(getActivity());
				if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16) {
					cardNumberField.setBackgroundDrawable(null);
				} else {
					cardNumberField.setBackground(null);
				}
				cardNumberField.bringToFront();
				cardNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
				cardNumberField.setTextSize((int) (activity.getScaleRate() * 16 / activity.textScale));
				cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cardNumberField.setHint(cardd);
				cardNumberField.setEllipsize(TextUtils.TruncateAt.END);
				cardNumberField.setSingleLine();
				cardNumberField.setHintTextColor(Color.rgb(150, 150, 150));
				cardNumberField.setEnabled(true);
				cardNumberField.setMaxLines(1);
				InputFilter[] FilterArray = new InputFilter[1];
				// Single card numbers are limited to 10 digits.
				FilterArray[0] = new InputFilter.LengthFilter(10);
				cardNumberField.setFilters(FilterArray);
				cardNumberField.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

				if (RootActivityImpl.memberInfo.getCardNumber() != null && RootActivityImpl.memberInfo.getCardNumber().length() > 0) {
					cardNumberField.setText(RootActivityImpl.memberInfo.getCardNumber());
					int tempSize = (int) (activity.getScaleRate() * 32);
					cardNumberField.setTextSize(tempSize);
				}

				// Restored from the setCardNumber1 slot, the same slot the first multi-card field
				// uses.
				String cardString = AppPreferences.getInstance(activity.getApplicationContext()).getCardNumber1(activity.appId);
				if (!cardString.equals("")) {
					int tempSize = (int) (activity.getScaleRate() * 32);
					cardNumberField.setTextSize(tempSize);
					cardNumberField.setText(cardString);
				}
				cardNumberField.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						String st = ((SpannableStringBuilder) cardNumberField.getText()).toString();
						// 入力内容を保存する
						AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber1(activity.appId, st);

						FrameLayout.LayoutParams cardP;
						if (st != null && !st.equals("")) {
							cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							// Sizes in this watcher are divided by textScale, unlike the
							// multi-card fields.
							int tempSize = (int) (activity.getScaleRate() * 32 / activity.textScale);
							cardNumberField.setTextSize(tempSize);
							cardP = new FrameLayout.LayoutParams((int) (538 * scale2), FrameLayout.LayoutParams.WRAP_CONTENT);
						} else {
							cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							int tempSize = (int) (activity.getScaleRate() * 14 / activity.textScale);
							cardNumberField.setTextSize(tempSize);
							cardP = new FrameLayout.LayoutParams((int) (538 * scale2), (int) (cellHeight * 0.0857));
						}
						cardP.gravity = Gravity.TOP;
						cardP.leftMargin = (int) (52.0 * scale2);
						cardP.topMargin = (int) (cellHeight * 0.5);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
												  int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
											  int count) {
					}
				});

				FrameLayout.LayoutParams cardlp = new FrameLayout.LayoutParams((int) activity.getDisplayWidth(), (int) (activity.getDisplayWidth() * 0.1375));
				cardlp.gravity = Gravity.RIGHT;
				cardlp.topMargin = (int) (activity.getDisplayWidth() * 0.37);
				// Displays 720 to 800 wide place the field at 0.359 of the width.
				if (activity.getDisplayWidth() >= 720 && activity.getDisplayWidth() <= 800) cardlp.topMargin = (int) (activity.getDisplayWidth() * 0.359);
				cardNumberField.setLayoutParams(cardlp);
				cardNumberField.setPadding(0, 0, (int) (activity.getDisplayWidth() * 0.046), 0);

				frame.addView(cardNumberField);


			}
			//ユーザ属性部分から下部
			String titleText = resources.getString(R.string.dialog_attribute_title);

			//　カレントのマージンを取得
			if(activity.getDisplayWidth() <= 540) topMargin += (int)(userCardBm.getHeight() + activity.getScaleRate()*30);

			// Moves topMargin past the card image plus a width-dependent gap of 30, 40, 120 or 150
			// times getScaleRate, for widths of 540 or less, 720 to 800, 1080, and 1440 to 1600.
			// For example, a 300-tall card at 1080 with scale rate 1.5 adds 300 + 180 = 480. Other
			// widths leave topMargin at the card's own top.
			if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
				topMargin += (int)(userCardBm.getHeight() + activity.getScaleRate()*40);
			}else if(activity.getDisplayWidth()==1080){
				topMargin += (int)(userCardBm.getHeight() + activity.getScaleRate()*120);
			}else if(activity.getDisplayWidth()>=1440 && activity.getDisplayWidth()<=1600){
				topMargin += (int)(userCardBm.getHeight() + activity.getScaleRate()*150);
			}

			// Card members get the _2 background, loaded after the default one.
			Bitmap bm = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_attribute_list.png").getAbsolutePath());
			if(activity.isCardMember){
				bm = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_attribute_list_2.png").getAbsolutePath());
			}

			if(scale != 1.0f) bm = CommonMethod.scaleBitmap(bm, bm.getWidth()*scale, bm.getHeight()*scale);

			ImageView iv2 = new ImageView(getActivity());
			iv2.setImageBitmap(bm);
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp2.topMargin = topMargin;
			iv2.setLayoutParams(lp2);
			frame.addView(iv2);

			// 性別選択部分
			// ドロップダウンリスト
			String[] gender = resources.getStringArray(R.array.array_gender_attr);
			final ArrayList<String> list = new ArrayList<String>();
			for(String gen : gender){
				list.add(gen);
			}
			genderSpinner = CommonMethod.buildDropdownView(getActivity(),list);
			genderSpinner.set_title(titleText);
			genderSpinner.set_cancelable(true);
			final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!genderPending) {
						return;
					}
					genderPending = false;
					String selectedGender = list.get(position);
					genderText.setText(selectedGender);

					// 保存データ情報
					AppPreferences.getInstance(activity.getApplicationContext()).setGender(activity.appId, selectedGender);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			genderSpinner.setOnItemSelectedListener(listener);
			genderSpinner.setOnItemSelectedEvenIfUnchangedListener(listener);

			String attr_str = resources.getString(R.string.member_attribute_hint);

			genderText = new TextView(getActivity());
			genderText.setTextColor(Color.rgb(61, 49, 28));
			genderText.setHint(attr_str);
			genderText.setTextSize(activity.getScaleRate()*16/activity.textScale);
			genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			genderText.setPadding(20, 0, 0, 0);
			String debugA = RootActivityImpl.memberInfo.getGender();
			if(!debugA.isEmpty() && !debugA.equals("")) genderText.setText(debugA);

			String temp = AppPreferences.getInstance(activity.getApplicationContext()).getGender(activity.appId);
			if(!temp.equals("1")) genderText.setText(temp);

			genderText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					genderPending = true;	// ダイアログ表示
					genderSpinner.performClick();
				}
			});

			FrameLayout.LayoutParams genderLp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
			genderLp.gravity = Gravity.RIGHT;
			// Compact form's gender top plus cardHeight, for example 406 + 300 = 706 at 1080 with
			// a 300-tall card.
			genderLp.topMargin = (int)(activity.getDisplayWidth()*0.357) + cardHeight;
			if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
				genderLp.topMargin = (int)(activity.getDisplayWidth()*0.347) + cardHeight;
			}else if(activity.getDisplayWidth()==1080){
				genderLp.topMargin = (int)(activity.getDisplayWidth()*0.376) + cardHeight;
			}else if(activity.getDisplayWidth()>=1440 && activity.getDisplayWidth()<=1600){
				genderLp.topMargin = (int)(activity.getDisplayWidth()*0.376) + cardHeight;
			}
			genderSpinner.setVisibility(View.INVISIBLE);
			frame.addView(genderSpinner);
			genderText.setLayoutParams(genderLp);
			genderText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
			frame.addView(genderText);

			if(activity.useWorkAttribute && language.equals("ja")){
				// 仕事の項目は日本語のみ表示
				// ドロップダウンリスト
				String[] workStr = resources.getStringArray(R.array.array_work);
				final ArrayList<String> list4 = new ArrayList<String>();
				for(String g : workStr){
					list4.add(g);
				}
				workSpinner = CommonMethod.buildDropdownView(getActivity(),list4);
				workSpinner.set_title(titleText);
				workSpinner.set_cancelable(true);
				final AdapterView.OnItemSelectedListener listener4 = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (!workPending) {
							return;
						}
						workPending = false;
						String work = list4.get(position);
						workText.setText(work);

						// 保存データ情報
						AppPreferences.getInstance(activity.getApplicationContext()).setWork(activity.appId, work);
						Bundle b = new Bundle();
						b.putString("WORK",work);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				};
				workSpinner.setOnItemSelectedListener(listener4);
				workSpinner.setOnItemSelectedEvenIfUnchangedListener(listener4);

				workText = new TextView(getActivity());
				workText.setTextColor(Color.rgb(61, 49, 28));
				workText.setHint(attr_str);
				workText.setTextSize(activity.getScaleRate()*16/activity.textScale);
				workText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				workText.setPadding(20, 0, 0, 0);
				String debugB = RootActivityImpl.memberInfo.getWork();
				if(debugB != null && !debugB.equals("") ) workText.setText(debugB);
				// Unlike the other forms, this work row is both stored in and restored from
				// preferences.
				String temp4 = AppPreferences.getInstance(activity.getApplicationContext()).getWork(activity.appId);
				if(!temp4.equals("1")) workText.setText(temp4);
				workText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						workPending = true;	// ダイアログ表示
						workSpinner.performClick();
					}
				});

				FrameLayout.LayoutParams workLp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
				workLp.gravity = Gravity.RIGHT;
				workLp.topMargin = (int)(activity.getDisplayWidth()*0.4915) + cardHeight;
				if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
					workLp.topMargin = (int)(activity.getDisplayWidth()*0.4815) + cardHeight;
				}else if(activity.getDisplayWidth()==1080){
					workLp.topMargin = (int)(activity.getDisplayWidth()*0.5165) + cardHeight;
				}else if(activity.getDisplayWidth()>=1440 && activity.getDisplayWidth()<=1600){
					workLp.topMargin = (int)(activity.getDisplayWidth()*0.5065) + cardHeight;
				}
				workSpinner.setVisibility(View.INVISIBLE);
				frame.addView(workSpinner);
				workText.setLayoutParams(workLp);
				workText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
				frame.addView(workText);
			}else{
				// 年代選択部分
				// ドロップダウンリスト
				String[] ages = resources.getStringArray(R.array.array_age_attr);
				final ArrayList<String> list2 = new ArrayList<String>();
				for(String age : ages){
					list2.add(age);
				}
				ageSpinner = CommonMethod.buildDropdownView(getActivity(),list2);
				ageSpinner.set_title(titleText);
				ageSpinner.set_cancelable(true);
				final AdapterView.OnItemSelectedListener listener2 = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (!agePending) {
							return;
						}
						agePending = false;
						String age = list2.get(position);
						ageText.setText(age);

						// 保存データ情報
						AppPreferences.getInstance(activity.getApplicationContext()).setAge(activity.appId, age);

					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				};
				ageSpinner.setOnItemSelectedListener(listener2);
				ageSpinner.setOnItemSelectedEvenIfUnchangedListener(listener2);

				ageText = new TextView(getActivity());
				ageText.setTextColor(Color.rgb(61, 49, 28));
				ageText.setHint(attr_str);
				ageText.setTextSize((int)(activity.getScaleRate()*16 / activity.textScale));
				ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				ageText.setPadding(20, 0, 0, 0);
				String debugC = RootActivityImpl.memberInfo.getAge();
				if(!debugC.isEmpty() && !debugC.equals("") ) ageText.setText(debugC);
				String temp2 = AppPreferences.getInstance(activity.getApplicationContext()).getAge(activity.appId);
				if(!temp2.equals("1")) ageText.setText(temp2);

				ageText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						agePending = true;	// ダイアログ表示
						ageSpinner.performClick();
					}
				});

				FrameLayout.LayoutParams ageLp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
				ageLp.gravity = Gravity.RIGHT;
				ageLp.topMargin = (int)(activity.getDisplayWidth()*0.4915) + cardHeight;
				if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
					ageLp.topMargin = (int)(activity.getDisplayWidth()*0.4815) + cardHeight;
				}else if(activity.getDisplayWidth()==1080){
					ageLp.topMargin = (int)(activity.getDisplayWidth()*0.5165) + cardHeight;
				}else if(activity.getDisplayWidth()>=1440 && activity.getDisplayWidth()<=1600){
					ageLp.topMargin = (int)(activity.getDisplayWidth()*0.5065) + cardHeight;
				}
				ageSpinner.setVisibility(View.INVISIBLE);
				frame.addView(ageSpinner);
				ageText.setLayoutParams(ageLp);
				ageText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
				frame.addView(ageText);
			}
			TextView maxDays = new TextView(getActivity());
			maxDays.setTextColor(Color.rgb(187,187,187));
			maxDays.setGravity(Gravity.CENTER_VERTICAL);
			maxDays.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16/activity.textScale);
			maxDays.setLines(2);
			maxDays.setText(RootActivityImpl.appConfig.getInterestLabel());
			FrameLayout.LayoutParams maxLp = new FrameLayout.LayoutParams((int)(activity.getDisplayWidth()*0.2303), (int)(activity.getDisplayWidth()*0.1375));
			maxLp.gravity = Gravity.LEFT;
			maxLp.leftMargin = (int)(activity.getDisplayWidth()*0.046);
			maxLp.topMargin = (int)(activity.getDisplayWidth()*0.625)+ cardHeight;
			if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
				maxLp.topMargin = (int)(activity.getDisplayWidth()*0.610) + cardHeight;
			}else if(activity.getDisplayWidth()==1080){
				maxLp.topMargin = (int)(activity.getDisplayWidth()*0.645) + cardHeight;
			}else if(activity.getDisplayWidth()>=1440 && activity.getDisplayWidth()<=1600){
				maxLp.topMargin = (int)(activity.getDisplayWidth()*0.635) + cardHeight;
			}
			maxDays.setLayoutParams(maxLp);
			frame.addView(maxDays);

			// 好きな配列を設定する
			interestSpinner = CommonMethod.buildDropdownView(getActivity(),(RootActivityImpl.appConfig.getInterestList() != null ? RootActivityImpl.appConfig.getInterestList() : new ArrayList<String>()));
			interestSpinner.set_title(titleText);
			interestSpinner.set_cancelable(true);
			final AdapterView.OnItemSelectedListener listenerI = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!interestPending) {
						return;
					}
					interestPending = false;
					String temp =  RootActivityImpl.appConfig.getInterestList().get(position);
					interestText.setText(temp);
					AppPreferences.getInstance(activity.getApplicationContext()).setInterest(activity.appId, temp);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			interestSpinner.setOnItemSelectedListener(listenerI);
			interestSpinner.setOnItemSelectedEvenIfUnchangedListener(listenerI);

			interestText = new TextView(getActivity());
			interestText.setTextColor(Color.rgb(61, 49, 28));
			interestText.setHint(attr_str);
			interestText.setTextSize(activity.getScaleRate()*16/activity.textScale);
			interestText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			interestText.setPadding(20, 0, 0, 0);
			String debugD = RootActivityImpl.memberInfo.getInterest();
			if(!debugD.isEmpty() && !debugD.equals("") ) interestText.setText(debugD);
			String temp4 = AppPreferences.getInstance(activity.getApplicationContext()).getInterest(activity.appId);
			if(!temp4.equals("1")) interestText.setText(temp4);

			interestText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					interestPending = true;	// ダイアログ表示
					interestSpinner.performClick();
				}
			});

			// 好きなもの設定
			FrameLayout.LayoutParams interestLp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
			interestLp.gravity = Gravity.RIGHT;
			interestLp.topMargin = (int)(activity.getDisplayWidth()*0.625)+ cardHeight;
			if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
				interestLp.topMargin = (int)(activity.getDisplayWidth()*0.610) + cardHeight;
			}else if(activity.getDisplayWidth()==1080){
				interestLp.topMargin = (int)(activity.getDisplayWidth()*0.645) + cardHeight;
			}else if(activity.getDisplayWidth()>=1440 && activity.getDisplayWidth()<=1600){
				interestLp.topMargin = (int)(activity.getDisplayWidth()*0.635) + cardHeight;
			}
			interestSpinner.setVisibility(View.INVISIBLE);
			frame.addView(interestSpinner);
			interestText.setLayoutParams(interestLp);
			interestText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
			frame.addView(interestText);

			TextView mealDays = new TextView(getActivity());
			mealDays.setTextColor(Color.rgb(187,187,187));
			mealDays.setGravity(Gravity.CENTER_VERTICAL);
			mealDays.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16/activity.textScale);
			mealDays.setLines(2);
			mealDays.setText(RootActivityImpl.appConfig.getDislikeLabel());
			mealDays.setEllipsize(TextUtils.TruncateAt.END);
			FrameLayout.LayoutParams mealLp = new FrameLayout.LayoutParams((int)(activity.getDisplayWidth()*0.2303), (int)(activity.getDisplayWidth()*0.1375));
			mealLp.gravity = Gravity.LEFT;
			mealLp.leftMargin = (int)(activity.getDisplayWidth()*0.046);
			mealLp.topMargin = (int)(activity.getDisplayWidth()*0.7685)+ cardHeight;
			if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
				mealLp.topMargin = (int)(activity.getDisplayWidth()*0.7485)+ cardHeight;
			}else if(activity.getDisplayWidth()==1080){
				mealLp.topMargin = (int)(activity.getDisplayWidth()*0.7835)+ cardHeight;
			}else if(activity.getDisplayWidth()>=1440 && activity.getDisplayWidth()<=1600){
				mealLp.topMargin = (int)(activity.getDisplayWidth()*0.7735)+ cardHeight;
			}
			mealDays.setLayoutParams(mealLp);
			frame.addView(mealDays);

			// dislike ///////////////////////////////////////////////
			dislikeSpinner = CommonMethod.buildDropdownView(getActivity(),(RootActivityImpl.appConfig.getDislikeList() != null ? RootActivityImpl.appConfig.getDislikeList() : new ArrayList<String>()));
			dislikeSpinner.set_title(titleText);
			final AdapterView.OnItemSelectedListener listenerF = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!dislikePending) {
						return;
					}
					dislikePending = false;
					String temp2 = RootActivityImpl.appConfig.getDislikeList().get(position);
					dislikeText.setText(temp2);
					AppPreferences.getInstance(activity.getApplicationContext()).setDislike(activity.appId, temp2);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			dislikeSpinner.setOnItemSelectedListener(listenerF);
			dislikeSpinner.setOnItemSelectedEvenIfUnchangedListener(listenerF);

			dislikeText = new TextView(getActivity());
			dislikeText.setTextColor(Color.rgb(61, 49, 28));
			dislikeText.setHint(attr_str);
			dislikeText.setTextSize(activity.getScaleRate()*16/activity.textScale);
			dislikeText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			dislikeText.setPadding(20, 0, 0, 5);
			String debugE = RootActivityImpl.memberInfo.getDislike();
			if(!debugE.isEmpty() && !debugE.equals("") ) dislikeText.setText(debugE);
			String temp5 = AppPreferences.getInstance(activity.getApplicationContext()).getDislike(activity.appId);
			if(!temp5.equals("1")) dislikeText.setText(temp5);

			dislikeText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dislikePending = true;	// ダイアログ表示
					dislikeSpinner.performClick();
				}
			});

			// dislike
			FrameLayout.LayoutParams dislikeLp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
			dislikeLp.gravity = Gravity.RIGHT;
			dislikeLp.rightMargin = (int)(activity.getDisplayWidth()*0.046);
			dislikeLp.topMargin = (int)(activity.getDisplayWidth()*0.7685)+ cardHeight;
			if(activity.getDisplayWidth()>=720 && activity.getDisplayWidth()<=800){
				dislikeLp.topMargin = (int)(activity.getDisplayWidth()*0.7485) + cardHeight;
			}else if(activity.getDisplayWidth()==1080){
				dislikeLp.topMargin = (int)(activity.getDisplayWidth()*0.7835) + cardHeight;
			}else if(activity.getDisplayWidth()>=1440 && activity.getDisplayWidth()<=1600){
				dislikeLp.topMargin = (int)(activity.getDisplayWidth()*0.7735) + cardHeight;
			}
			dislikeSpinner.setVisibility(View.INVISIBLE);
			frame.addView(dislikeSpinner);
			dislikeText.setLayoutParams(dislikeLp);
			frame.addView(dislikeText);
			// dislike end ///////////////////////////////////////////////////

			useCardLayout = RootActivityImpl.appConfig.isFavoriteTableEnabled();
			// currentPoint collects the height above the start button in whichever favourites
			// branch runs.
			int currentPoint = 0;

			if(activity.useMultipleCards) {
				if (useCardLayout) {
					// Table branch: start below the attribute background, then add the favourites
					// title, the settings button and one cell for each table row.
					currentPoint = topMargin + bm.getHeight();

					//お気に入り一覧貼り付け
					ImageView iv11 = new ImageView(getActivity());
					Bitmap favTitle = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_attribute_favtitle.png").getAbsolutePath());
					Bitmap favTitle_sc = (scale != 1.0f) ? CommonMethod.scaleBitmap(favTitle, favTitle.getWidth() * scale, favTitle.getHeight() * scale) : favTitle;

					iv11.setImageBitmap(favTitle_sc);

					currentPoint = currentPoint + favTitle_sc.getHeight();

					FrameLayout.LayoutParams lp11 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					lp11.gravity = Gravity.TOP | Gravity.LEFT;
					// Favourites title at 0.95 of the width plus cardHeight, or 1.035 at 1080 and
					// 1.015 from 1440 to 1600.
					lp11.topMargin = (int)(activity.getDisplayWidth() * 0.95) + cardHeight;
					if (activity.getDisplayWidth() == 1080)
						lp11.topMargin = (int) (activity.getDisplayWidth() * 1.035) + cardHeight;
					else if (activity.getDisplayWidth() >= 1440 && activity.getDisplayWidth() <= 1600)
						lp11.topMargin = (int) (activity.getDisplayWidth() * 1.015) + cardHeight;
					int margin_b = (int) (20 * scale2);
					lp11.bottomMargin = margin_b;
					iv11.setLayoutParams(lp11);
					frame.addView(iv11);

					// 設定ボタン画像
					ImageView iv4 = new ImageView(getActivity());
					Bitmap shop_setting = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity).getImagePath() + "multi/multi_setting.png").getAbsolutePath());
					if (scale != 1.0f) shop_setting = CommonMethod.scaleBitmap(shop_setting, shop_setting.getWidth() * scale, shop_setting.getHeight() * scale);

					currentPoint = currentPoint + shop_setting.getHeight();

					// Here rowHeight is the scaled image height without the getScaleRate factor
					// that the other table branches apply.
					rowHeight = shop_setting.getHeight();
					iv4.setImageBitmap(shop_setting);
					FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					lp4.gravity = Gravity.TOP | Gravity.LEFT;
					// Settings button top is width x 1.18 divided by getScaleRate, plus
					// cardHeight; at 540 or less it is 1.13 x width plus cardHeight instead.
					lp4.topMargin = (int) (activity.getDisplayWidth() * 1.18 / activity.getScaleRate()) + cardHeight;
					lp4.bottomMargin = margin_b;
					if (activity.getDisplayWidth() <= 540) lp4.topMargin = (int) (activity.getDisplayWidth() * 1.13) + cardHeight;
					iv4.setLayoutParams(lp4);
					frame.addView(iv4);

					iv4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle b = new Bundle();
							b.putBoolean("memberToShop", true);
							activity.navigateTo(fragmentTag, "move_category", b);
						}
					});

					//　お気に入りの値を取得
					String tempID = AppPreferences.getInstance(activity.getApplicationContext()).getFavoriteShopIds(activity.appId);
					// Same ID parsing as the compact form: an empty string adds nothing, and a bad
					// entry ends the build.
					List<String> param = new ArrayList<String>(Arrays.asList(tempID.split(",")));
					//選択済みを整理
					if (!tempID.equals("")) {
						for (int i = 0; i < param.size(); i++) {
							int id = Integer.parseInt(param.get(i));
							selectedIds.add(id);
						}
					}

					// 選択済みの店舗を一覧に表示
					ArrayList<ShopCategoryData> shops = RootActivityImpl.shopData.getShopCategories();
					TableLayout table = new TableLayout(getActivity());
					int counter = 0;
					// One row for each shop category whose ID is in selectedIds, in category
					// order. Duplicate IDs in selectedIds still give one row, and counter counts
					// the rows for the height sum.
					for (int i = 0; i < shops.size(); i++) {
						if (selectedIds != null && selectedIds.contains(shops.get(i).getShopId())) {
							// buildRow receives the category's position in getShopCategories, not
							// its shop ID.
							TableRow itemRow = new ItemRow(getActivity()).buildRow(i);
							TableLayout.LayoutParams row_params = createRowParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
							table.addView(itemRow, row_params);
							counter++;
						}
					}

					FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					lp3.gravity = Gravity.TOP;
					// The table starts one rowHeight below the settings button's top.
					lp3.topMargin = (int)(activity.getDisplayWidth() * 1.18 / activity.getScaleRate()) + cardHeight + rowHeight;
					if (activity.getDisplayWidth() <= 540) lp3.topMargin = (int) (activity.getDisplayWidth() * 1.13) + cardHeight + rowHeight;
					table.setLayoutParams(lp3);
					frame.addView(table);
					//　セルの高さを取得
					Bitmap bmCell = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getCommonImagePath() + "setting/setting_table_history_cell.png").getAbsolutePath());
					// Only the height of the scaled cell image is used.
					Bitmap cell = (activity.getScaleRate() != 1.0f) ? CommonMethod.scaleBitmap(bmCell, activity.getDisplayWidth(), bmCell.getHeight() * activity.getScaleRate()) : bmCell;

					// For example, three rows of 100-pixel cells add 300.
					currentPoint = currentPoint + cell.getHeight() * counter;

				} else {
					// List branch: starts at the bottom of the attribute background plus one
					// getScaleRate unit.
					currentPoint = topMargin + (int) (bm.getHeight() + activity.getScaleRate());

					if (RootActivityImpl.appConfig.isFavoriteEnabled()) {
						FavoriteListView favoriteListView = new FavoriteListView(getActivity());
						favoriteListView.buildList(activity, true);
						favoriteListView.setOnFavoriteChangeFrameCallbackListener(this);

						FrameLayout.LayoutParams lp3 = null;
						// Height padding and top offset by screen width: 90 and +100 for 1440 to
						// 1600, 70 and +60 for 1080, 40 and 0 for 720, 768 or 800, otherwise 20
						// and -10.
						if (screenWidth >= 1440 && screenWidth <= 1600) {
							lp3 = new FrameLayout.LayoutParams((int) activity.getDisplayWidth(), favoriteListView.contentHeight + 90);
							lp3.topMargin = currentPoint + 100;
						} else if (screenWidth == 1080) {
							lp3 = new FrameLayout.LayoutParams((int) activity.getDisplayWidth(), favoriteListView.contentHeight + 70);
							lp3.topMargin = currentPoint + 60;
						} else if (screenWidth == 720 || screenWidth == 768 || screenWidth == 800) {
							lp3 = new FrameLayout.LayoutParams((int) activity.getDisplayWidth(), favoriteListView.contentHeight + 40);
							lp3.topMargin = currentPoint;
						} else {
							lp3 = new FrameLayout.LayoutParams((int) activity.getDisplayWidth(), favoriteListView.contentHeight + 20);
							lp3.topMargin = currentPoint - 10;
						}
						favoriteListView.setLayoutParams(lp3);
						frame.addView(favoriteListView);
						//　次ボタン位置調整
						currentPoint += favoriteListView.contentHeight + (int) (40 * scale2);
						// currentPoint has just passed the list plus 40 x scale2; registered
						// favourites then seed selectedIds.
						if (RootActivityImpl.favoriteData.getFavoriteIds() != null && RootActivityImpl.favoriteData.getFavoriteIds().size() != 0)
							selectedIds.addAll(RootActivityImpl.favoriteData.getFavoriteIds());
					}
				}
			}else{
				if(useCardLayout){
					ImageView iv11 = new ImageView(getActivity());
					Bitmap favTitle = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_attribute_favtitle.png").getAbsolutePath());
					Bitmap favTitle_sc = (scale != 1.0f) ? CommonMethod.scaleBitmap(favTitle, favTitle.getWidth()*scale, favTitle.getHeight()*scale) : favTitle ;

					iv11.setImageBitmap(favTitle_sc);

					FrameLayout.LayoutParams lp11 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					lp11.gravity = Gravity.TOP | Gravity.LEFT;
					// The single-card table branch uses fixed fractions of the width: title at
					// 1.25, settings button at 1.4, table at 1.54.
					lp11.topMargin = (int)(activity.getDisplayWidth()*1.25);
					int margin_b = (int)(20*scale2);
					lp11.bottomMargin = margin_b;

					iv11.setLayoutParams(lp11);
					frame.addView(iv11);

					// 設定ボタン画像
					ImageView iv4 = new ImageView(getActivity());
					Bitmap shop_setting = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity).getImagePath() + "multi/multi_setting.png").getAbsolutePath());
					if(scale != 1.0f) shop_setting = CommonMethod.scaleBitmap(shop_setting, shop_setting.getWidth()*scale, shop_setting.getHeight()*scale);
					// Here rowHeight includes the getScaleRate factor, as in the compact form.
					rowHeight = (int)(shop_setting.getHeight() * activity.getScaleRate());
					iv4.setImageBitmap(shop_setting);
					FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					lp4.gravity = Gravity.TOP | Gravity.LEFT;
					lp4.topMargin = (int)(activity.getDisplayWidth()*1.4);
					lp4.bottomMargin = margin_b;
					iv4.setLayoutParams(lp4);
					frame.addView(iv4);

					iv4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle b = new Bundle();
							b.putBoolean("memberToShop", true);
							activity.navigateTo(fragmentTag, "move_category", b);
						}
					});

					//　お気に入りの値を取得
					String tempID = AppPreferences.getInstance(activity.getApplicationContext()).getFavoriteShopIds(activity.appId);
					List<String> param = new ArrayList<String>(Arrays.asList(tempID.split(",")));
					//選択済みを整理
					if(!tempID.equals("")){
						for(int i = 0; i < param.size(); i++){
							int id = Integer.parseInt(param.get(i));
							selectedIds.add(id);
						}
					}

					// 選択済みの店舗を一覧に表示
					ArrayList<ShopCategoryData> shops = RootActivityImpl.shopData.getShopCategories();
					TableLayout table = new TableLayout(getActivity());
					int counter = 0;
					for(int i = 0; i < shops.size();i++){
						if(selectedIds != null && selectedIds.contains(shops.get(i).getShopId())){
							TableRow itemRow = new ItemRow(getActivity()).buildRow(i);
						    TableLayout.LayoutParams row_params = createRowParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
						    table.addView(itemRow, row_params);
						    counter++;
						}
					}

					FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					lp3.gravity = Gravity.TOP;
					lp3.topMargin = (int)(activity.getDisplayWidth()*1.54);
					table.setLayoutParams(lp3);
					frame.addView(table);
					//　セルの高さを取得
					Bitmap bmCell = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getCommonImagePath() + "setting/setting_table_history_cell.png").getAbsolutePath());
					Bitmap cell = (activity.getScaleRate() != 1.0f) ? CommonMethod.scaleBitmap(bmCell, activity.getDisplayWidth(), bmCell.getHeight()*activity.getScaleRate()) : bmCell ;

			        int cellHeight = cell.getHeight();

					// Buttonの位置を決めるため一覧の高さを足して決定
					int currentPoint2 = (int)(activity.getDisplayWidth()*1.55 + cellHeight*counter);
					// Start button base is 1.55 x width plus one cell per row, for example 1674 +
					// 3 x 100 = 1974 at 1080.
					currentPoint = currentPoint2;
				}else{
					// Single-card list branch: currentPoint starts at 1.25 x width plus 35 x
					// scale2, and the list's top is 1.27 x width.
					int currentPoint2 = (int)(activity.getDisplayWidth()*1.25);
					int margin_b = (int)(35*scale2);
					currentPoint = currentPoint2 + margin_b;

					// お気に入り一覧
					if(RootActivityImpl.appConfig.isFavoriteEnabled()){
						FavoriteListView favoriteListView = new FavoriteListView(getActivity());
						favoriteListView.buildList(activity, true);
						favoriteListView.setOnFavoriteChangeFrameCallbackListener(this);

						FrameLayout.LayoutParams lp3 = null;
						if (screenWidth >= 1440 && screenWidth <= 1600){
							lp3 = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(),favoriteListView.contentHeight+70);
						}else if (screenWidth == 1080){
							lp3 = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(),favoriteListView.contentHeight+50);
						}else{
							lp3 = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(),favoriteListView.contentHeight+100);
						}
						lp3.topMargin = (int)(activity.getDisplayWidth()*1.27);
						favoriteListView.setLayoutParams(lp3);
						frame.addView(favoriteListView);
						//　次ボタン位置調整
						currentPoint +=favoriteListView.contentHeight + margin_b;
						if(RootActivityImpl.favoriteData.getFavoriteIds() != null && RootActivityImpl.favoriteData.getFavoriteIds().size() != 0)
							selectedIds.addAll(RootActivityImpl.favoriteData.getFavoriteIds());
					}
				}
			}

			ImageButton imgButton2 = new ImageButton(getActivity());
			imgButton2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap picBtr2 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getCommonImagePath() + "install/btn_start.png").getAbsolutePath());
			Bitmap picBtr2_sc = (scale != 1.0f) ? CommonMethod.scaleBitmap(picBtr2, picBtr2.getWidth()*scale, picBtr2.getHeight()*scale) : picBtr2;
			imgButton2.setImageBitmap(picBtr2_sc);

			if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16){
				imgButton2.setBackgroundDrawable(null);
			}else{
				imgButton2.setBackground(null);
			}
			FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp5.gravity = Gravity.TOP | Gravity.LEFT;
			lp5.leftMargin = 0;
			// Final gap above the button is 70 x getScaleRate, or 130 at 1080 and 200 from 1440 to
			// 1600. For example, currentPoint 1500 at 1080 with scale rate 1.5 gives 1695.
			lp5.topMargin = (int)(currentPoint+activity.getScaleRate()*70);

			if(screenWidth == 1080){
				lp5.topMargin = (int)(currentPoint+activity.getScaleRate()*130);
			}else if(screenWidth >= 1440 && screenWidth <= 1600){
				lp5.topMargin = (int)(currentPoint+activity.getScaleRate()*200);
			}

			lp5.bottomMargin = (int) (20 * scale2);

			imgButton2.setLayoutParams(lp5);
			frame.addView(imgButton2);

			imgButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same validation and single-submission order as the compact form's start
					// button.
					if(requiresAttributes){
						if(!hasRequiredFields()){
							onAppEvent(fragmentTag,"ATTR_ALERT",null);
							return;
						}else if(favoriteRequired && !hasSelectedIds()){
							onAppEvent(fragmentTag,"ATTR_ALERT",null);
							return;
						}
					}
					if(submitted) return;
					submitted = true;
					Bundle state = new Bundle();
					if(RootActivityImpl.memberInfo.getMemberNo() != null && !RootActivityImpl.memberInfo.getMemberNo().equals(""))
						state.putBoolean("ATTR_REGIST",true);
					else
						state.putBoolean("ATTR_REGIST",false);

					onAppEvent(fragmentTag, "member_regist", state);
				}
			});
		} catch (Exception e) {
			return;
		}
    }

    /**
     * The fragment is added as a TextWatcher on inviteText. These three methods do nothing; the
     * field's own anonymous watcher does the resizing.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count){

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){

    }

    @Override
    public void afterTextChanged(Editable s){

    }

    /**
     * Builds the transfer screen for ids 0 and 2: a background image and the transfer code field
     * from the inflated layout. Unless a TRANSFER_CODE argument is given, it also adds an invite
     * code field and a next button. With TRANSFER_CODE the field shows that code read-only and the
     * method stops. Images are scaled to the display width as in the other builders.
     */
    public void buildTransferLayout(){
    	try{
    		activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();
			ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
			FrameLayout f = (FrameLayout)scrollView.findViewById(R.id.member_frame);

			Bitmap bm = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install.png").getAbsolutePath());
			// Id 2 uses a different background here, and later a different button image.
			if(memberId == 2) {
				bm = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_attribute_1.png").getAbsolutePath());
			}
			float scale = activity.getDisplayWidth()/bm.getWidth();
			if(scale != 1.0f) bm = CommonMethod.scaleBitmap(bm, bm.getWidth()*scale, bm.getHeight()*scale);
			float scale2 = CommonMethod.getScaleRatio(getActivity())*scale;
			ImageView iv = new ImageView(getActivity());
			iv.setImageBitmap(bm);
	        f.addView(iv);

			// Background height, fixed here so the watchers below place the fields relative to it.
			int imageHeight = bm.getHeight();	// 画像の高さを保持する

	        // 引き継ぎコード入力欄
			String codeHint = resources.getString(R.string.member_transfer_placeholder);
        	InputFilter[] FilterArray = new InputFilter[1];
	        FilterArray[0] = new InputFilter.LengthFilter(6);

            // Unlike every other input in this class, this field comes from the inflated layout
            // and is only configured here.
            transferText = (EditText)f.findViewById(R.id.member_move_text);
            // Transfer codes are limited to 6 characters.
            transferText.setFilters(FilterArray);
            transferText.setVisibility(View.VISIBLE);
            if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16){
	        	transferText.setBackgroundDrawable(null);
	        }else{
	        	transferText.setBackground(null);
	        }
	        transferText.bringToFront();
	        transferText.setInputType(InputType.TYPE_CLASS_TEXT);
	        // The scaled size is truncated to an int before it is divided by textScale.
	        transferText.setTextSize((int)(activity.getScaleRate()*13) / activity.textScale);
	        transferText.setGravity(Gravity.CENTER);
	        transferText.setHint(codeHint);
	        transferText.setEllipsize(TextUtils.TruncateAt.END);
	        transferText.setSingleLine();
	        transferText.setHintTextColor(Color.rgb(187,187,187));
        	transferText.setEnabled(true);
        	transferText.setMaxLines(1);
        	transferText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Allerta-Regular.ttf"));
	        transferText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					String st = ((SpannableStringBuilder) transferText.getText()).toString();
					// 入力有無で文字サイズと位置を切り替える
					FrameLayout.LayoutParams cardP;
					// With text, the field grows to size 35, aligns top-centre and moves up to
					// 48.5% of the image height. When cleared it returns to size 13, centred at
					// 50%. For a 1600-tall image the tops are 776 and 800, and the empty box is
					// 137 tall.
					if(st != null && !st.equals("")){
						transferText.setGravity(Gravity.CENTER | Gravity.TOP);
						float tempSize = (int)(activity.getScaleRate()*35) / activity.textScale;
						transferText.setTextSize(tempSize);
						cardP = new FrameLayout.LayoutParams((int)(538*scale2), FrameLayout.LayoutParams.WRAP_CONTENT);
						cardP.gravity = Gravity.CENTER_HORIZONTAL;
						cardP.topMargin = (int)(imageHeight*0.485);
					}else{
						transferText.setGravity(Gravity.CENTER);
						float tempSize = (int)(activity.getScaleRate()*13) / activity.textScale;
						transferText.setTextSize(tempSize);
				        cardP = new FrameLayout.LayoutParams((int)(538*scale2), (int)(imageHeight*0.0857));
				        cardP.gravity = Gravity.CENTER_HORIZONTAL;
				        cardP.topMargin = (int)(imageHeight*0.5);
					}
			        transferText.setLayoutParams(cardP);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
			});
	        // Initial placement matches the watcher's empty state.
	        FrameLayout.LayoutParams cardP = new FrameLayout.LayoutParams((int)(538*scale2), (int)(bm.getHeight()*0.0857));
	        cardP.gravity = Gravity.CENTER_HORIZONTAL;
	        cardP.topMargin = (int)(bm.getHeight()*0.5);
	        transferText.setLayoutParams(cardP);
	        // the settings' transfer row (TRANSFER_CODE): the member's own code, to be carried to a new phone
	        String ownCode = getArguments().getString("TRANSFER_CODE");
	        // getString returns null when the key is missing, which leads to the editable path
	        // with the invite field.
	        if (ownCode != null) {
	        	transferText.setText(ownCode);
	        	// A null key listener stops editing, while setTextIsSelectable still lets the code
	        	// be selected and copied. The return leaves out the invite field and the next
	        	// button.
	        	transferText.setKeyListener(null);
	        	transferText.setTextIsSelectable(true);
	        	return;
	        }

	        InputFilter[] FilterArray1 = new InputFilter[1];
	        // Invite codes are limited to 7 characters.
	        FilterArray1[0] = new InputFilter.LengthFilter(7);

	        inviteText = new EditText(getActivity());
	        inviteText.setFilters(FilterArray1);
	        inviteText.setBackground(null);
	        inviteText.setTextSize((int)(activity.getScaleRate()*13 / activity.textScale));
	        inviteText.setInputType(InputType.TYPE_CLASS_TEXT);

	        inviteText.setGravity(Gravity.CENTER);
	        inviteText.setHint(codeHint);
	        inviteText.setEllipsize(TextUtils.TruncateAt.END);
	        inviteText.setSingleLine();
	        InputFilter[] FilterArray2 = new InputFilter[1];
	        FilterArray2[0] = new InputFilter.LengthFilter(7);
	        inviteText.setFilters(FilterArray2);
	        inviteText.setHintTextColor(Color.rgb(187,187,187));
	        inviteText.addTextChangedListener(this);
	        inviteText.setMaxLines(1);
	        inviteText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
	        inviteText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					String st = ((SpannableStringBuilder) inviteText.getText()).toString();
					// 入力有無で文字サイズと位置を切り替える
					FrameLayout.LayoutParams cardP;
					// With text the invite field takes size 35 and wraps its height; when empty it
					// goes back to size 13 and 8.57% of the image height. Both states sit at 72%
					// of the image height, 1152 for a 1600-tall image, one point above the initial
					// 73%.
					if(st != null && !st.equals("")){
						float tempSize = (int)(activity.getScaleRate()*35) / activity.textScale;
						inviteText.setTextSize(tempSize);
						cardP = new FrameLayout.LayoutParams((int)(538*scale2), FrameLayout.LayoutParams.WRAP_CONTENT);
					}else{
						inviteText.setGravity(Gravity.CENTER);
						float tempSize = (int)(activity.getScaleRate()*13) / activity.textScale;
						inviteText.setTextSize(tempSize);
				        cardP = new FrameLayout.LayoutParams((int)(538*scale2), (int)(imageHeight*0.0857));
					}
			        cardP.gravity = Gravity.CENTER_HORIZONTAL;
			        cardP.topMargin = (int)(imageHeight*0.72);
			        inviteText.setLayoutParams(cardP);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
			});
			// Initial box is 538 by 86 in scale2 units, at 73% of the image height.
			FrameLayout.LayoutParams cardP2 = new FrameLayout.LayoutParams((int)(538*scale2), (int)(86*scale2));
	        cardP2.gravity = Gravity.CENTER_HORIZONTAL;
	        cardP2.topMargin = (int)(imageHeight*0.73);
	        inviteText.setLayoutParams(cardP2);
	        f.addView(inviteText);


			// 次へボタン画像
			nextButton = new ImageButton(getActivity());
			nextButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Id 2 shows btn_next.png and other ids show install_start.png, both from the common
			// image path.
			Bitmap start = DensityImageLoader.loadBitmap(((memberId == 2) ? new File(AppPreferences.getInstance(activity.getApplicationContext()).getCommonImagePath() + "install/btn_next.png") : new File(AppPreferences.getInstance(activity.getApplicationContext()).getCommonImagePath() + "install/install_start.png")).getAbsolutePath());
			if(scale != 1.0f) start = CommonMethod.scaleBitmap(start, start.getWidth()*scale, start.getHeight()*scale);
			nextButton.setImageBitmap(start);
			if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16){
				nextButton.setBackgroundDrawable(null);
			}else{
				nextButton.setBackground(null);
			}
			FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// Anchored to the bottom-left, 38 x scale2 above the frame's bottom edge.
			lp5.gravity = Gravity.BOTTOM | Gravity.LEFT;
			lp5.leftMargin = 0;
			lp5.bottomMargin = (int)(38*scale2);

			nextButton.setLayoutParams(lp5);
			f.addView(nextButton);

			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle mSabun = new Bundle();
					// The button stops reacting to taps at once, before any check.
					nextButton.setClickable(false);
					String mSabunStr = ((SpannableStringBuilder) transferText.getText()).toString();
					// Empty codes are replaced by placeholders, " " for TRANSFER and "-" for
					// INVITE, so both keys always hold a non-empty string.
					mSabun.putString("TRANSFER",(mSabunStr == null || mSabunStr.equals(""))?" ":mSabunStr);
					// 未入力の場合は"-"にする
					String mSabunStr2 = ((SpannableStringBuilder) inviteText.getText()).toString();
					mSabun.putString("INVITE",(mSabunStr2 == null || mSabunStr2.equals(""))?"-":mSabunStr2);

					// Id 2 sends ATTR_SET true without touching submitted. Other ids send ATTR_SET
					// false, and only once per instance.
					if(memberId == 2){
						mSabun.putBoolean("ATTR_SET",true);
					}else{
						if(submitted) return;
						submitted = true;
						mSabun.putBoolean("ATTR_SET",false);
					}
					onAppEvent(fragmentTag, "member_regist", mSabun);
				}
			});

		} catch (Exception e) {
			return;
		}
    }

    /**
     * Builds the member card for ids other than 0, 2 and 3. The rank picks the card image and the
     * frame background, and the member number is drawn over the card. Unlike the other builders,
     * it has no try block.
     */
    public void buildMemberCard(){

    	// Density rate times scale rate, used here for the number's left margin.
    	float scale = (activity.getDensityRate() * activity.getScaleRate());
    	ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
		FrameLayout f = (FrameLayout)scrollView.findViewById(R.id.member_frame);
		f.setBackgroundColor(Color.parseColor("#c6150a"));

		// ランク別のカード画像と背景色
		String rank = RootActivityImpl.memberInfo.getRank();
		Bitmap bm = null;
		String rank_path = "";
		// For a rank that matches none of bronze, silver, gold or platinum, non-card members keep
		// member.png and card members get member_card.png. In both cases the frame keeps the red
		// set above.
		rank_path = AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "member/member.png";
    	if(!activity.isCardMember){
			if (rank.equals("bronze")) {
		    	rank_path = AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "member/member_bronze.png";
		    	f.setBackgroundColor(Color.parseColor("#8b5b3e"));
		    } else if (rank.equals("silver")) {
		    	rank_path = AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "member/member_silver.png";
		    	f.setBackgroundColor(Color.parseColor("#979899"));
		    } else if (rank.equals("gold")) {
		    	rank_path = AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "member/member_gold.png";
		    	f.setBackgroundColor(Color.parseColor("#836233"));
		    } else if (rank.equals("platinum")) {
		    	rank_path = AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "member/member_platinum.png";
		    	f.setBackgroundColor(Color.parseColor("#292828"));
		    }
		}else{
			if (rank.equals("bronze")) {
		    	rank_path = AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "member/member_card_bronze.png";
		    	f.setBackgroundColor(Color.parseColor("#8b5b3e"));
		    } else if (rank.equals("silver")) {
		    	rank_path = AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "member/member_card_silver.png";
		    	f.setBackgroundColor(Color.parseColor("#979899"));
		    } else if (rank.equals("gold")) {
		    	rank_path = AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "member/member_card_gold.png";
		    	f.setBackgroundColor(Color.parseColor("#836233"));
		    } else if (rank.equals("platinum")) {
		    	rank_path = AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "member/member_card_platinum.png";
		    	f.setBackgroundColor(Color.parseColor("#292828"));
		    } else {
		    	rank_path = AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "member/member_card.png";
		    }
		}
    	bm = DensityImageLoader.loadBitmap(new File(rank_path).getAbsolutePath());
    	// The card image is scaled by getScaleRate only.
    	if(activity.getScaleRate() != 1.0f) bm = CommonMethod.scaleBitmap(bm, bm.getWidth()*activity.getScaleRate(), bm.getHeight()*activity.getScaleRate());
		ImageView iv = new ImageView(getActivity());
		iv.setImageBitmap(bm);
		f.addView(iv);

		TextView cardString = new TextView(getActivity());
		cardString.setInputType(InputType.TYPE_CLASS_TEXT);
		cardString.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
		cardString.setTextSize((int) (activity.getScaleRate() * 70 / activity.textScale));
		cardString.setTextColor(Color.BLACK);
		// The number set next is zero-padded, so a member number of "42" is shown as 0000042;
		// Integer.valueOf needs a decimal string.
		cardString.setGravity(Gravity.CENTER);
		// 会員番号を7桁で表示
		cardString.setText(String.format("%1$07d",Integer.valueOf(RootActivityImpl.memberInfo.getMemberNumber())));
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM;
		// The number sits 23.5% of the card height above the frame's bottom, 24% at 1080 and 24.5%
		// from 1440 to 1600; for example 211 for a 900-tall card.
		p.bottomMargin = (int)(bm.getHeight() * 0.235);
		if(activity.getDisplayWidth()>=1440 && activity.getDisplayWidth()<=1600){
			p.bottomMargin = (int)(bm.getHeight() * 0.245);
		}else if(activity.getDisplayWidth()==1080){
			p.bottomMargin = (int)(bm.getHeight() * 0.240);
		}
		p.leftMargin = (int)(70*scale);
		cardString.setLayoutParams(p);
		f.addView(cardString);
    }

    /**
     * Reapplies header and footer state each time the screen returns. A stored left or right nav
     * index of 0 or more is restored with setNavIcon and setNavClickListener. Otherwise the same
     * defaults as onCreate are chosen by memberId, and the footer is reset and hidden again.
     */
    @Override
    public void onResume(){
    	super.onResume();
        if (activity != null) {
        	activity.clearPendingFlag();
            activity.callAttempts = 1;
            if (activity.headerFragment != null) {
                if (leftNavIndex >= 0) {
                    activity.headerFragment.setNavIcon(leftNavIndex, 0);
                    activity.headerFragment.setNavClickListener(leftNavIndex, 0);
                } else {
                	if (memberId == 1) {
						if(activity.isCardMember){
							activity.headerFragment.setLeftNavIcon(1);
							activity.headerFragment.setLeftClickListener(1);
						}else{
							activity.headerFragment.setLeftNavIcon(0);
							activity.headerFragment.setLeftClickListener(0);
						}
                    } else {
                        activity.headerFragment.setLeftNavIcon(3);
                        activity.headerFragment.setLeftClickListener(3);
                    }
                }
                if (rightNavIndex >= 0) {
                    activity.headerFragment.setNavIcon(rightNavIndex, 1);
                    activity.headerFragment.setNavClickListener(rightNavIndex, 1);
                } else {
                	if (memberId == 1) {
                		activity.headerFragment.setRightNavIcon(2);
                    	activity.headerFragment.setRightClickListener(2);

					} else {
                        activity.headerFragment.setRightNavIcon(4);
                        activity.headerFragment.setRightClickListener(4);
                    }
                }
            }

            FooterFragment sc = activity.mainFragment;
            if (sc != null) {
                sc.selectAll();
                activity.setFragmentVisible(false);
            }
        }
    }

    /**
     * Releases what the builders created: listeners are removed, spinners released, and views and
     * lists set to null. Setting activity to null makes any build runnable still in the queue
     * return early.
     */
    @Override
    public void onDestroy(){
    	if(rootView != null) {
			rootView.setBackground(null);
			rootView.removeAllViews();
			rootView = null;
		}
    	// Runnables still pending from run() or the rebuild path check this and stop.
    	activity = null;
    	resources = null;

    	if(transferText != null){
    		transferText.setBackgroundDrawable(null);
    		transferText.setBackground(null);
    		transferText.addTextChangedListener(null);
    		transferText = null;
    	}
    	// 招待コード
    	if(inviteText != null){
    		inviteText.setBackgroundDrawable(null);
    		inviteText.setBackground(null);
    		inviteText.addTextChangedListener(null);
    		inviteText = null;
    	}
    	if(cardNumberField != null){
    		cardNumberField.setBackgroundDrawable(null);
    		cardNumberField.setBackground(null);
    		cardNumberField.addTextChangedListener(null);
    		cardNumberField = null;
    	}
    	if(cardNumberField2 != null){
    		cardNumberField2.setBackgroundDrawable(null);
    		cardNumberField2.setBackground(null);
    		cardNumberField2.addTextChangedListener(null);
    		cardNumberField2 = null;
    	}
    	if(cardNumberField3 != null){
    		cardNumberField3.setBackgroundDrawable(null);
    		cardNumberField3.setBackground(null);
    		cardNumberField3.addTextChangedListener(null);
    		cardNumberField3 = null;
    	}
    	if(cardNumberField4 != null){
    		cardNumberField4.setBackgroundDrawable(null);
    		cardNumberField4.setBackground(null);
    		cardNumberField4.addTextChangedListener(null);
    		cardNumberField4 = null;
    	}
    	if(cardNumberField5 != null){
    		cardNumberField5.setBackgroundDrawable(null);
    		cardNumberField5.setBackground(null);
    		cardNumberField5.addTextChangedListener(null);
    		cardNumberField5 = null;
    	}


    	if(arrowView != null){
    		arrowView.setImageDrawable(null);
    		arrowView.setBackgroundDrawable(null);
    		arrowView = null;
    	}

    	if(genderText != null){
    		genderText.setBackground(null);
    		genderText.setOnClickListener(null);
    		genderText = null;
    	}

    	if(genderSpinner != null){
    		genderSpinner.setOnItemSelectedListener(null);
    		genderSpinner.setOnItemSelectedEvenIfUnchangedListener(null);
    		genderSpinner.release();
    		genderSpinner = null;
    	}
    	if(ageText != null){
			ageText.setBackground(null);
			ageText.setOnClickListener(null);
			ageText = null;
		}

		if(workText != null){
			workText.setBackground(null);
			workText.setOnClickListener(null);
			workText = null;
		}

		if(ageSpinner != null){
			ageSpinner.setOnItemSelectedListener(null);
			ageSpinner.setOnItemSelectedEvenIfUnchangedListener(null);
			ageSpinner.release();
			ageSpinner = null;
		}

		if(workSpinner != null){
			workSpinner.setOnItemSelectedListener(null);
			workSpinner.setOnItemSelectedEvenIfUnchangedListener(null);
			workSpinner.release();
			workSpinner = null;
		}

		if(interestText != null){
			interestText.setBackground(null);
			interestText.setOnClickListener(null);
			interestText = null;
		}

		if(interestSpinner != null){
			interestSpinner.setOnItemSelectedListener(null);
			interestSpinner.setOnItemSelectedEvenIfUnchangedListener(null);
			interestSpinner.release();
			interestSpinner = null;
		}

		if(dislikeText != null){
			dislikeText.setBackground(null);
			dislikeText.setOnClickListener(null);
			dislikeText = null;
		}

		if(dislikeSpinner != null){
			dislikeSpinner.setOnItemSelectedListener(null);
			dislikeSpinner.setOnItemSelectedEvenIfUnchangedListener(null);
			dislikeSpinner.release();
			dislikeSpinner = null;
		}

	    if(alertDialog != null) alertDialog = null;

		// selectedIds becomes null here, a case hasSelectedIds checks for.
		if(selectedIds != null){
		    selectedIds.clear();
		    selectedIds = null;
	    }
		if(removedFavoriteIds != null){
			removedFavoriteIds.clear();
			removedFavoriteIds = null;
		}

	    if(nextButton != null){
	    	nextButton.setImageDrawable(null);
	    	nextButton.setBackgroundDrawable(null);
	    	nextButton = null;
	    }

    	super.onDestroy();
    }

    /**
     * Row params that fill the parent in both directions.
     */
    private TableLayout.LayoutParams createRowParams(int width, int height) {
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        return params;
    }

    /**
     * Inner class, so it reads activity and rowHeight from the fragment; rowHeight must already be
     * set when buildRow runs.
     */
    public class ItemRow extends TableRow {
    	Bitmap line;
		public ItemRow(Context context) {
			super(context);
		}

		/**
		 * Fills the row with the name of the shop category at index, in grey on white, on one line
		 * with an ellipsis, and draws a divider image at rowHeight below the top. It returns the
		 * row itself for adding to the table, and index must be valid for getShopCategories.
		 */
		public TableRow buildRow(int index) {
			float scale = (activity.getDensityRate() * activity.getScaleRate());

			FrameLayout f = new FrameLayout(getActivity());

			TextView mText = new TextView(getActivity());
			FrameLayout.LayoutParams headP = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), rowHeight);
			mText.setEllipsize(TextUtils.TruncateAt.END);
			mText.setLayoutParams(headP);
			mText.setSingleLine();
			mText.setBackgroundColor(Color.parseColor("#FFFFFF"));
			mText.setGravity(Gravity.CENTER_VERTICAL);
			mText.setPadding((int)(activity.getDisplayWidth()*0.045), (int)(10*scale), (int)(15*scale), (int)(10*scale));
			mText.setTextColor(Color.rgb(187, 187, 187));
			mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			mText.setText(RootActivityImpl.shopData.getShopCategories().get(index).getName());
			f.addView(mText);

			line = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getCommonImagePath() + "common/common_line.png").getAbsolutePath());
			// The divider image is stretched to the display width.
			if(activity.getScaleRate() != 1.0f) line = CommonMethod.scaleBitmap(line, activity.getDisplayWidth(), line.getHeight()*activity.getScaleRate());

			ImageView lineView = new ImageView(getActivity());
			lineView.setImageBitmap(line);
			lineView.setScaleType(ImageView.ScaleType.FIT_XY);

			final FrameLayout.LayoutParams paramsLine = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(3*scale));
			paramsLine.gravity = Gravity.TOP | Gravity.LEFT;
			// The divider's top equals rowHeight, so it lies right under the text box.
			paramsLine.topMargin = rowHeight;
			lineView.setLayoutParams(paramsLine);
			f.addView(lineView);

			addView(f);
			return this;
		}
    }

	/**
	 * Runs on the thread started in onCreateView. It waits 400 ms, then posts a runnable that
	 * chooses the builder on the main thread. An interrupted sleep is swallowed, and then no
	 * builder is posted.
	 */
	@Override
	public void run() {
		try {
			Thread.sleep(400);
			final Runnable r = new Runnable(){
				@Override
				public void run(){

					if(activity == null) return;

					// Member feature flag, read from config at build time.
					boolean isLoging = RootActivityImpl.appConfig.isMemberActive();

					// Stored so the rebuild path in onCreateView picks the same form.
					useCardLayout = RootActivityImpl.appConfig.isFavoriteTableEnabled();

					// Build UI
					switch (memberId){
						case 0:
						case 2:
							// Transfer
							buildTransferLayout();
							break;
						// For id 3, card members get buildExtendedLayout first. Otherwise appId
						// "3" with the member feature active gets the birthday form, and the rest
						// choose table or list by useCardLayout.
						case 3:
							// Attributes
							if(activity.isCardMember){
								buildExtendedLayout();
							}else if(memberCode.equals("3") && isLoging) {
								buildBirthdayLayout();
							}else if(useCardLayout){
								buildCompactLayout();
							}else{
								buildStandardLayout();
							}
							break;
						default:
							// Card
							AnalyticsTracker.trackScreen(activity.getAnalytics(),getString(R.string.ga_member), this.getClass().getName());
							buildMemberCard();
							break;
					}
					// Hides the dialog shown in onCreate once the layout is built.
					activity.showLoadingDialog(false);
				}
			};
			new Handler(Looper.getMainLooper()).post(r);
		}catch(Exception e){}
	}

	/**
	 * Returns false when any attribute TextView that was built shows empty text. Rows never built
	 * are null and skipped, and workText is not among the checked rows, so on a first build with a
	 * work row only gender, interest and dislike are checked.
	 */
	private boolean hasRequiredFields(){
    	if(cardNumberField != null){
    		((SpannableStringBuilder) cardNumberField.getText()).toString();
    	}
    	// 属性性別情報の取り出し処理
    	if(genderText != null){
			String gender_s = genderText.getText().toString();
			if(gender_s == null || gender_s.equals("")) return false;
    	}

    	if(ageText != null){
			String age_s = ageText.getText().toString();
			if(age_s == null || age_s.equals("")) return false;
    	}

    	if(interestText != null){
			String interest_s = interestText.getText().toString();
			if(interest_s == null || interest_s.equals("")) return false;
    	}
    	if(dislikeText != null){
			String favorite_s = dislikeText.getText().toString();
			if(favorite_s == null || favorite_s.equals("")) return false;
    	}
		return true;
	}

	/**
	 * True when selectedIds exists and holds at least one ID; duplicates count.
	 */
	private boolean hasSelectedIds(){
		return (selectedIds != null && selectedIds.size() != 0);
	}

	/**
	 * The bundle carries FAVORITE_REGIST and FAVORITE_ID. Ticking a shop removes it from
	 * removedFavoriteIds and adds it to selectedIds, unless it is a registered favourite or
	 * already selected. Unticking, when registered favourites exist, records a registered shop
	 * once in removedFavoriteIds and drops it from selectedIds. With registered {5}, ticking 7
	 * adds 7, and unticking 5 gives removed [5] and removes the seeded 5. With no registered
	 * favourites, unticking changes nothing.
	 */
	@Override
	public void onFavoriteChanged(Bundle b) {
		boolean isAdd = b.getBoolean("FAVORITE_REGIST");
		int shopId = b.getInt("FAVORITE_ID");
		if(isAdd){
			if(removedFavoriteIds.contains(Integer.valueOf(shopId))){
				// Removing by the index from indexOf uses remove(int), so the matching ID is
				// removed and not the element at position shopId.
				int index = removedFavoriteIds.indexOf(Integer.valueOf(shopId));
				removedFavoriteIds.remove(index);
			}
			// 既にお気に入り登録済みの店舗は追加しない
			if(RootActivityImpl.favoriteData.getFavoriteIds() != null && RootActivityImpl.favoriteData.getFavoriteIds().size() != 0 && RootActivityImpl.favoriteData.getFavoriteIds().contains(Integer.valueOf(shopId))){
				return;
			}
			//新規のショップが入る場合
			if((selectedIds.size() != 0 && !selectedIds.contains(Integer.valueOf(shopId))) || selectedIds.size() == 0)
				selectedIds.add(Integer.valueOf(shopId));
		}else if(RootActivityImpl.favoriteData.getFavoriteIds() != null && RootActivityImpl.favoriteData.getFavoriteIds().size() != 0){
			// 登録済みの店舗が外された場合は記録しておく
			if(RootActivityImpl.favoriteData.getFavoriteIds().contains(Integer.valueOf(shopId)) && ((removedFavoriteIds.size() != 0 && !removedFavoriteIds.contains(Integer.valueOf(shopId))) || removedFavoriteIds.size() == 0))
				removedFavoriteIds.add(Integer.valueOf(shopId));

			// Same index-based removal as above.
			if(selectedIds.contains(Integer.valueOf(shopId))){
				int index = selectedIds.indexOf(Integer.valueOf(shopId));
				selectedIds.remove(index);
			}
		}
	}

	/**
	 * Builds the attribute form with a birthday row, used for appId "3" when the member feature is
	 * on. It adds a title, a user info heading, a birthday image with an arrow, and a hint
	 * TextView whose click goes to BirthdayPickerClickListener. Then come gender, age, interest
	 * and dislike rows at fixed fractions of the width, an optional favourites list and the start
	 * button. Choices are only shown, not stored.
	 */
	public void buildBirthdayLayout(){
		try{
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();
			ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
			FrameLayout f = (FrameLayout)scrollView.findViewById(R.id.member_frame);
			f.setBackgroundColor(Color.rgb(241,240,235));
			Bitmap bm = null;

			bm = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_attribute_title.png").getAbsolutePath());
			float scale = activity.getDisplayWidth()/bm.getWidth();
			if(scale != 1.0f) bm = CommonMethod.scaleBitmap(bm, bm.getWidth()*scale, bm.getHeight()*scale);
			float scale2 = CommonMethod.getScaleRatio(getActivity())*scale;

			ImageView iv = new ImageView(getActivity());
			iv.setImageBitmap(bm);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.TOP;
			iv.setLayoutParams(lp);
			f.addView(iv);

			// 1つ目のボックス ユーザ情報
			bm = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_user_title.png").getAbsolutePath());
			if(scale != 1.0f)  bm = CommonMethod.scaleBitmap(bm, bm.getWidth()*scale, bm.getHeight()*scale);

			ImageView iv4 = new ImageView(getActivity());
			iv4.setImageBitmap(bm);
			FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// Fixed fractions of the display width place each block: user heading at 0.15,
			// birthday image at 0.35, arrow at 0.59, hint at 0.55, attribute heading at 0.725.
			lp4.topMargin = (int)(activity.getDisplayWidth()*0.15);
			iv4.setLayoutParams(lp4);
			f.addView(iv4);

			bm = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_user_bday.png").getAbsolutePath());
			if(scale != 1.0f)  bm = CommonMethod.scaleBitmap(bm, bm.getWidth()*scale, bm.getHeight()*scale);

			ImageView iv5 = new ImageView(getActivity());
			iv5.setImageBitmap(bm);
			FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp5.topMargin = (int)(activity.getDisplayWidth()*0.35);
			iv5.setLayoutParams(lp5);
			f.addView(iv5);

			Bitmap bmArrow = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getCommonImagePath() + "setting/setting_icon_arrow.png").getAbsolutePath());
			if(activity.getScaleRate() != 1.0f)
				bmArrow = CommonMethod.scaleBitmap(bmArrow, bmArrow.getWidth()*activity.getScaleRate(), bmArrow.getHeight()*activity.getScaleRate());
			arrowView = new ImageView(getActivity());
			arrowView.setImageBitmap(bmArrow);
			FrameLayout.LayoutParams paramsArrow =
					new FrameLayout.LayoutParams(bmArrow.getWidth(), bmArrow.getHeight());
			paramsArrow.gravity = Gravity.TOP;
			paramsArrow.topMargin = (int)(activity.getDisplayWidth()*0.59);
			paramsArrow.rightMargin = (int)(40*scale2);
			// The second gravity assignment replaces TOP, so the arrow is right-aligned with a
			// margin of 40 x scale2.
			paramsArrow.gravity = Gravity.RIGHT;
			arrowView.setLayoutParams(paramsArrow);
			f.addView(arrowView);

			// 生年月日の選択欄
			String hint = resources.getString(R.string.birthday_hint);
			TextView titleVi = new TextView(getActivity());

			titleVi.setLines(1);
			titleVi.setMaxLines(1);
        	titleVi.setHint(hint);
	        if(Integer.valueOf(Build.VERSION.SDK_INT) < 16){
	        	titleVi.setBackgroundDrawable(null);
	        }else{
	        	titleVi.setBackground(null);
	        }
        	titleVi.setTextSize((int)(activity.getScaleRate()*12 / activity.textScale));
	        titleVi.setGravity(Gravity.RIGHT);
	        titleVi.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			// Set when the birthday row is built.
			editingDate = true;

	        // Hint box is 400 by 90 in scale2 units, placed 75 x scale2 from the right edge.
	        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams((int)(400*scale2), (int)(90*scale2));
			titleLp.gravity = Gravity.RIGHT;
			titleLp.topMargin = (int)(activity.getDisplayWidth()*0.55);
			// One model string moves the hint down to 0.56 of the width.
			if(deviceModel.contains("Google Nexus 6")) titleLp.topMargin = (int)(activity.getDisplayWidth()*0.56);
			titleLp.rightMargin = (int)(75*scale2);

			titleVi.setLayoutParams(titleLp);
			// The listener is given this fragment and scale2.
			titleVi.setOnClickListener(new BirthdayPickerClickListener(this, scale2));
			f.addView(titleVi);

			// ユーザー属性
			bm = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getImagePath() + "install/install_user_attribute.png").getAbsolutePath());
			if(scale != 1.0f)  bm = CommonMethod.scaleBitmap(bm, bm.getWidth()*scale, bm.getHeight()*scale);

			ImageView iv6 = new ImageView(getActivity());
			iv6.setImageBitmap(bm);
			FrameLayout.LayoutParams lp6 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp6.topMargin = (int)(activity.getDisplayWidth()*0.725);
			iv6.setLayoutParams(lp6);
			f.addView(iv6);

			// 性別選択部分
			// ドロップダウンリスト
			String title2 = resources.getString(R.string.dialog_attribute_title);
			String[] gender = resources.getStringArray(R.array.array_gender_attr);
			final ArrayList<String> list3 = new ArrayList<String>();
			for(String gen : gender){
				list3.add(gen);
			}
			genderSpinner = CommonMethod.buildDropdownView(getActivity(),list3);
			genderSpinner.set_title(title2);

			final AdapterView.OnItemSelectedListener listener3 = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!genderPending) {
						return;
					}
					genderPending = false;
					String selectedGender = list3.get(position);
					genderText.setText(selectedGender);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			genderSpinner.setOnItemSelectedListener(listener3);
			genderSpinner.setOnItemSelectedEvenIfUnchangedListener(listener3);

			String attr_str = resources.getString(R.string.member_attribute_hint);

			genderText = new TextView(getActivity());
			genderText.setTextColor(Color.rgb(61, 49, 28));
			genderText.setHint(attr_str);
			genderText.setTextSize(activity.getScaleRate()*16/activity.textScale);
			genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			genderText.setPadding(20, 0, 0, 0);
			String debugA = RootActivityImpl.memberInfo.getGender();
			if(!debugA.isEmpty() && !debugA.equals("")) genderText.setText(debugA);

			genderText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					genderPending = true;	// ダイアログ表示
					genderSpinner.performClick();
				}
			});

			FrameLayout.LayoutParams genderLp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
			genderLp.gravity = Gravity.RIGHT;
			// The gender row shares the attribute heading's top at 0.725 of the width; age follows
			// at 0.86, interest at 0.995 and dislike at 1.13.
			genderLp.topMargin = (int)(activity.getDisplayWidth()*0.725);

			genderSpinner.setVisibility(View.INVISIBLE);
			f.addView(genderSpinner);
			genderText.setLayoutParams(genderLp);
			genderText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
			f.addView(genderText);

			// 年代選択部分
			// ドロップダウンリスト
			String[] ages = resources.getStringArray(R.array.array_age_attr);
			final ArrayList<String> list2 = new ArrayList<String>();
			for(String age : ages){
				list2.add(age);
			}

			ageSpinner = CommonMethod.buildDropdownView(getActivity(),list2);
			ageSpinner.set_title(title2);

			final AdapterView.OnItemSelectedListener listener2 = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!agePending) {
						return;
					}
					agePending = false;
					String age = list2.get(position);
					ageText.setText(age);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			ageSpinner.setOnItemSelectedListener(listener2);
			ageSpinner.setOnItemSelectedEvenIfUnchangedListener(listener2);

			ageText = new TextView(getActivity());
			ageText.setTextColor(Color.rgb(61, 49, 28));
			ageText.setHint(attr_str);
			ageText.setTextSize(activity.getScaleRate()*16/activity.textScale);

			ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			ageText.setPadding(20, 0, 0, 0);
			String debugB = RootActivityImpl.memberInfo.getAge();
			if(!debugB.isEmpty() && !debugB.equals("") ) ageText.setText(debugB);

			ageText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					agePending = true;	// ダイアログ表示
					ageSpinner.performClick();
				}
			});

			FrameLayout.LayoutParams ageLp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
			ageLp.gravity = Gravity.RIGHT;
			ageLp.topMargin = (int)(activity.getDisplayWidth()*0.86);
			ageSpinner.setVisibility(View.INVISIBLE);
			f.addView(ageSpinner);
			ageText.setLayoutParams(ageLp);
			ageText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
			f.addView(ageText);


			TextView maxDays = new TextView(getActivity());
			maxDays.setTextColor(Color.rgb(187,187,187));
			maxDays.setGravity(Gravity.CENTER_VERTICAL);
			maxDays.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16/activity.textScale);
			maxDays.setLines(2);
			maxDays.setText(RootActivityImpl.appConfig.getInterestLabel());
			FrameLayout.LayoutParams maxLp = new FrameLayout.LayoutParams((int)(activity.getDisplayWidth()*0.2303), (int)(activity.getDisplayWidth()*0.1375));
			maxLp.gravity = Gravity.LEFT;
			maxLp.leftMargin = (int)(activity.getDisplayWidth()*0.046);
			maxLp.topMargin = (int)(activity.getDisplayWidth()*0.995);
			maxDays.setLayoutParams(maxLp);
			f.addView(maxDays);

			// 好きな配列を設定する
			interestSpinner = CommonMethod.buildDropdownView(getActivity(),(RootActivityImpl.appConfig.getInterestList() != null ? RootActivityImpl.appConfig.getInterestList() : new ArrayList<String>()));
			interestSpinner.set_title(title2);
			final AdapterView.OnItemSelectedListener listenerI = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!interestPending) {
						return;
					}
					interestPending = false;
					interestText.setText(RootActivityImpl.appConfig.getInterestList().get(position));
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			interestSpinner.setOnItemSelectedListener(listenerI);
			interestSpinner.setOnItemSelectedEvenIfUnchangedListener(listenerI);

			interestText = new TextView(getActivity());
			interestText.setTextColor(Color.rgb(61, 49, 28));
			interestText.setHint(attr_str);
			interestText.setTextSize(activity.getScaleRate()*16/activity.textScale);
			interestText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			interestText.setPadding(20, 0, 0, 0);
			String debugD = RootActivityImpl.memberInfo.getInterest();
			if(!debugD.isEmpty() && !debugD.equals("") ) interestText.setText(debugD);

			interestText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					interestPending = true;	// ダイアログ表示
					interestSpinner.performClick();
				}
			});

			// 好きなもの設定
			FrameLayout.LayoutParams interestLp = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(), (int)(activity.getDisplayWidth()*0.1375));
			interestLp.gravity = Gravity.RIGHT;
			interestLp.topMargin = (int)(activity.getDisplayWidth()*0.995);
			interestSpinner.setVisibility(View.INVISIBLE);
			f.addView(interestSpinner);
			interestText.setLayoutParams(interestLp);
			interestText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
			f.addView(interestText);

			TextView mealDays = new TextView(getActivity());
			mealDays.setTextColor(Color.rgb(187,187,187));
			mealDays.setGravity(Gravity.CENTER_VERTICAL);
			mealDays.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16/activity.textScale);
			mealDays.setLines(2);
			mealDays.setText(RootActivityImpl.appConfig.getDislikeLabel());
			mealDays.setEllipsize(TextUtils.TruncateAt.END);
			FrameLayout.LayoutParams mealLp = new FrameLayout.LayoutParams((int)(activity.getDisplayWidth()*0.2303), (int)(activity.getDisplayWidth()*0.1375));
			mealLp.gravity = Gravity.LEFT;
			mealLp.leftMargin = (int)(activity.getDisplayWidth()*0.046);
			mealLp.topMargin = (int)(activity.getDisplayWidth()*1.13);
			mealDays.setLayoutParams(mealLp);
			f.addView(mealDays);

			// dislike ///////////////////////////////////////////////
			dislikeSpinner = CommonMethod.buildDropdownView(getActivity(),(RootActivityImpl.appConfig.getDislikeList() != null ? RootActivityImpl.appConfig.getDislikeList() : new ArrayList<String>()));
			dislikeSpinner.set_title(title2);
			final AdapterView.OnItemSelectedListener listenerF = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!dislikePending) {
						return;
					}
					dislikePending = false;
					dislikeText.setText(RootActivityImpl.appConfig.getDislikeList().get(position));
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			dislikeSpinner.setOnItemSelectedListener(listenerF);
			dislikeSpinner.setOnItemSelectedEvenIfUnchangedListener(listenerF);

			dislikeText = new TextView(getActivity());
			dislikeText.setTextColor(Color.rgb(61, 49, 28));
			dislikeText.setHint(attr_str);
			dislikeText.setTextSize(activity.getScaleRate()*16/activity.textScale);
			dislikeText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			dislikeText.setPadding(20, 0, 0, 5);
			String debugE = RootActivityImpl.memberInfo.getDislike();
			if(!debugE.isEmpty() && !debugE.equals("") ) dislikeText.setText(debugE);

			dislikeText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dislikePending = true;	// ダイアログ表示
					dislikeSpinner.performClick();
				}
			});

			// dislike
			FrameLayout.LayoutParams dislikeLp = new FrameLayout.LayoutParams((int)(activity.getDisplayWidth()*0.547), (int)(activity.getDisplayWidth()*0.1375));
			dislikeLp.gravity = Gravity.RIGHT;
			dislikeLp.topMargin = (int)(activity.getDisplayWidth()*1.13);
			dislikeSpinner.setVisibility(View.INVISIBLE);
			f.addView(dislikeSpinner);
			dislikeText.setLayoutParams(dislikeLp);
			dislikeText.setPadding(0, 0, (int)(activity.getDisplayWidth()*0.046), 0);
			f.addView(dislikeText);
			// dislike end ///////////////////////////////////////////////////

			int currentPoint = (int)(activity.getDisplayWidth()*0.895);
			// Buttonの位置を決めるため下余白を足して決定
			int margin_b = (int)(35*scale2);
			currentPoint = currentPoint + margin_b;

			// お気に入り一覧
			if(RootActivityImpl.appConfig.isFavoriteEnabled()){
				FavoriteListView favoriteListView = new FavoriteListView(getActivity());
				favoriteListView.buildList(activity, true);
				favoriteListView.setOnFavoriteChangeFrameCallbackListener(this);

				FrameLayout.LayoutParams lp3 = null;
				if (screenWidth >= 1440 && screenWidth <= 1600){
					// Both large width groups pad the list height by 50, and other widths by 100.
					lp3 = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(),favoriteListView.contentHeight+50);
				}else if (screenWidth == 1080){
					lp3 = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(),favoriteListView.contentHeight+50);
				}else{
					lp3 = new FrameLayout.LayoutParams((int)activity.getDisplayWidth(),favoriteListView.contentHeight+100);
				}

				// The list top is 1.175 x width plus 55 x scale2, while currentPoint still starts
				// from 0.895 x width plus 35 x scale2.
				int dispPos = (int)(activity.getDisplayWidth()*1.175);
				lp3.topMargin = dispPos + (int)(55*scale2);
				favoriteListView.setLayoutParams(lp3);
				f.addView(favoriteListView);
				//　次ボタン位置調整
				currentPoint +=favoriteListView.contentHeight + margin_b;
				if(RootActivityImpl.favoriteData.getFavoriteIds() != null && RootActivityImpl.favoriteData.getFavoriteIds().size() != 0)
					selectedIds.addAll(RootActivityImpl.favoriteData.getFavoriteIds());
			}

			int currentPoint2 = currentPoint;

			ImageButton imgButton2 = new ImageButton(getActivity());
			imgButton2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap picBtr2 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getCommonImagePath() + "install/btn_start.png").getAbsolutePath());
			Bitmap picBtr2_sc = (scale != 1.0f) ? CommonMethod.scaleBitmap(picBtr2, picBtr2.getWidth()*scale, picBtr2.getHeight()*scale) : picBtr2;
			imgButton2.setImageBitmap(picBtr2_sc);

			if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16){
				imgButton2.setBackgroundDrawable(null);
			}else{
				imgButton2.setBackground(null);
			}
			FrameLayout.LayoutParams lp7 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp7.gravity = Gravity.TOP | Gravity.LEFT;
			lp7.leftMargin = 0;

			lp7.topMargin = currentPoint2;
			// The first assignment is replaced, so the button ends up 0.355 x width below
			// currentPoint. For example, 1018 + 383 = 1401 at 1080 with scale2 1.5 and no
			// favourites list.
			lp7.topMargin = (int)(currentPoint2 + activity.getDisplayWidth()*0.355);

			// 4% of the width is kept below the button, 43 at 1080.
			lp7.bottomMargin = (int)(activity.getDisplayWidth()*0.04);

			imgButton2.setLayoutParams(lp7);
			f.addView(imgButton2);

			imgButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same validation and single-submission order as the other start buttons.
					if(requiresAttributes){
						if(!hasRequiredFields()){
							onAppEvent(fragmentTag,"ATTR_ALERT",null);
							return;
						}else if(favoriteRequired && !hasSelectedIds()){
							onAppEvent(fragmentTag,"ATTR_ALERT",null);
							return;
						}
					}
					if(submitted) return;
					submitted = true;
					Bundle state = new Bundle();
					if(RootActivityImpl.memberInfo.getMemberNo() != null && !RootActivityImpl.memberInfo.getMemberNo().equals(""))
						state.putBoolean("ATTR_REGIST",true);
					else
						state.putBoolean("ATTR_REGIST",false);

					onAppEvent(fragmentTag, "member_regist", state);
				}
			});

		} catch (Exception e) {
			return;
		}
	}
}
