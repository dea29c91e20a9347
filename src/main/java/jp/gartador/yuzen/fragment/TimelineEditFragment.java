/*
 * Builds a screen for editing one timeline entry. The screen has a header, four image slots in a
 * two-by-two grid, a comment panel, a date label, a text field, and a delete button when an
 * existing entry is edited. onCreate reads the date, id and date mode from the fragment arguments
 * and looks up the stored entry. onCreateView builds the views, then fillFromEntry requests the
 * entry's images; onImageLoaded places each one in the slot whose id matches. Tapping a slot
 * records pendingSlot and goes through the permission steps, and onImagePicked fills that slot.
 * The pending flag makes a slot tap do nothing while it is true, and buildBaseParams and
 * buildSubmitParams turn the state into a query string.
 */
package jp.gartador.yuzen.fragment;

import app.api.PalletImageCallbacks;
import app.model.TimelineParser;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import app.util.UriSizeHelper;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.utils.PermissionObserver;

import kotlin.Unit;

/**
 * Implements ImageLoadListener so that requestHelper, which is created in onCreate with this
 * fragment as its listener, reports fetched images back through onImageLoaded.
 */
public class TimelineEditFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener {
	
	/**
	 * Date text from the TIMELINE_DATE argument, with parts separated by "/". It is split on "/"
	 * in several places and indexed up to [2], so it needs at least three parts or an
	 * ArrayIndexOutOfBoundsException follows.
	 */
	String dateString;
	/**
	 * -1 marks a new entry in this code: onCreate looks nothing up, no delete button is added, and
	 * neither params builder adds an "id=" field.
	 */
	int timelineId;
	/**
	 * Stays null for a new entry, when no item has the id, or when the matching item's content
	 * equals the install text; fillFromEntry then does nothing.
	 */
	TimelineParser.TimelineItem timelineEntry = null;
	/**
	 * 0 means dateString is parsed as yyyy/MM/dd and reformatted for the locale in
	 * buildBaseParams; 1 makes buildLayout show dateString unchanged whatever the locale.
	 */
	int dateDetailMode = 0;

	RootActivityImpl activity;
	Resources resources;

	RelativeLayout rootLayout;
	/**
	 * Factor set in buildLayout; every margin below is a design coordinate multiplied by it, so
	 * with a factor of 0.5 a top margin of 80 becomes 40 pixels.
	 */
	float density;

	ImageView addButton1, addButton2, addButton3, addButton4;
	ImageView pickedImage1, pickedImage2, pickedImage3, pickedImage4;

	EditText editText;
	PalletImageCallbacks requestHelper;

	/**
	 * Server-side image ids per slot: -1 means nothing, 0 means a picture was picked locally but
	 * has no id yet, and only values above 0 are sent or matched against loaded images.
	 */
	int imageId1 = -1, imageId2 = -1, imageId3 = -1, imageId4 = -1;
	/**
	 * True from the moment a slot gets a locally picked picture until assignImageId hands that
	 * slot an id; hasAnyImage, getSelectedUri and getImagesTotalSize read these flags.
	 */
	boolean hasImage1 = false, hasImage2 = false, hasImage3 = false, hasImage4 = false;

	/**
	 * Slot number 1 to 4 set by a slot tap before pickImage runs; onImagePicked reads it to choose
	 * the slot and resets it to 0, and 0 or any other value makes onImagePicked change no slot.
	 */
	int pendingSlot = 0;
	/**
	 * Size of the scaled camera icon, recorded by buildLayout.
	 */
	int iconHeight = 0, iconWidth = 0;

	/**
	 * Cleared in every onStart; requestStoragePermission sets it after asking the system, so
	 * without a rationale the system prompt is shown at most once per start.
	 */
	private boolean permissionRequested = false;
	/**
	 * Busy flag: while true, slot taps are ignored. acquireBusy sets it; onCreate, the delete
	 * button and a rejected buildSubmitParams clear it.
	 */
	boolean pending = false;

	/**
	 * Content Uris of locally picked pictures, used by getSelectedUri and getImagesTotalSize for
	 * slots whose hasImage flag is still set.
	 */
	Uri imageUri1, imageUri2, imageUri3, imageUri4;

