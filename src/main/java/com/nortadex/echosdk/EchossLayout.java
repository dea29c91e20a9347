/*
 * Turns raw touch input on a FrameLayout into stamp attempts. dispatchTouchEvent logs each event
 * and feeds it to handleDadac, which traces the gesture and marks which pointer counts were held.
 * Once enough pointers are down, it also stores position snapshots in _pointList. On ACTION_UP or
 * ACTION_CANCEL, sendStamp checks the dot count, network, manager state, allowed pattern types and
 * the one-second gap, fills _touchFormData from the snapshots and device metrics, and ends in the
 * onStamp or onError hook. resetPoints clears the per-gesture state after each attempt, and child
 * views still receive events through handleDispatchTouchEventResult.
 */
package com.nortadex.echosdk;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.nortadex.echosdk.net.NetworkCheck;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EchossLayout extends FrameLayout {
	private Context _context;
	protected static int CIRCLE_SIZE = 60;
	private DisplayMetrics _metrics;

	private boolean inputEnabled = true;

	private boolean _applyStampingEffect = false;
	private StampEffectDialog _stampEffectDialog = null;
	private boolean _enableMultiTouch = false;

	// 두 손가락에 의한 확대/축소 동작 시, 두 점만 찍힌 터치는 무시한다.
	boolean bIgnoreTwoPointTouch = false;
	
	/**
	 * Used only when multi-touch is off: a pointer-down that pushes the count above this value
	 * reaches child views as ACTION_CANCEL.
	 */
	private int allowingTouchPointCount = 1;
	/**
	 * Event time of the last ACTION_DOWN; every elapsed time in the trace and in the log line is
	 * measured from it.
	 */
	private long downStartTime = 0;
	/**
	 * Elapsed milliseconds at the previous non-move event; handleDadac measures the next gap from
	 * it.
	 */
	private int exTouchTime = 0;
	/**
	 * Pointer count at the previous non-move event, which is the count marked as held when the
	 * next gap is long enough.
	 */
	private int exTouchCount = 0;
	/**
	 * Last pointer count handled in the release phase, so the same count is not marked or
	 * reordered twice; reset to 5 at every ACTION_DOWN.
	 */
	private int upCount = 5; 

	private boolean exTouchStatusDown = true;	//처음부터 터치되어있는 상태라고 가정하고 처리한다.
	private int multiTouchStandCountForReordering = 0;	//순서를 변경한다. 
														//3,4,5점이 터치되었는데 3개가 떨어지고 2개가 터치될 경우 기억해야 한다.
	
	private boolean[] _touchPatternType = new boolean[EchossManager.MAX_POINT_COUNT];
	/**
	 * Highest pointer count recorded in the current gesture; sendStamp compares it, plus extras,
	 * against the detect, show-message and auth dot counts.
	 */
	int _maxTouchCnt = 0;
	/**
	 * Snapshots of pointer positions, one list of MAX_POINT_COUNT entries per recorded event, with
	 * unused slots filled by (-1, -1, -1).
	 */
	ArrayList<ArrayList<EchossPoint>> _pointList = new ArrayList<ArrayList<EchossPoint>>();
	/**
	 * Newest largest pointer set seen while the count is at least the detect count but below the
	 * auth count; it is never added to _pointList.
	 */
	ArrayList<EchossPoint> _lastTouchList = new ArrayList<EchossPoint>();
	/**
	 * Rebuilt by sendStamp just before onStamp, so an onStamp override can read the model, metrics
	 * and p_x/p_y/s_ values of the accepted stamp.
	 */
	public ArrayList<NameValuePair> _touchFormData = null;
	/**
	 * Wall-clock time of the last accepted stamp, 0 when there is none; a stamp within 1000 ms of
	 * it is rejected.
	 */
	protected long _prevStampTime = 0;
	/**
	 * Gesture trace; null until the first ACTION_DOWN and emptied at each one.
	 */
	protected String _rawAllTouchStr = null;

	/**
	 * Each constructor runs initData after the FrameLayout setup.
	 */
	protected EchossLayout(Context context) {
		super(context);
		initData(context);
	}

	protected EchossLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData(context);
	}

	protected EchossLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initData(context);
	}
	
	/**
	 * Matches the full action first, so a pointer event for index 0 is named directly. For other
	 * indexes the pointer index sits in the high bits, so the default case falls back to the
	 * masked action. Example: a second finger down gives 0x0105, no case matches, and the mask
	 * yields ACTION_POINTER_DOWN, "Pointer Down". Any other action returns an empty string.
	 */
	public static String eventActionToString(MotionEvent event) {
		String prefix			= "";
		switch(event.getAction()) {
			case MotionEvent.ACTION_CANCEL:
				prefix			="Cancel";
				break;
			case MotionEvent.ACTION_DOWN:
				prefix			="Down";
				break;
			case MotionEvent.ACTION_MOVE:
				prefix			="Move";
				break;
			case MotionEvent.ACTION_UP:
				prefix			="Up";
				break;
			case MotionEvent.ACTION_OUTSIDE:
				prefix			="Outside";
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				prefix			="Pointer Down";
				break;
			case MotionEvent.ACTION_POINTER_UP:
				prefix			="Pointer Up";
				break;
			default:
				{
					int actionMasked = event.getActionMasked();
					switch(actionMasked) {
						case MotionEvent.ACTION_POINTER_DOWN:
							prefix			="Pointer Down";
							break;
						case MotionEvent.ACTION_POINTER_UP:
							prefix			="Pointer Up";
							break;
					}
				}
				break;
		}
		
		return prefix;
	}
	
	/**
	 * Averages the points of the first snapshot whose x and y are both positive, which leaves out
	 * the -1 padding; cnt is forced to 1, so no usable point gives (0, 0). Example: (100, 200),
	 * (300, 400) and (-1, -1) give (200, 300). _pointList must not be empty.
	 */
	private EchossPoint getCenterPoint() {
		EchossPoint p = new EchossPoint(0, 0, 0);
		int cnt = 0;
		for(EchossPoint t : _pointList.get(0)){
			if( t.x > 0 && t.y > 0 ){
				p.x += t.x;
				p.y += t.y;
				EchossLog.d("Center Point Add : " + t.x + "," + t.y);
				cnt++;
			}
		}
		if( cnt == 0 ) cnt = 1;
		p.x /= cnt;
		p.y /= cnt;
		
		EchossLog.d("Center Point : " + p.x + "," + p.y);
		
		return p;
	}

	/**
	 * Runs for every tracked event before the stamp decision, so the pattern flags and trace
	 * already include the current event.
	 */
	private void handleDadac(MotionEvent event)
	{
		int nPointerCount				= event.getPointerCount();
		long curTime					= 0;
		int diffTime					= 0;
		
		// A new gesture resets the timing, the pattern phase and the trace.
		if( event.getAction() == MotionEvent.ACTION_DOWN ){
			downStartTime				= event.getEventTime();
			exTouchCount				= 0;
			exTouchStatusDown			= true;
			exTouchTime					= 0;
			upCount						= 5;
			_rawAllTouchStr				= "";
		}
		
		// The trace is empty after ACTION_DOWN, so recording starts at the first pointer-down and
		// then covers every event until the next ACTION_DOWN.
		if( _rawAllTouchStr.equals("") == false || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN){
			diffTime = (int) (event.getEventTime() - downStartTime);
			String actStr = "D";
			// ACTION_DOWN and pointer-down both keep "D".
			if( event.getAction() == MotionEvent.ACTION_MOVE ) actStr = "M";
			else if( event.getAction() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ) actStr = "U";
			
			// 형식 : 포인터수+경과시간(+동작,X좌표,Y좌표)...^
			_rawAllTouchStr += nPointerCount + "+" + String.format("%03d", diffTime);
			
			// After the count and time, e.g. "2+045" for two pointers 45 ms after the first down,
			// each pointer adds its action and coordinates.
			for( int t = 0; t < nPointerCount; t++){
				_rawAllTouchStr += "+" + actStr + "," + event.getX(t) + getLeft() + "," + event.getY(t) + getTop();
			}
			
			_rawAllTouchStr += "^";
		}
		
		// Only down and up events change the pattern state; moves only add to the trace.
		if( event.getAction() != MotionEvent.ACTION_MOVE ){
			curTime						= event.getEventTime();
			diffTime					= (int) (curTime - downStartTime);
			
			// The previous pointer count counts as held only if it lasted longer than
			// DADAC_TIME_INTERVAL_GAP. Example: three fingers down by 20 ms and the first lift at
			// 600 ms give a gap of 580 ms; if that exceeds the constant, index 3 is marked and 3
			// is remembered for reordering.
			if( diffTime > ( exTouchTime + EchossManager.DADAC_TIME_INTERVAL_GAP ) ){
				// _touchPatternType is indexed by pointer count. Before the first pointer-up, the
				// count that was held is the previous one, exTouchCount.
				if( exTouchStatusDown == true ){
					//터치된 상태였으니, 새로운 상태를 측정한다.
					if( exTouchCount < EchossManager.MAX_POINT_COUNT )
						_touchPatternType[exTouchCount]			= true;
					
					if( multiTouchStandCountForReordering == 0 && exTouchCount > 1 ) multiTouchStandCountForReordering = exTouchCount;
				}
				else{
					// In the release phase the current count is marked, since a pointer-up still
					// reports the count from before the lift.
					if( upCount != nPointerCount ){
						if( nPointerCount < EchossManager.MAX_POINT_COUNT )
							_touchPatternType[nPointerCount]		= true;
						// 손가락이 떨어져 포인터 수가 줄면, 남은 점들의 순서를 재조합한다.
						if( multiTouchStandCountForReordering > nPointerCount ){
							reorderForDadac( event );
							multiTouchStandCountForReordering		= nPointerCount;
						}
						upCount										= nPointerCount;
					}
				}
			}
			
			// Stored for every non-move event, whether or not the gap was long enough, so each gap
			// is measured from the last change.
			exTouchTime					= diffTime;
			exTouchCount				= nPointerCount;
			
			// The first pointer-up switches to the release phase; only a new ACTION_DOWN switches
			// back.
			if( exTouchStatusDown == true && event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ) exTouchStatusDown = false;
		}
	}
	
	/**
	 * With multi-touch on, the children's result is returned as is; otherwise the children still
	 * get the event, but b_ret is returned.
	 */
	private boolean handleDispatchTouchEventResult(MotionEvent event, boolean b_ret){
		if( _enableMultiTouch ) return super.dispatchTouchEvent(event);
		
		if(event.getPointerCount() > allowingTouchPointCount && event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN){
			// 허용 개수보다 많은 포인터가 눌리면 하위 뷰에는 취소로 전달한다.
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		super.dispatchTouchEvent(event);
		
		return b_ret;
	}

	/**
	 * In edit mode nothing is set up and _touchFormData stays null; sendStamp recreates it if
	 * needed.
	 */
	private void initData(Context context) {
		if (this.isInEditMode())
			return;

		_context = context;
		_touchFormData = new ArrayList <NameValuePair>();
		resetPoints();
	}
				
	/**
	 * Called when fingers lift below the remembered count, so entry order in the snapshots follows
	 * the pointers still down. The reference is the first snapshot with no more than five entries
	 * and a filled fifth one; without such a snapshot nothing changes.
	 */
	private void reorderForDadac( MotionEvent event )
	{
		int setUseCount						= 5;
		
		int usingPointCount					= event.getPointerCount();
		int usingPointIndex					= -1;
		for( int tIdx = 0; tIdx < _pointList.size(); tIdx++ ){
			ArrayList<EchossPoint> tmpEp	= _pointList.get(tIdx);
			if( tmpEp.size() > setUseCount || tmpEp.get(setUseCount-1).x == -1 ) continue;
			else{
				usingPointIndex				= tIdx;
				break;
			}
		}

		if( usingPointIndex == -1 ) return;	//종료한다.
		
		// For each current pointer, holds the reference entry with the smallest Manhattan
		// distance, starting from a bound of 9999.
		int[] reorderedIndex				= new int[usingPointCount];

		ArrayList<EchossPoint> tmpEp		= _pointList.get(usingPointIndex);
		for( int tIdx = 0; tIdx < usingPointCount; tIdx++ ){
			float nLeastDifference			= 9999;
			float nowX						= event.getX(tIdx);
			float nowY						= event.getY(tIdx);
			
			reorderedIndex[tIdx]			= -1;
			
			for( int tIdx2 = 0; tIdx2 < setUseCount; tIdx2++){
				EchossPoint p				= tmpEp.get(tIdx2);
				float currentDifference		= Math.abs( nowX - p.x ) + Math.abs( nowY - p.y );
				
				if( currentDifference < nLeastDifference ){
					nLeastDifference		= currentDifference;
					reorderedIndex[tIdx]	= tIdx2;
				}
			}
		}

		// Reference indexes that no pointer matched, kept in ascending order.
		ArrayList<Integer> nList			= new ArrayList<Integer>();
		for( int t = 0; t < setUseCount; t++) nList.add(t);
		
		for( int t = 0; t < usingPointCount; t++ ){
			int nCnt						= nList.size();
			for( int t2 = 0; t2 < nCnt; t2++){
				if( reorderedIndex[t] == nList.get(t2) ){
					nList.remove(t2);
					break;
				}
			}
		}
		
		// Matched indexes come first, then the rest. Example: two pointers nearest entries 3 and 1
		// give the order 3, 1, 0, 2, 4.
		ArrayList<Integer> reorderedIndexList		= new ArrayList<Integer>();
		for( int t = 0; t < usingPointCount; t++ )
			reorderedIndexList.add( reorderedIndex[t] );
		
		for( int t = 0; t < nList.size(); t++)
			reorderedIndexList.add( nList.get(t) );
		
		// Every snapshot that passes the same test is rebuilt in that order and put back at its
		// own position, so the order of the snapshots is kept.
		for( int pIdx = 0; pIdx < _pointList.size(); pIdx++ ){
			tmpEp							= _pointList.get(pIdx);
			if( tmpEp.size() > setUseCount || tmpEp.get(setUseCount-1).x == -1 ) continue;
			
			ArrayList<EchossPoint> newEpList	= new ArrayList<EchossPoint>();
			
			for( int t = 0; t < reorderedIndexList.size(); t++){
				newEpList.add( tmpEp.get( reorderedIndexList.get(t) ) );
			}
			
			_pointList.remove( pIdx );
			_pointList.add( pIdx, newEpList );
		}

	}

	/**
	 * Clears the per-gesture stamp state; _rawAllTouchStr, _lastTouchList, downStartTime and
	 * _prevStampTime are left as they are.
	 */
	private void resetPoints() {
		_pointList.clear();
		_maxTouchCnt = 0;
		multiTouchStandCountForReordering		= 0;
		for( int t = 0; t < EchossManager.MAX_POINT_COUNT; t++ ) _touchPatternType[t]		= false;
	}

	/**
	 * Returns false when there are too few dots, no network or a disabled manager, which lets
	 * dispatchTouchEvent go on to record and forward the event normally; every other outcome
	 * returns true. extras raises each dot threshold and is subtracted in the logged count; the
	 * only call passes 0. Every path ends in resetPoints.
	 */
	private boolean sendStamp( MotionEvent event, int extras ) {
		// Below the detect count the touch is dropped with no error and no log.
		if( _maxTouchCnt < ( EchossManager.getTouchDetectDotCount() + extras ) ){
			// 초기화.
			resetPoints();
			return false;
		}
		else{
			// 네트워크 불가능시 네트워크 에러를 호출하고 끝낸다.
			if (!NetworkCheck.isAvailable(_context)) {
				onError("S003", EchossManager
						.getInstance().getErrorMsg("S003"));

				// 초기화.
				resetPoints();
				return false;
				
			} else {
				
				// A disabled manager reports B002 for an excepted model and B001 otherwise.
				if (!EchossManager.isEnabled()) {
					if (EchossManager.isExceptModel()) {
						onError("B002", EchossManager
								.getInstance().getErrorMsg("B002"));
					} else {
						onError("B001", EchossManager
								.getInstance().getErrorMsg("B001"));
					}

					// 초기화.
					resetPoints();

					return false;
				}else{
					
					// _pointList gets snapshots only once a touch reaches the auth dot count, so
					// an empty list here means the touch stayed below it.
					if( _pointList.size() > 0 ){
						
						{
							// Null only when initData returned early in edit mode.
							if( _touchFormData == null ) _touchFormData = new ArrayList <NameValuePair>();
							_touchFormData.clear();
							_touchFormData.add(new BasicNameValuePair(
									"modlNm", Build.MODEL)); // 모델명
							// Metrics are sent only after init has been called.
							if( _metrics != null){
								_touchFormData.add(new BasicNameValuePair("dpi", String.valueOf( _metrics.densityDpi )));
								_touchFormData.add(new BasicNameValuePair("density", String.valueOf( _metrics.density )));
								_touchFormData.add(new BasicNameValuePair("xdpi", String.valueOf( _metrics.xdpi )));
								_touchFormData.add(new BasicNameValuePair("ydpi", String.valueOf( _metrics.ydpi )));
								_touchFormData.add(new BasicNameValuePair("hpic", String.valueOf( _metrics.heightPixels )));
								_touchFormData.add(new BasicNameValuePair("wpic", String.valueOf( _metrics.widthPixels )));
							}
							
							// 최대 점 개수만큼 찍힌 경우, 빈 점(-1)이 포함된 목록은 제외한다.
							if( _maxTouchCnt >= ( EchossManager.MAX_POINT_COUNT + extras ) ){
								// Walks backwards so that removing a list does not shift the ones
								// not yet checked.
								for( int pIdx = _pointList.size()-1; pIdx >= 0; pIdx--){
									ArrayList<EchossPoint> epList = _pointList.get(pIdx);
									boolean		isDelList = false;
									for( int t = 0; t < epList.size(); t++ ){
										if( epList.get(t).x < 0 ){
											isDelList = true;
											break;
										}
									}
									if( isDelList ) _pointList.remove(pIdx);
								}
							}
							
							// Five slots give p_x1..p_x5, p_y1..p_y5 and s_1..s_5, each a
							// comma-joined series from getStringData; each snapshot must hold at
							// least five entries.
							for(int t = 0; t < 5; t++ ){
								EchossPointStr epStr = getStringData(t, extras);
								_touchFormData.add(new BasicNameValuePair("p_x" + (t+1), epStr.x));
								_touchFormData.add(new BasicNameValuePair("p_y" + (t+1), epStr.y));
								_touchFormData.add(new BasicNameValuePair("s_" + (t+1), epStr.size));
							}
						}
						
						// Wall-clock time, unlike the event times used elsewhere, so the gap check
						// works across gestures.
						long setTime = Calendar.getInstance().getTimeInMillis();

						// 허용된 패턴 유형이 실제 터치 중에 나타났는지 확인한다.
						if( EchossManager.allowPatternType(0) == false )
						{
							// Reached only when type 0 is not allowed; every other allowed pointer
							// count must then have been held. Example: if counts 3 and 5 are
							// allowed and only 3 was held, index 5 fails and S001 is raised.
							for( int nIdx = 1; nIdx < EchossManager.MAX_POINT_COUNT; nIdx++ )
							{
								if( EchossManager.allowPatternType( nIdx ) == true && _touchPatternType[nIdx] == false )
								{
									EchossLog.d("FINTERING : " + nIdx + " -- " + _touchPatternType[nIdx]);
									
									//올바르지 않은 입력입니다.
									onError("S001",
											EchossManager.getInstance()
													.getErrorMsg("S001"));
															
									// 초기화.
									resetPoints();
									
									// Returns true, so the event is treated as handled even though
									// no stamp was accepted.
									return true;
								}
							}
						}

						// A second stamp within a second is refused; _prevStampTime is cleared so
						// the next attempt is checked afresh.
						if( _prevStampTime != 0 && ( ( setTime - _prevStampTime ) < 1000 ) )
						{
							EchossManager.getInstance().enQueueLog(_context,
									( _maxTouchCnt - extras ),
									(extras == 1) ? true : false, "1");

							// 시간차 에러
							onError("S002", EchossManager
									.getInstance().getErrorMsg("S002"));
							
							//초기화.
							resetPoints();
							_prevStampTime = 0;
							
							return true;
						}
						// Set only after the pattern and gap checks pass, so rejected attempts do
						// not start a new interval.
						_prevStampTime = setTime;
						
						// -- 도장 팁 표시 --- 
						if( _applyStampingEffect && EchossManager.getAllowAuthDotCount() <= _maxTouchCnt ){		//인증 허용 점 개수를 만족해야 표시.
							// The effect needs the auth dot count and is centred on the average of
							// the first snapshot's points.
							EchossPoint cP = getCenterPoint();
							_stampEffectDialog = new StampEffectDialog(_context, 
									new Point(cP.x, cP.y)
									);
								_stampEffectDialog.startStampEffect();
						}
							
							EchossManager.getInstance().enQueueLog(_context,
									( _maxTouchCnt - extras ),
									(extras == 1) ? true : false, "1");
							// onStamp runs after the form data is filled; isOnStamp then stops a
							// later up or cancel in this gesture from stamping again.
							onStamp();
							isOnStamp = true;

						//초기화.
						resetPoints();
					} else {
						// 잘못된 입력.
		                if (bIgnoreTwoPointTouch) {
		                	//2개만 찍혔을 때는 제외한다.
		                	if( _maxTouchCnt == extras + 2 ){
		                		// 초기화.
		    					resetPoints();
		    					// Exactly two dots, as a pinch gives, end here without the error
		    					// or the log.
		    					return true;
		                	}
		                }
					
	                	// The error is shown only from the show-message dot count upward, but the
	                	// attempt is logged either way.
	                	if( _maxTouchCnt >= EchossManager.getShowMsgDotCount() ){
							onError("S001", EchossManager
									.getInstance().getErrorMsg("S001"));
						}
						
						EchossManager.getInstance().enQueueLog(_context,
								( _maxTouchCnt - extras ),
								(extras == 1) ? true : false, "1");

						// 초기화.
						resetPoints();

						return true;
					}
				}
			}
		}

		return true;
	}

	public void applyStampingEffect(boolean bApply) {
		_applyStampingEffect = bApply;
	}

	/**
	 * Set after a stamp, cleared at ACTION_DOWN.
	 */
	boolean isOnStamp = false;
	/**
	 * Order matters: log, trace the gesture, try to stamp on up or cancel, then record a snapshot
	 * for the current pointer count and forward the event to the children.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// With input off, events go straight to the children with no tracking.
		if(inputEnabled == false)
			return super.dispatchTouchEvent(ev);

		float xValue = -1;
		float yValue = -1;
		String displayText = "e:[" + eventActionToString(ev) + "] Count:[" + ev.getPointerCount() + "] T:[" + ( ev.getEventTime() - downStartTime ) + "] ";

		int jj = ev.getPointerCount();
		for (int i = 0; i < jj; i++) {
			// Positions are offset by getLeft and getTop into the parent's coordinates, as in
			// every snapshot.
			xValue = ev.getX(i) + (getLeft());
			yValue = ev.getY(i) + (getTop());
			displayText += " | " + String.format("%.0f,%.0f", xValue, yValue);
		}

		onLogData(displayText);

		EchossLog.d("echosdk", displayText + " \n");

		handleDadac( ev );
		
		boolean retValue = false;

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			isOnStamp = false;
		}

     	// Compares the full action, so pointer events fall through to the counting below.
     	switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				if( isOnStamp ) {
					return handleDispatchTouchEventResult(ev, true);
				}
				// A false result breaks out, so the up event is counted and forwarded like any
				// other.
				retValue = sendStamp(ev, 0);
				if( retValue )
					return	handleDispatchTouchEventResult(ev, retValue);
				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				// With USE_TOUCHMOVE, moves are also recorded as snapshots; otherwise they are
				// only forwarded.
				if( EchossManager.USE_TOUCHMOVE )
					break;
				
				return handleDispatchTouchEventResult(ev, true);
			}
		}

		int pointerNo = ev.getPointerCount();
		
		if ( pointerNo >= EchossManager.getAllowAuthDotCount() ) {
			// A snapshot is taken only while the count is not below the maximum so far, so events
			// after a finger lifts are not recorded. Example: with an auth count of 3, counts 3,
			// 4, 5, 5, 4 give four snapshots.
			if( _maxTouchCnt <= pointerNo ){
				_maxTouchCnt			= pointerNo;
				
				ArrayList<EchossPoint> pointsList = new ArrayList<EchossPoint>();
				_pointList.add( pointsList );

				// Slots past the pointer count are padded with (-1, -1, -1), so every snapshot has
				// MAX_POINT_COUNT entries.
				for (int i = 0; i < EchossManager.MAX_POINT_COUNT; i++) {
					if( i > pointerNo - 1 )
						pointsList.add( new EchossPoint( -1, -1, -1 ) );
					else{
						EchossPoint ep		= new EchossPoint( ev.getX(i) + (getLeft()), ev.getY(i) + (getTop()), ev.getSize(i) );
						pointsList.add( ep );
					}
				}
			}

			return handleDispatchTouchEventResult(ev, true);
		}
		
		
		else if( EchossManager.getTouchDetectDotCount() <= pointerNo ){
			// While the count stays below the auth count, _pointList stays empty, so sendStamp
			// reports invalid input.
			if( _maxTouchCnt <= pointerNo ){
				_maxTouchCnt			= pointerNo;
				
				_lastTouchList.clear();
				
				for(int i = 0; i < pointerNo; i++){
					EchossPoint ep		= new EchossPoint( ev.getX(i) + (getLeft()), ev.getY(i) + (getTop()), ev.getSize(i) );
					_lastTouchList.add( ep );
				}
			}
		}
		

		// In single-touch mode, pointer-down, pointer-up and multi-pointer moves go through the
		// pointer filter; everything else goes to the children unchanged.
		if( _enableMultiTouch == false && 
				( ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP || 
						ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || 
								( pointerNo > 1 && ev.getAction() == MotionEvent.ACTION_MOVE ) ) ){
			return handleDispatchTouchEventResult(ev, true);
		}
		EchossLog.d("echosdk", "dispatchTouchEvent : 307");
		return super.dispatchTouchEvent(ev);
	}
	
	public void enableMultiTouch( boolean isUseMultiTouch )
	{
		_enableMultiTouch = isUseMultiTouch;
	}
	
	public int getAllowingTouchPointCount()
	{
		return allowingTouchPointCount;
	}
	
	public boolean getInputStamp()
	{
		return inputEnabled;
	}
	
	/**
	 * Joins the values at locationIndex from the first, second-to-last and last snapshots, or from
	 * fewer when there are fewer. Example: four snapshots use 0, 2 and 3; two use 0 and 1. Padding
	 * slots show as -1.0. _pointList must not be empty, and extras is not read.
	 */
	public EchossPointStr getStringData( int locationIndex, int extras )
	{
		int maxPointListCount	= _pointList.size();
	
		String stampX, stampY, stampSize;
		if( maxPointListCount >= 3 ){
			stampX				= String.valueOf( _pointList.get( 0 ).get(locationIndex).x ) + "," +
									String.valueOf( _pointList.get( maxPointListCount - 2 ).get(locationIndex).x ) + "," +
									String.valueOf( _pointList.get( maxPointListCount - 1 ).get(locationIndex).x );
			stampY				= String.valueOf( _pointList.get( 0 ).get(locationIndex).y ) + "," +
									String.valueOf( _pointList.get( maxPointListCount - 2 ).get(locationIndex).y ) + "," +
									String.valueOf( _pointList.get( maxPointListCount - 1 ).get(locationIndex).y );
			stampSize			= String.valueOf( _pointList.get( 0 ).get(locationIndex).size ) + "," +
									String.valueOf( _pointList.get( maxPointListCount - 2 ).get(locationIndex).size ) + "," +
									String.valueOf( _pointList.get( maxPointListCount - 1 ).get(locationIndex).size );
		}
		else if( maxPointListCount >= 2 ){
			stampX				= String.valueOf( _pointList.get( 0 ).get(locationIndex).x ) + "," +
									String.valueOf( _pointList.get( maxPointListCount - 1 ).get(locationIndex).x );
			stampY				= String.valueOf( _pointList.get( 0 ).get(locationIndex).y ) + "," +
									String.valueOf( _pointList.get( maxPointListCount - 1 ).get(locationIndex).y );
			stampSize			= String.valueOf( _pointList.get( 0 ).get(locationIndex).size ) + "," +
									String.valueOf( _pointList.get( maxPointListCount - 1 ).get(locationIndex).size );
		} else{
			stampX				= String.valueOf( _pointList.get( 0 ).get(locationIndex).x );
			stampY				= String.valueOf( _pointList.get( 0 ).get(locationIndex).y );
			stampSize			= String.valueOf( _pointList.get( 0 ).get(locationIndex).size );
		}

		return new EchossPointStr( stampX, stampY, stampSize );

	}
	
	public void ignoreMultitouchZoomAction( boolean isIgnore )
	{
		bIgnoreTwoPointTouch = isIgnore;
	}

	/**
	 * Must be called before stamping for the dpi, density and pixel fields to be sent.
	 */
	public void init(DisplayMetrics metrics) {
		_metrics = metrics;
	}
	
	public boolean isEnableMultiTouch()
	{
		return _enableMultiTouch;
	}

	/**
	 * Hook for subclasses that receives code S001, S002, S003, B001 or B002 with the manager's
	 * message; does nothing here.
	 */
	public void onError(String key, String message) {

	}

	/**
	 * Hook that receives the one-line description of each tracked event.
	 */
	public void onLogData(String message) {

	}

	/**
	 * Hook called once per accepted stamp, with _touchFormData already filled.
	 */
	protected void onStamp() {

	}
	
	public void setAllowingTouchPointCount(int count)
	{
		allowingTouchPointCount = count;
	}
	
	/**
	 * False makes dispatchTouchEvent skip all tracking and stamping.
	 */
	public void setInputStamp(boolean isInput)
	{
		inputEnabled = isInput;
	}
	
	/**
	 * Ends the running effect and drops the reference at once; the listener runs when the dialog
	 * is dismissed. With no running effect nothing happens and the listener is not called.
	 */
	public void stopStampingEffect(final StampEffectListener listener) {
		if( _stampEffectDialog != null ){
			_stampEffectDialog.endStampEffect( new StampEffectDialog.StampEffectListener() {
				@Override
				public void dismissStampEffectDialog() {
					if( listener != null )
						listener.finishedStampingEffect();
				}
			});
			_stampEffectDialog = null;
		}
	}
	
	public interface StampEffectListener {
		void finishedStampingEffect();
	};
	
	/**
	 * Inner class, so each instance needs an EchossLayout; size comes from MotionEvent.getSize,
	 * and -1 in every field marks an empty slot.
	 */
	protected class EchossPoint
	{
		public EchossPoint(float setX, float setY, float setSize) {
			x = setX;
			y = setY;
			size = setSize;
		}

		public float x;
		public float y;
		public float size;
	};
	
	/**
	 * Holds the comma-joined series built by getStringData.
	 */
	protected class EchossPointStr
	{
		public EchossPointStr(String setX, String setY, String setSize) {
			x = setX;
			y = setY;
			size = setSize;
		}

		public String x;
		public String y;
		public String size;
	};
}
