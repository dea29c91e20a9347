/*
 * Picks API-level-appropriate calls for reading display size and setting image alpha, based on the
 * SDK level read once when the class loads.
 */
package com.nortadex.echosdk;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.Display;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class SupportCompatibilityUtil {

	private static int cntApiVersion = Build.VERSION.SDK_INT;

	protected static int getHeight(Display display)
	{
		// Before API 13 Display has no getSize, so the older width and height getters are used.
		if(cntApiVersion < Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			return display.getHeight();
		}
		else
		{
			android.graphics.Point size = new android.graphics.Point();
			
			display.getSize(size);
			
			return size.y;
		}		
	}
	
	protected  static int getWidth(Display display)
	{
		if( cntApiVersion < Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			return display.getWidth();
		}
		else
		{
			android.graphics.Point size = new android.graphics.Point();
			display.getSize(size);
			return size.x;
		} 
	}

	protected static void setAlpha(ImageView iv, int alpha) {
		// From API 16 setImageAlpha sets the image's alpha; older versions use setAlpha(int), both
		// taking 0 to 255.
		if (cntApiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			iv.setImageAlpha(alpha);
		} else {
			iv.setAlpha(alpha);
		}
	}
}