	/**
	 * Adds every child view to the timeline_edit_frame inside the scroll view, positioning each
	 * with FrameLayout top and left margins. It must run before fillFromEntry, which writes into
	 * editText and the slot ids.
	 */
	private void buildLayout() {
		ScrollView scroll = rootLayout.findViewById(R.id.scrollView1);
		FrameLayout frame = scroll.findViewById(R.id.timeline_edit_frame);
		// Computed once here and reused for every margin in this method; onImagePicked computes
		// the same product again.
		density = activity.getLastTouchX() * activity.getScrollY();
		String headerText = resources.getString(R.string.timeline_edit_title);
		final TextView header = new TextView(getActivity());
		// Text size uses the same activity.getScrollY() factor that scales every bitmap below.
		header.setTextSize(16.0F * activity.getScrollY());
		header.setGravity(Gravity.CENTER_HORIZONTAL);
		header.setTextColor(Color.BLACK);
		header.setText(headerText);
		FrameLayout.LayoutParams headerLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		headerLp.gravity = Gravity.TOP;

		headerLp.topMargin = (int) (18 * density);
		header.setLayoutParams(headerLp);
		frame.addView(header);
		// Six dp in pixels, for example 18 pixels at a display density of 3.0. Each preview is
		// this much smaller than its button so the button's frame stays visible around it.
		int decrement = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0F, getActivity().getResources().getDisplayMetrics());
		// The icon is rescaled only when the factor differs from 1.0; otherwise the loaded bitmap
		// is used directly.
		File btn1 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/add_history_icon_camera.png");
		final Bitmap btn1Bm = DensityImageLoader.loadBitmap(btn1.getAbsolutePath());
		Bitmap scaledBtnBm = btn1Bm;
		if (activity.getScrollY() != 1.0F) {
			scaledBtnBm = CommonMethod.scaleBitmap(btn1Bm, btn1Bm.getWidth() * activity.getScrollY(), btn1Bm.getHeight() * activity.getScrollY());
		}

		// Kept for onImagePicked, which reads these values after the layout exists.
		this.iconHeight = scaledBtnBm.getHeight();
		this.iconWidth = scaledBtnBm.getWidth();

		this.addButton1 = new ImageView(getActivity());
		this.addButton1.setScaleType(ImageView.ScaleType.CENTER_CROP);
		this.pickedImage1 = new ImageView(getActivity());
		this.pickedImage1.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// One drawable serves as the background of both the button and its preview, so the camera
		// icon shows until onImagePicked or onImageLoaded clears both backgrounds.
		BitmapDrawable btnDrawable = new BitmapDrawable(getResources(), scaledBtnBm);
		this.addButton1.setBackground(btnDrawable);
		this.pickedImage1.setBackground(btnDrawable);

