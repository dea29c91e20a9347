/*
 * Builds the stamp request once the inherited layout reports a stamp. It gathers the collected
 * touch data, device, service, location and cell-network fields, encrypts the whole list through
 * EchossManager and hands the result to the public onStamp overload. That overload is empty here,
 * so a subclass overrides it to receive the encrypted data. The touch buffer is cleared afterwards
 * so the next stamp starts fresh.
 */
package com.nortadex.echosdk;

import android.content.Context;
import android.location.LocationManager;
import android.util.AttributeSet;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StampBaseView extends EchossLayout {
	private Context _context = null;

	public StampBaseView(Context context) {
		super(context);

		init(context);
	}

	public StampBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public StampBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}
	
	/**
	 * Skips storing the context when rendering in the layout editor; onStamp uses the stored
	 * context to reach the location service.
	 */
	public void init(Context context) {
		if (this.isInEditMode()) {
			return;
		}
		_context = context;
	}
	
	@Override
	protected void onStamp() {
		ArrayList<NameValuePair> formData = new ArrayList<NameValuePair>();

		// Copies the parent's touch fields into a new list, so the later clear of _touchFormData
		// does not empty the data being encrypted.
		formData.addAll(_touchFormData);

		formData.add(new BasicNameValuePair("equipNo", EchossManager.getInstance(this.getContext()).getDeviceId()));
		formData.add(new BasicNameValuePair("svcCd", EchossManager.SVC_CD));
		formData.add(new BasicNameValuePair("equipTyp", "SA"));

		LocationManager lm = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
		boolean enabledGps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// Latitude and longitude stay 0.0 unless the GPS or the network provider is enabled.
		double latPoint = 0.0;
		double lngPoint = 0.0;

		if (enabledGps || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			latPoint = EchossManager.getInstance(this.getContext()).getLatPoint();
			lngPoint = EchossManager.getInstance(this.getContext()).getLngPoint();
		}

		formData.add(new BasicNameValuePair("curLati", String.valueOf(latPoint)));
		formData.add(new BasicNameValuePair("curLongti", String.valueOf(lngPoint)));
		formData.add(new BasicNameValuePair("netTyp", EchossManager._netTyp));
		formData.add(new BasicNameValuePair("mcc", EchossManager._mcc));
		formData.add(new BasicNameValuePair("mnc", EchossManager._mnc));
		formData.add(new BasicNameValuePair("lac", EchossManager._lac));
		formData.add(new BasicNameValuePair("cellId", EchossManager._cellId));
		formData.add(new BasicNameValuePair("basestationId", EchossManager._baseStationId));
		formData.add(new BasicNameValuePair("cdmaLati", EchossManager._baseStationLat));
		formData.add(new BasicNameValuePair("cdmaLongti", EchossManager._baseStationLng));
		formData.add(new BasicNameValuePair("equipTyp", "SA"));
		formData.add(new BasicNameValuePair("cl", _rawAllTouchStr));

		// Cradle use type M rejects the stamp with error S003 and returns before encryption,
		// leaving _touchFormData uncleared; type O adds an empty crdlId and continues; any other
		// value adds nothing.
		if (EchossManager.USE_SOUND_CRADLE) {
			String crdlId = EchossManager.getInstance().getCrdlUseType();
			if(crdlId != null && (crdlId.equals("M") || crdlId.equals("O"))){
				if(crdlId.equals("M")){
					onError("S003", "크래들 정보가 입력되지 않았습니다. 크래들을 확인해 주세요.");

					return;
				}
				else{
					formData.add(new BasicNameValuePair("crdlId", ""));
				}
			}
		}

		onStamp(EchossManager.getInstance(this.getContext()).encryptStampData(formData));

		if (_touchFormData != null && !_touchFormData.isEmpty()) {
			_touchFormData.clear();
		}
	}
	
	/**
	 * Hook for subclasses; receives the list returned by encryptStampData.
	 */
	public void onStamp(ArrayList<NameValuePair> encryptedFormData) {

	}
}
