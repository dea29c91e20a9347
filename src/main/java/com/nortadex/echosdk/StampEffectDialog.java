/*
 * Shows a full-screen stamp animation around a given screen point. Four stamp images zoom and fade
 * in, then three of them spin while a fifth image pulses. All four then fade out before the dialog
 * dismisses itself and notifies a listener. Calls must come in order: show() inside
 * startStampEffect triggers onCreate, which builds every view and animation. endStampEffect must
 * follow startStampEffect because its hide step uses those objects. One static MediaPlayer plays
 * the stamp sound for every instance.
 */
package com.nortadex.echosdk;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class StampEffectDialog extends Dialog {
	private Context _context;
	
	private ImageView _stampImageView1;
	private ImageView _stampImageView2;
	private ImageView _stampImageView3;
	private ImageView _stampImageView4;
	private ImageView _effectImageView;

	/**
	 * Built once in onCreate and reused; fade-in and fade-out have one set per image so each view
	 * gets its own instance.
	 */
	private AnimationSet _fadeInAni1	= null;
	private AnimationSet _fadeInAni2	= null;
	private AnimationSet _fadeInAni3	= null;
	private AnimationSet _fadeInAni4	= null;
	private RotateAnimation _rotateAni1 = null;
	private RotateAnimation _rotateAni2	= null;
	private RotateAnimation _rotateAni3	= null;
	private AnimationSet _spinAni		= null;
	private AnimationSet _fadeOut1		= null;
	private AnimationSet _fadeOut2		= null;
	private AnimationSet _fadeOut3		= null;
	private AnimationSet _fadeOut4		= null;
	
	/**
	 * Milliseconds at which startStampEffect began; endStampEffect measures elapsed time against
	 * it.
	 */
	private long startTime		= 0;
	/**
	 * Arrives as a screen position and is turned in onCreate into an offset from the screen
	 * centre, which getImageView applies as margins.
	 */
	private Point _centerPoint;
	private StampEffectListener _listener		= null;
	/**
	 * Static, so it is created and prepared once and then reused by later dialogs.
	 */
	private static MediaPlayer _player;
	
	public StampEffectDialog(Context context, Point centerPoint) {
		super(context);
		_context = context;
		_centerPoint = centerPoint;
	}
	
	/**
	 * Scales by densityDpi/160 and truncates: 175 dp gives 350 px at 320 dpi and 262 px at 240
	 * dpi.
	 */
	private int convertDpToPixel(float dp){
	    float density = _context.getResources().getDisplayMetrics().densityDpi;
	    return (int)(dp * (density/160f));
	}
	
	/**
	 * 300 ms; each image shrinks from three times its size to normal around its centre while its
	 * alpha rises from 0 to 1.
	 */
	private AnimationSet getFadeInAni() {
		AnimationSet fadeInAni = new AnimationSet(true);
		fadeInAni.setDuration(300);
		fadeInAni.setRepeatCount(0);
		fadeInAni.addAnimation(new ScaleAnimation(3.0f, 1.0f, 3.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		fadeInAni.addAnimation(new AlphaAnimation(0.0f, 1.0f));
		return fadeInAni;
	}
	
	/**
	 * 200 ms; the image shrinks to nothing around its centre while fading out.
	 */
	private AnimationSet getFadeOutAni() {
		AnimationSet fadeOutAni = new AnimationSet(true);
		fadeOutAni.setDuration(200);
		fadeOutAni.addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		fadeOutAni.addAnimation(new AlphaAnimation(1.0f, 0.0f));
		return fadeOutAni;
	}
	
	/**
	 * Adds a square view of the given pixel width to the root; with CENTER gravity the margins
	 * move it from the screen centre to the stamp point, so _centerPoint must already hold the
	 * offset.
	 */
	private ImageView getImageView(Context context, FrameLayout root, String resource, int width) {
		ImageView imageView = new ImageView(context);
		EchossManager.setImageView(context.getPackageName(), imageView, resource);
		
		FrameLayout.LayoutParams rParams = new FrameLayout.LayoutParams(width, width);
		rParams.gravity = Gravity.CENTER;
		rParams.leftMargin = (int)_centerPoint.getX();
		rParams.topMargin = (int)_centerPoint.getY();
		
		imageView.setScaleType(ScaleType.FIT_XY);
		root.addView(imageView, rParams);
		return imageView;
	}
	
	/**
	 * Each one-second cycle grows the image from 0 to 1.2 times its size while fading it from
	 * opaque to clear, then restarts, giving an endless pulse.
	 */
	private AnimationSet getSpinAni() {
		AnimationSet spinAni = new AnimationSet(true);
		spinAni.setDuration(1000);
		ScaleAnimation scaleAni = new ScaleAnimation(0.0f, 1.2f, 0.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAni.setRepeatCount(Animation.INFINITE);
		scaleAni.setRepeatMode(Animation.RESTART);
		spinAni.addAnimation(scaleAni);
		AlphaAnimation alphaAni = new AlphaAnimation(1.f, 0.f);
		alphaAni.setRepeatCount(Animation.INFINITE);
		alphaAni.setRepeatMode(Animation.RESTART);
		spinAni.addAnimation(alphaAni);
		return spinAni;
	}
	
	/**
	 * Only the first fade-out carries the listener, so hiding, dismissing and the callback run
	 * once, when that 200 ms animation ends.
	 */
	private void hideStampEffect() {
		_effectImageView.setVisibility(View.GONE);
		
		_fadeOut1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }

			@Override
			public void onAnimationRepeat(Animation animation) { }

			@Override
			public void onAnimationEnd(Animation animation) {
				_stampImageView1.setVisibility(View.GONE);
				_stampImageView2.setVisibility(View.GONE);
				_stampImageView3.setVisibility(View.GONE);
				_stampImageView4.setVisibility(View.GONE);
				
				StampEffectDialog.this.dismiss();
				
				if(_listener != null) {
					_listener.dismissStampEffectDialog();
				}
			}
		});
		
		_stampImageView1.startAnimation(_fadeOut1);
		_stampImageView2.startAnimation(_fadeOut2);
		_stampImageView3.startAnimation(_fadeOut3);
		_stampImageView4.startAnimation(_fadeOut4);
	}
	
	private void playSound() {
        // Loads the sound only when no player exists yet; later calls just restart the already
        // prepared player.
        if (_player == null) {
        	
			try {
				_player = new MediaPlayer();
				
				// An asset descriptor from EchossManager takes priority; otherwise the bundled
				// classpath resource is copied into a file and played from there.
				AssetFileDescriptor afd = EchossManager.getStampSound();
				if (afd != null) {
					EchossLog.d("playSound() : set Asset File - " + afd.toString());
					_player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				else {
					InputStream is = StampEffectDialog.class.getClassLoader().getResourceAsStream("stamp_sound.mp3");
				    File file = new File(_context.getFilesDir()+ "stamp_sound.mp3");

				    // The copy is made only when the file is absent; an existing file is reused.
				    if (!file.exists()) {

				    	EchossLog.d("File Not Exist");

				    	OutputStream os = new FileOutputStream(file);
				        byte[] data = new byte[1024];
				        int length;

				        while ((length = is.read(data))>0) {
				            os.write(data, 0, length);
				        }

				        os.close();
				        is.close();               
				    }

				    FileInputStream in = new FileInputStream(file);

				    _player.setDataSource(in.getFD());
				    
				    in.close();
				}
			    // prepare() is synchronous, so the player is ready by the time start() runs below.
			    _player.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
		_player.setLooping(false);
        _player.start();
	}
	
	/**
	 * Runs when the first fade-in ends: images 1 to 3 rotate endlessly, image 4 stays still and
	 * the effect image becomes visible and pulses.
	 */
	private void startSpin() {
		_effectImageView.setVisibility(View.VISIBLE);
		
		_stampImageView1.startAnimation(_rotateAni1);
		_stampImageView2.startAnimation(_rotateAni2);
		_stampImageView3.startAnimation(_rotateAni3);
		_effectImageView.startAnimation(_spinAni);
	}
	
	public void endStampEffect(StampEffectListener listener) {
		_listener = listener;

		// 애니메이션 적용이 끝나지 않았더라도 1초 이상이면 바로 종료시킬수 있도록..
		long duration = Calendar.getInstance().getTimeInMillis() - startTime;
		
		// Waits a flat 1000 ms unless more than a second has passed since the start, in which case
		// it hides at once; ending 400 ms in hides at 1400 ms. The Handler binds to the calling
		// thread's looper, so this must be called from a thread that has one.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		     public void run() {
		    	 hideStampEffect();
		     }
		}, (duration > 1000) ? 0 : 1000);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Clears FLAG_DIM_BEHIND set above, so the window ends transparent with nothing behind it
		// dimmed.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// Touches outside do not close the dialog; it closes itself through hideStampEffect.
		setCanceledOnTouchOutside(false);
		
		FrameLayout root = new FrameLayout(_context);
		setContentView(root);
		
		// Stretches the window over the whole screen so the centre offset below lines up with
		// display coordinates.
		WindowManager.LayoutParams windowParams = getWindow().getAttributes();
		windowParams.width = LayoutParams.MATCH_PARENT;
		windowParams.height = LayoutParams.MATCH_PARENT;
		getWindow().setAttributes((android.view.WindowManager.LayoutParams) windowParams);
		
		// Calculate the margin relative to the screen center
		Display display =  ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Example: on a 1080 by 1920 display a point at (740, 960) becomes (200, 0), placing the
		// images 200 px right of centre.
		_centerPoint.setX((_centerPoint.getX() - SupportCompatibilityUtil.getWidth(display)/2));
		_centerPoint.setY((_centerPoint.getY() - SupportCompatibilityUtil.getHeight(display)/2));
		
		// The stamp layers are 175 dp and the effect layer 230 dp; FrameLayout draws later
		// children on top, so the effect image is uppermost.
		_stampImageView1 = getImageView(_context, root, "stamp_motion01", convertDpToPixel(175));
		_stampImageView2 = getImageView(_context, root, "stamp_motion02", convertDpToPixel(175));
		_stampImageView3 = getImageView(_context, root, "stamp_motion03", convertDpToPixel(175));
		_stampImageView4 = getImageView(_context, root, "stamp_motion04", convertDpToPixel(175));
		_effectImageView = getImageView(_context, root, "stamp_motion05", convertDpToPixel(230));
		
		_spinAni = getSpinAni();
		
		_fadeInAni1 = getFadeInAni();
		_fadeInAni2 = getFadeInAni();
		_fadeInAni3 = getFadeInAni();
		_fadeInAni4 = getFadeInAni();
		
		// Image 1 turns clockwise once every 10 s, image 2 counter-clockwise and image 3 clockwise
		// once a second, none of them stopping.
		_rotateAni1 = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		_rotateAni1.setDuration(10000);
		_rotateAni1.setRepeatCount(Animation.INFINITE);
		
		_rotateAni2 = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		_rotateAni2.setDuration(1000);
		_rotateAni2.setRepeatCount(Animation.INFINITE);
		
		_rotateAni3 = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		_rotateAni3.setDuration(1000);
		_rotateAni3.setRepeatCount(Animation.INFINITE);
		
		_fadeOut1 = getFadeOutAni();
		_fadeOut2 = getFadeOutAni();
		_fadeOut3 = getFadeOutAni();
		_fadeOut4 = getFadeOutAni();
	}

	/**
	 * Records the start time after showing and starting the sound, and keeps the effect image
	 * invisible until startSpin reveals it; only the first fade-in's end triggers the spin.
	 */
	public void startStampEffect() {
		this.show();
		this.playSound();
		
		startTime = Calendar.getInstance().getTimeInMillis();
		_fadeInAni1.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) { }
			
			public void onAnimationRepeat(Animation animation) { }
			
			public void onAnimationEnd(Animation animation) {
				startSpin();
			}
		});
		
		_stampImageView1.startAnimation(_fadeInAni1);
		_stampImageView2.startAnimation(_fadeInAni2);
		_stampImageView3.startAnimation(_fadeInAni3);
		_stampImageView4.startAnimation(_fadeInAni4);
		_effectImageView.setVisibility(View.INVISIBLE);
	}
	
	// 인터페이스.
	public interface StampEffectListener {
		/**
		 * Called after the fade-out ends and the dialog has been dismissed.
		 */
		public void dismissStampEffectDialog();
	}
}