		// Ignored while pending is true; the slot number is stored before pickImage so that the
		// later onImagePicked knows which slot to fill.
		addButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pending) {
					return;
				}
				pendingSlot = 1;
				pickImage();
			}
		});

		// Offers the save dialog only once the preview holds an image. setImageBitmap yields a
		// BitmapDrawable, which makes the cast hold. Returning true consumes the long press, so
		// the click handler does not also run.
		addButton1.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (pickedImage1.getDrawable() != null) {
					activity.networkHelper.showSaveDialog(((BitmapDrawable) pickedImage1.getDrawable()).getBitmap());
				}
				return true;
			}
		});

		// The button sits at design point (16, 80). Its preview sits at (22, 86), six design units
		// inside, so the preview lies within the button's frame.
		FrameLayout.LayoutParams btnLp1 = new FrameLayout.LayoutParams(scaledBtnBm.getWidth(), scaledBtnBm.getHeight());
		btnLp1.gravity = Gravity.TOP;
		btnLp1.topMargin = (int) (80 * density);
		btnLp1.leftMargin = (int) (16 * density);
		this.addButton1.setLayoutParams(btnLp1);

		FrameLayout.LayoutParams preLp1 = new FrameLayout.LayoutParams(scaledBtnBm.getWidth() - decrement, scaledBtnBm.getHeight() - decrement);
		preLp1.gravity = Gravity.TOP;
		preLp1.topMargin = (int) (86 * density);
		preLp1.leftMargin = (int) (22 * density);
		this.pickedImage1.setLayoutParams(preLp1);
		// Hidden until a picture is picked or loaded for this slot.
		this.pickedImage1.setVisibility(View.GONE);

		frame.addView(this.addButton1);
		frame.addView(this.pickedImage1);

		// Slot 2 repeats slot 1 in the right column, at left 359, reloading the same icon file.
		File btn2 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/add_history_icon_camera.png");
		final Bitmap btn2Bm = DensityImageLoader.loadBitmap(btn2.getAbsolutePath());
		Bitmap scaledBtn2Bm = btn2Bm;
		if (activity.getScrollY() != 1.0F) {
			scaledBtn2Bm = CommonMethod.scaleBitmap(btn2Bm, btn2Bm.getWidth() * activity.getScrollY(), btn2Bm.getHeight() * activity.getScrollY());
		}

		this.addButton2 = new ImageView(getActivity());
		this.addButton2.setScaleType(ImageView.ScaleType.CENTER_CROP);
		BitmapDrawable btn2Drawable = new BitmapDrawable(getResources(), scaledBtn2Bm);

		this.pickedImage2 = new ImageView(getActivity());
		this.pickedImage2.setScaleType(ImageView.ScaleType.CENTER_CROP);

		this.addButton2.setBackground(btn2Drawable);
		this.pickedImage2.setBackground(btn2Drawable);

		addButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pending) {
					return;
				}
				pendingSlot = 2;
				pickImage();
			}
		});

		addButton2.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (pickedImage2.getDrawable() != null) {
					activity.networkHelper.showSaveDialog(((BitmapDrawable) pickedImage2.getDrawable()).getBitmap());
				}
				return true;
			}
		});

		FrameLayout.LayoutParams btnLp2 = new FrameLayout.LayoutParams(scaledBtn2Bm.getWidth(), scaledBtn2Bm.getHeight());
		btnLp2.gravity = Gravity.TOP;
		btnLp2.topMargin = (int) (80 * density);
		btnLp2.leftMargin = (int) (359 * density);
		this.addButton2.setLayoutParams(btnLp2);

		// Sized from slot 1's scaled icon, which is loaded from the same file as slot 2's icon.
		FrameLayout.LayoutParams preLp2 = new FrameLayout.LayoutParams(scaledBtnBm.getWidth() - decrement, scaledBtnBm.getHeight() - decrement);
		preLp2.gravity = Gravity.TOP;
		preLp2.topMargin = (int) (86 * density);
		preLp2.leftMargin = (int) (365 * density);
		this.pickedImage2.setLayoutParams(preLp2);
		this.pickedImage2.setVisibility(View.GONE);

		frame.addView(this.addButton2);
		frame.addView(this.pickedImage2);

		// Slot 3 starts the lower row, at top 420, in the left column.
		File btn3 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/add_history_icon_camera.png");
		final Bitmap btn3Bm = DensityImageLoader.loadBitmap(btn3.getAbsolutePath());
		Bitmap scaledBtn3Bm = btn3Bm;
		if (activity.getScrollY() != 1.0F) {
			scaledBtn3Bm = CommonMethod.scaleBitmap(btn3Bm, btn3Bm.getWidth() * activity.getScrollY(), btn3Bm.getHeight() * activity.getScrollY());
		}

		this.addButton3 = new ImageView(getActivity());
		this.addButton3.setScaleType(ImageView.ScaleType.CENTER_CROP);
		BitmapDrawable btn3Drawable = new BitmapDrawable(getResources(), scaledBtn3Bm);

		this.pickedImage3 = new ImageView(getActivity());
		this.pickedImage3.setScaleType(ImageView.ScaleType.CENTER_CROP);
		this.addButton3.setBackground(btn3Drawable);
		this.pickedImage3.setBackground(btn3Drawable);

		addButton3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pending) {
					return;
				}
				pendingSlot = 3;
				pickImage();
			}
		});

		addButton3.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (pickedImage3.getDrawable() != null) {
					activity.networkHelper.showSaveDialog(((BitmapDrawable) pickedImage3.getDrawable()).getBitmap());
				}
				return true;
			}
		});

		// Button and preview sizes come from slot 1's icon, as for slot 2's preview.
		FrameLayout.LayoutParams btnLp3 = new FrameLayout.LayoutParams(scaledBtnBm.getWidth(), scaledBtnBm.getHeight());
		btnLp3.gravity = Gravity.TOP;
		btnLp3.topMargin = (int) (420 * density);
		btnLp3.leftMargin = (int) (16 * density);
		this.addButton3.setLayoutParams(btnLp3);

		FrameLayout.LayoutParams preLp3 = new FrameLayout.LayoutParams(scaledBtnBm.getWidth() - decrement, scaledBtnBm.getHeight() - decrement);
		preLp3.gravity = Gravity.TOP;
		preLp3.topMargin = (int) (426 * density);
		preLp3.leftMargin = (int) (22 * density);
		this.pickedImage3.setLayoutParams(preLp3);
		this.pickedImage3.setVisibility(View.GONE);

		frame.addView(this.addButton3);
		frame.addView(this.pickedImage3);

		// Slot 4 sits in the lower row at left 359, completing the two-by-two grid.
		File btn4 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/add_history_icon_camera.png");
		final Bitmap btn4Bm = DensityImageLoader.loadBitmap(btn4.getAbsolutePath());
		Bitmap scaledBtn4Bm = btn4Bm;
		if (activity.getScrollY() != 1.0F) {
			scaledBtn4Bm = CommonMethod.scaleBitmap(btn4Bm, btn4Bm.getWidth() * activity.getScrollY(), btn4Bm.getHeight() * activity.getScrollY());
		}

		this.addButton4 = new ImageView(getActivity());
		this.addButton4.setScaleType(ImageView.ScaleType.CENTER_CROP);
		BitmapDrawable btn4Drawable = new BitmapDrawable(getResources(), scaledBtn4Bm);

		this.pickedImage4 = new ImageView(getActivity());
		this.pickedImage4.setScaleType(ImageView.ScaleType.CENTER_CROP);
		this.addButton4.setBackground(btn4Drawable);
		this.pickedImage4.setBackground(btn4Drawable);

		addButton4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pending) {
					return;
				}
				pendingSlot = 4;
				pickImage();
			}
		});

		addButton4.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (pickedImage4.getDrawable() != null) {
					activity.networkHelper.showSaveDialog(((BitmapDrawable) pickedImage4.getDrawable()).getBitmap());
				}
				return true;
			}
		});

		FrameLayout.LayoutParams btnLp4 = new FrameLayout.LayoutParams(scaledBtnBm.getWidth(), scaledBtnBm.getHeight());
		btnLp4.gravity = Gravity.TOP;
		btnLp4.topMargin = (int) (420 * density);
		btnLp4.leftMargin = (int) (359 * density);
		this.addButton4.setLayoutParams(btnLp4);

		FrameLayout.LayoutParams preLp4 = new FrameLayout.LayoutParams(scaledBtnBm.getWidth() - decrement, scaledBtnBm.getHeight() - decrement);
		preLp4.gravity = Gravity.TOP;
		preLp4.topMargin = (int) (426 * density);
		preLp4.leftMargin = (int) (365 * density);
		this.pickedImage4.setLayoutParams(preLp4);
		this.pickedImage4.setVisibility(View.GONE);

		frame.addView(this.addButton4);
		frame.addView(this.pickedImage4);

		// Comment panel image placed below the grid at top 795; the date label and text field are
		// positioned over it.
		File inputFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/history_comment.png");
		Bitmap inputBitmap = DensityImageLoader.loadBitmap(inputFile.getAbsolutePath());
		Bitmap resizedBitmap = inputBitmap;

		if (activity.getScrollY() != 1.0F) {
			resizedBitmap = CommonMethod.scaleBitmap(inputBitmap, inputBitmap.getWidth() * activity.getScrollY(), inputBitmap.getHeight() * activity.getScrollY());

		}
		ImageView imageView = new ImageView(getActivity());
		imageView.setImageBitmap(resizedBitmap);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(resizedBitmap.getWidth(), resizedBitmap.getHeight());
		layoutParams.gravity = Gravity.TOP;
		layoutParams.topMargin = (int) (density * 795);
		layoutParams.leftMargin = (int) (14 * density);
		imageView.setLayoutParams(layoutParams);
		frame.addView(imageView);

		TextView dateLabel = new TextView(getActivity());
		dateLabel.setTextSize(15.0F * activity.getScrollY());
		dateLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		dateLabel.setTextColor(Color.LTGRAY);
		String locale = Locale.getDefault().toString();
		// Mode 1, or a locale that contains ja or en or equals zh_TW or yo, shows the date
		// unchanged. Other locales except th and vi reorder "A/B/C" to "B/C/A". Locales containing
		// th or vi get "C/B/A".
		if (this.dateDetailMode == 1 || locale.contains("ja") || locale.equals("zh_TW") || locale.equals("yo") || locale.contains("en")) {
			dateLabel.setText(dateString);
		} else if (!locale.contains("th") && !locale.contains("vi")) {
			String[] parts = dateString.split("/");
			String formattedDate = parts[1] + "/" + parts[2] + "/" + parts[0];
			dateLabel.setText(formattedDate);
		} else {
			String[] parts = dateString.split("/");
			String formattedDate = parts[2] + "/" + parts[1] + "/" + parts[0];
			dateLabel.setText(formattedDate);
		}

		FrameLayout.LayoutParams dateLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dateLp.gravity = Gravity.TOP;
		dateLp.topMargin = (int) (823 * density);
		dateLp.leftMargin = (int) (465 * density);
		dateLabel.setLayoutParams(dateLp);
		frame.addView(dateLabel);

		String hintText = resources.getString(R.string.timeline_edit_hint);
		String hintText2 = resources.getString(R.string.timeline_edit_hint_2);
		String hintText3 = resources.getString(R.string.timeline_edit_hint_3);

		editText = new EditText(getActivity());
		editText.setHintTextColor(Color.parseColor("#CBCBCB"));
		// The small tag shrinks the hint, and the br tag puts the third hint string on its own
		// line.
		String hintHtml = "<small>" + hintText + " " + hintText2 + "<br>" + hintText3 + "</small>";
		editText.setHint(Html.fromHtml(hintHtml));
		editText.setGravity(Gravity.TOP);
		editText.setPadding(0, 0, 0, 0);
		editText.setBackgroundColor(Color.TRANSPARENT);
		editText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Returning false leaves each touch to the EditText's own handling, so focus and cursor
		// behave normally.
		editText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		// The field's size is a fraction of activity.getZoomLevel(): 0.87 of it wide and 0.158
		// tall, so a value of 1000 gives 870 by 158 pixels.
		FrameLayout.LayoutParams editLp = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.87), (int) (activity.getZoomLevel() * 0.158));
		editLp.gravity = Gravity.TOP;
		editLp.topMargin = (int) (906 * density);
		editLp.leftMargin = (int) (50 * density);
		editText.setLayoutParams(editLp);
		frame.addView(editText);

		// Only an existing entry gets the delete button, centered horizontally at top 1083. A new
		// entry gets layout params equal to the ones already set on editText.
		if (this.timelineId != -1) {
			File deleteFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/timeline_edit_delete.png");
			Bitmap deleteBitmap = DensityImageLoader.loadBitmap(deleteFile.getAbsolutePath());
			Bitmap scaledDeleteBitmap = deleteBitmap;
			if (activity.getScrollY() != 1.0F) {
				scaledDeleteBitmap = CommonMethod.scaleBitmap(deleteBitmap, deleteBitmap.getWidth() * activity.getScrollY(), deleteBitmap.getHeight() * activity.getScrollY());
			}

			ImageButton deleteButton = new ImageButton(getActivity());
			deleteButton.setImageBitmap(scaledDeleteBitmap);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clears the busy flag and reports "timeline_edit_remove" through tracker.
					pending = false;
					tracker.sendAction(tag, "timeline_edit_remove", null);
				}
			});
			FrameLayout.LayoutParams deleteLp = new FrameLayout.LayoutParams(scaledDeleteBitmap.getWidth(), scaledDeleteBitmap.getHeight());
			deleteLp.gravity = Gravity.CENTER_HORIZONTAL;
			deleteLp.topMargin = (int) (1083 * density);
			deleteButton.setLayoutParams(deleteLp);
			frame.addView(deleteButton);
		} else {
			FrameLayout.LayoutParams editLpFallback = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.87), (int) (activity.getZoomLevel() * 0.158));
			editLpFallback.gravity = Gravity.TOP;
			editLpFallback.topMargin = (int) (906 * density);
			editLpFallback.leftMargin = (int) (50 * density);
			editText.setLayoutParams(editLpFallback);
		}
	}

	/**
	 * Success callback passed to permissionObserver in checkPermissionObservers; it reports
	 * "timeline_edit_get" through tracker. The Unit return type lets it serve as a Kotlin
	 * function-type callback.
	 */
	private Unit onPermissionGranted() {
		tracker.sendAction(tag, "timeline_edit_get", null);
		return null;
	}

	/**
	 * Failure callback for the same request; the handling is left to
	 * activity.handlePermissionDenied.
	 */
	private Unit onPermissionDenied() {
		activity.handlePermissionDenied();
		return null;
	}

	/**
	 * Copies the stored entry into the screen after buildLayout. A content of a single space
	 * counts as empty text, the same placeholder buildSubmitParams sends. Each image id above 0 is
	 * stored in its slot and requested with the id as both arguments. The result reaches
	 * onImageLoaded, which matches it back to the slot by that id.
	 */
	private void fillFromEntry() {
		if (this.timelineEntry == null) {
			return;
		}
		if (!this.timelineEntry.getContent().equals(" ")) {
			editText.setText(this.timelineEntry.getContent());
		}
		if (this.timelineEntry.getImage1Id() > 0) {
			int imgId1 = this.timelineEntry.getImage1Id();
			this.imageId1 = imgId1;
			String id = String.valueOf(imgId1);
			requestHelper.requestImage(getActivity(), id, id);
		}
		if (this.timelineEntry.getImage2Id() > 0) {
			int imgId2 = this.timelineEntry.getImage2Id();
			this.imageId2 = imgId2;
			String id = String.valueOf(imgId2);
			requestHelper.requestImage(getActivity(), id, id);
		}
		if (this.timelineEntry.getImage3Id() > 0) {
			int imgId3 = this.timelineEntry.getImage3Id();
			this.imageId3 = imgId3;
			String id = String.valueOf(imgId3);
			requestHelper.requestImage(getActivity(), id, id);
		}
		if (this.timelineEntry.getImage4Id() > 0) {
			int imgId4 = this.timelineEntry.getImage4Id();
			this.imageId4 = imgId4;
			String id = String.valueOf(imgId4);
			requestHelper.requestImage(getActivity(), id, id);
		}
	}

	/**
	 * Explains the storage permission before asking for it. On Android Q and later the dialog
	 * theme follows the night-mode bits of uiMode; earlier versions always use the light theme.
	 * The negative button, labeled with the agree text, continues to requestStoragePermission, and
	 * the positive button only dismisses the dialog.
	 */
	private void showPermissionDialog() {

		String permission_message = getResources().getString(R.string.button_location_on);
		String permission_description_message = getResources().getString(R.string.dialog_explain_permission);
		String permission_agree_message = getResources().getString(R.string.dialog_expalain_permission_agree);
		String permission_disagree_message = getResources().getString(R.string.dialog_expalain_permission_disagree);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			// An undefined night mode matches neither case and leaves activity.dialogTheme at its
			// previous value.
			switch (currentNightMode) {
				case Configuration.UI_MODE_NIGHT_NO: // Night mode is not active, we're using the light theme.
					activity.dialogTheme = AlertDialog.THEME_HOLO_LIGHT;
					break;
				case Configuration.UI_MODE_NIGHT_YES:// Night mode is active, we're using dark theme.
					activity.dialogTheme = AlertDialog.THEME_HOLO_DARK;
					break;
			}
		} else {
			activity.dialogTheme = AlertDialog.THEME_HOLO_LIGHT;
		}


		AlertDialog dialog = new AlertDialog.Builder(getContext(), activity.dialogTheme)
			.setTitle(permission_message)
				.setMessage(permission_description_message)
				.setNegativeButton(permission_agree_message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestStoragePermission();
					}
				})
				.setPositiveButton(permission_disagree_message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
		// Applied after show, so the back key and outside taps cannot close the dialog; only its
		// two buttons can.
		dialog.setCancelable(false);
	}

	/**
	 * Goes straight to requestStoragePermission once the read-write preference flag is set.
	 * Otherwise it shows the explanation dialog. requestStoragePermission sets that flag as its
	 * first step, so once the negative (agree) button has been pressed, later taps skip the
	 * dialog.
	 */
	private void pickImage() {
		if (AppPreferences.getInstance(getContext()).isReadWritePermisstion()) {
			requestStoragePermission();
		} else {
			showPermissionDialog();
		}
	}

	/**
	 * Hands the storage permission set from PermissionObserver to the activity's observer, with
	 * onPermissionGranted and onPermissionDenied as the two outcomes.
	 */
	private void checkPermissionObservers() {
		activity.permissionObserver.requestPermissions(PermissionObserver.Companion.getStoragePermissions(), () -> onPermissionGranted(), () -> onPermissionDenied());
	}

	/**
	 * True while at least one locally picked picture is still waiting for assignImageId.
	 */
	public boolean hasAnyImage() {
		return hasImage1 || hasImage2 || hasImage3 || hasImage4;
	}

	/**
	 * Builds a query string from the date alone. In mode 0, dateString must parse as yyyy/MM/dd; a
	 * ParseException is swallowed, leaving parsedDate null for the format call. The date is
	 * reformatted in the locale's order and split back using that same order. For a locale outside
	 * the listed groups, MM/dd/yyyy is produced and read with month at index 0, so each field ends
	 * up with its own value.
	 */
	public String buildBaseParams() {
		String sendDate = dateString;
		if (this.dateDetailMode == 0) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
			Date parsedDate = null;
			try {
				parsedDate = dateFormat.parse(dateString);
			} catch (ParseException parseException) {
			}
			String locale = Locale.getDefault().toString();
			if (locale.contains("ja") || locale.equals("zh_TW") || locale.equals("yo")) {
				dateFormat = new SimpleDateFormat("yyyy/MM/dd");
			} else if (locale.contains("th") || locale.contains("vi")) {
				dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			} else {
				dateFormat = new SimpleDateFormat("MM/dd/yyyy");
			}
			sendDate = dateFormat.format(parsedDate);
		}

		String[] dateParts = sendDate.split("/");
		String params = "";
		// When timelineId is -1 no id comes first, so the string starts with "&year=".
		if (this.timelineId != -1) {
			params = "id=" + String.valueOf(this.timelineId);
		}

		String locale = Locale.getDefault().toString();
		if (locale.contains("ja") || locale.equals("zh_TW") || locale.equals("yo")) {
			params = params + "&year=" + dateParts[0];
			params = params + "&month=" + dateParts[1];
			params = params + "&date=" + dateParts[2];
		} else if (locale.contains("th") || locale.contains("vi")) {
			params = params + "&year=" + dateParts[2];
			params = params + "&month=" + dateParts[1];
			params = params + "&date=" + dateParts[0];
		} else {
			params = params + "&year=" + dateParts[2];
			params = params + "&month=" + dateParts[0];
			params = params + "&date=" + dateParts[1];
		}

		// Content is always the single-space placeholder, and the image fields below carry fixed
		// values regardless of the slots' state.
		params = params + "&content= ";

		params = params + "&image1_id=" + "-1";
		params = params + "&image2_id=" + "0";
		params = params + "&image3_id=" + "0";
		params = params + "&image4_id=" + "0";
		return params;
	}

	/**
	 * Adds up the UriSizeHelper sizes of slots whose hasImage flag is still set, returning 0 when
	 * none is. The slot order does not change the sum.
	 */
	public Long getImagesTotalSize() {
		Long totalSize = 0L;
		UriSizeHelper imageSizeHelper = new UriSizeHelper(requireContext());

		if (hasImage3) {
			totalSize += imageSizeHelper.getSize(imageUri3);
		}
		if (hasImage4) {
			totalSize += imageSizeHelper.getSize(imageUri4);
		}
		if (hasImage1) {
			totalSize += imageSizeHelper.getSize(imageUri1);
		}
		if (hasImage2) {
			totalSize += imageSizeHelper.getSize(imageUri2);
		}

		return totalSize;
	}

	// Returns the previous pending state and marks the fragment as pending.
	public boolean acquireBusy() {
		// Returns false only to the first caller after pending was cleared, so a caller that
		// proceeds only on false runs one action until something resets the flag.
		boolean wasPending = pending;
		if (!wasPending) {
			pending = true;
		}
		return wasPending;
	}

	/**
	 * Builds the full query string for the entry. The date parts come straight from dateString in
	 * the locale's order, with no parsing. Text that is empty after trimming, or longer than 100
	 * characters, clears pending and yields "". For example, 101 characters after trimming returns
	 * "". Only image ids above 0 are sent, so picked slots still at 0 and empty slots at -1 are
	 * left out.
	 */
	public String buildSubmitParams() {

		String[] dateParts = dateString.split("/");
		String params = "";
		if (this.timelineId != -1) {
			params = "id=" + String.valueOf(this.timelineId);
		}

		String locale = Locale.getDefault().toString();
		if (locale.contains("ja") || locale.equals("zh_TW") || locale.equals("yo")) {
			params = params + "&year=" + dateParts[0];
			params = params + "&month=" + dateParts[1];
			params = params + "&date=" + dateParts[2];
		} else if (locale.contains("th") || locale.contains("vi")) {
			params = params + "&year=" + dateParts[2];
			params = params + "&month=" + dateParts[1];
			params = params + "&date=" + dateParts[0];
		} else {
			params = params + "&year=" + dateParts[2];
			params = params + "&month=" + dateParts[0];
			params = params + "&date=" + dateParts[1];
		}
		String contentText = ((SpannableStringBuilder) editText.getText()).toString().trim();

		if (contentText.isEmpty() || contentText.length() == 0 || contentText.length() > 100) {
			this.pending = false;
			return "";
		}
		// If CommonMethod.getPrefixBeforeSurrogate returns empty text, the single-space
		// placeholder is sent instead.
		contentText = CommonMethod.getPrefixBeforeSurrogate(contentText);
		if (contentText.isEmpty()) {
			contentText = " ";
		}
		params = params + "&content=" + contentText;

		if (imageId1 > 0) {

			params = params + "&image1_id=" + String.valueOf(imageId1);
		}
		if (imageId2 > 0) {
			params = params + "&image2_id=" + String.valueOf(imageId2);
		}
		if (imageId3 > 0) {
			params = params + "&image3_id=" + String.valueOf(imageId3);
		}
		if (imageId4 > 0) {
			params = params + "&image4_id=" + String.valueOf(imageId4);
		}
		return params;
	}

	/**
	 * Records in the preferences that this step was reached, which makes pickImage skip the
	 * explanation dialog from then on. Android 13 and later check READ_MEDIA_IMAGES with request
	 * code 1004; older versions check external storage read and write with code 1. If the
	 * permission is missing and a rationale is due or no request was made this start, the system
	 * is asked and the method returns. Otherwise it falls through to checkPermissionObservers.
	 */
	public void requestStoragePermission() {
		AppPreferences.getInstance(getContext()).setReadWritePermisstion(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			String[] permissions = {Manifest.permission.READ_MEDIA_IMAGES};
			if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
				if ((ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_MEDIA_IMAGES)) || !permissionRequested) {
					permissionRequested = true;
					ActivityCompat.requestPermissions(getActivity(), permissions, 1004);
					return;
				}
			}
		} else {
			String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if ((ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) || !permissionRequested) {
					permissionRequested = true;
					ActivityCompat.requestPermissions(getActivity(), permissions, 1);
					return;
				}
			}

		}
		checkPermissionObservers();
	}

	/**
	 * Receives a picked picture for the slot in pendingSlot. A bitmap wider than
	 * activity.getZoomLevel() has both sides multiplied by that value divided by its width. The
	 * height check against activity.getZoomScale() then runs on the result in the same way.
	 */
	public void onImagePicked(Bitmap picked, Uri uri) {
		Bitmap resultBitmap = picked;
		if (resultBitmap.getWidth() > activity.getZoomLevel()) {
			float k = activity.getZoomLevel() / resultBitmap.getWidth();
			resultBitmap = CommonMethod.scaleBitmap(resultBitmap, (float) (resultBitmap.getWidth() * k), (float) (k * resultBitmap.getHeight()));
		}
		if (resultBitmap.getHeight() > activity.getZoomScale()) {
			float k = activity.getZoomScale() / resultBitmap.getHeight();
			resultBitmap = CommonMethod.scaleBitmap(resultBitmap, (float) (resultBitmap.getWidth() * k), (float) (k * resultBitmap.getHeight()));
		}

		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0F, getActivity().getResources().getDisplayMetrics());
		float scale = activity.getLastTouchX() * activity.getScrollY();
		float paddingDensity = padding * scale;
		Bitmap pic1 = resultBitmap;
		new FrameLayout.LayoutParams((int) (iconWidth - paddingDensity), (int) (iconHeight - paddingDensity));
		
		// Setting the slot's id to 0 marks a local picture without a server id. Clearing both
		// backgrounds removes the camera icon, and the Uri is kept for upload sizing and
		// selection.
		switch (pendingSlot) {
			case 1:
				this.imageId1 = 0;
				hasImage1 = true;
				this.addButton1.setBackground(null);

				this.pickedImage1.setBackground(null);
				this.pickedImage1.setImageBitmap(pic1);
				this.pickedImage1.setVisibility(View.VISIBLE);

				imageUri1 = uri;
				break;
			case 2:
				imageId2 = 0;
				hasImage2 = true;
				addButton2.setBackground(null);
				pickedImage2.setBackground(null);
				pickedImage2.setImageBitmap(pic1);
				pickedImage2.setVisibility(View.VISIBLE);
				imageUri2 = uri;
				break;
			case 3:
				imageId3 = 0;
				hasImage3 = true;
				addButton3.setBackground(null);
				pickedImage3.setBackground(null);
				pickedImage3.setImageBitmap(pic1);
				pickedImage3.setVisibility(View.VISIBLE);
				imageUri3 = uri;
				break;
			case 4:
				imageId4 = 0;
				hasImage4 = true;
				addButton4.setBackground(null);
				pickedImage4.setBackground(null);
				pickedImage4.setImageBitmap(pic1);
				pickedImage4.setVisibility(View.VISIBLE);
				imageUri4 = uri;
				break;
		}
		// Resetting to 0 means a later callback without a new tap changes no slot.
		pendingSlot = 0;
	}

	/**
	 * Gives the id to the first slot, in order 1 to 4, whose hasImage flag is set, and clears that
	 * flag; with no flagged slot the id is dropped. It pairs with getSelectedUri. If slots 2 and 4
	 * hold pictures, the first call fills imageId2, and getSelectedUri then returns imageUri4.
	 */
	public void assignImageId(int imageId) {
		if (hasImage1) {
			imageId1 = imageId;
			hasImage1 = false;
		} else if (hasImage2) {
			imageId2 = imageId;
			hasImage2 = false;
		} else if (hasImage3) {
			imageId3 = imageId;
			hasImage3 = false;
		} else if (hasImage4) {
			imageId4 = imageId;
			hasImage4 = false;
		}
	}

	/**
	 * Returns the Uri of the same first flagged slot that assignImageId would fill next, or null
	 * when no slot is flagged.
	 */
	public Uri getSelectedUri() {
		if (hasImage1) {
			return imageUri1;
		}
		if (hasImage2) {
			return imageUri2;
		}
		if (hasImage3) {
			return imageUri3;
		}
		if (hasImage4) {
			return imageUri4;
		}
		return null;
	}

	@Override
	public void onImageLoaded(final Bitmap bitmap, final String imageId) {
		if (imageId.equals("maintenance")) {
			tracker.sendAction(tag, "maintenance", null);
			return;
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				int id = Integer.valueOf(imageId);
				if (imageId1 == id) {
					addButton1.setBackground(null);
					pickedImage1.setBackground(null);
					pickedImage1.setImageBitmap(bitmap);
					pickedImage1.setVisibility(View.VISIBLE);
					pickedImage1.invalidate();
				} else if (imageId2 == id) {
					addButton2.setBackground(null);
					pickedImage2.setBackground(null);
					pickedImage2.setImageBitmap(bitmap);
					pickedImage2.setVisibility(View.VISIBLE);
					pickedImage2.invalidate();
				} else if (imageId3 == id) {
					addButton3.setBackground(null);
					pickedImage3.setBackground(null);
					pickedImage3.setImageBitmap(bitmap);
					pickedImage3.setVisibility(View.VISIBLE);
					pickedImage3.invalidate();
				} else if (imageId4 == id) {
					addButton4.setBackground(null);
					pickedImage4.setBackground(null);
					pickedImage4.setImageBitmap(bitmap);
					pickedImage4.setVisibility(View.VISIBLE);
					pickedImage4.invalidate();
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "TimelineEditFragment";
		pending = false;

		this.requestHelper = new PalletImageCallbacks(getActivity());
		this.requestHelper.setListener(this);

		Bundle args = getArguments();
		this.dateString = args.getString("TIMELINE_DATE");
		this.timelineId = args.getInt("TIMELINE_ID");
		this.dateDetailMode = args.getInt("TIMELINE_DATE_DETAIL");
		this.activity = (RootActivityImpl) getActivity();
		Resources res = getActivity().getResources();
		this.resources = res;
		String installTxt = res.getString(R.string.timeline_install_txt);
		if (this.timelineId != -1) {
			// Takes the first item with a matching id, skipping items whose content equals the
			// install text.
			for (TimelineParser.TimelineItem item : RootActivityImpl.settingsHolder.getItems()) {
				if (item.getId() != this.timelineId || item.getContent().equals(installTxt)) {
					continue;
				}
				this.timelineEntry = item;
				break;
			}
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On recreation this returns the kept layout if one exists; otherwise the view is built.
		if (savedInstanceState != null && this.rootLayout != null) {
			return this.rootLayout;
		}
		// Inflated without a parent. The wood background comes from the common path, and
		// buildLayout must precede fillFromEntry because fillFromEntry writes into the views it
		// creates.
		this.rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_edit, null);
		this.activity = (RootActivityImpl) getActivity();
		this.resources = getActivity().getResources();
		File bgFile = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "common/bg_wood.png");
		Bitmap bgBitmap = DensityImageLoader.loadBitmap(bgFile.getAbsolutePath());
		BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), bgBitmap);
		this.rootLayout.setBackground(bgDrawable);
		buildLayout();
		fillFromEntry();
		return this.rootLayout;
	}

	@Override
	public void onDestroy() {
		// Dropping the layout makes onCreateView's reuse check fail, so the next view is rebuilt
		// from scratch.
		if (this.rootLayout != null) {
			this.rootLayout.removeAllViews();
			this.rootLayout = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (activity != null) {
			activity.clearPendingFlag();
			NavigationFragment footer = activity.fragmentV2;
			if (footer != null) {
				footer.setLeftNavIcon(2);
				activity.fragmentV2.setLeftClickListener(2);
				activity.fragmentV2.setRightNavIcon(3);
				activity.fragmentV2.setRightClickListener(3);
			}
			RootActivityImpl app = activity;
			if (app.mainFragment != null) {
				app.setFragmentVisible(false);
			}
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		// Lets requestStoragePermission ask the system directly once more during this start.
		permissionRequested = false;
	}
}
