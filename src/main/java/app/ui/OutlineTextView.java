package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextViewの枠線付きのものです。
 */
public class OutlineTextView extends AppCompatTextView {
	
	/** The outline color. */
	public int outlineColor;
	
	/** The outline width. */
	public float outlineWidth;

	/**
	 * Instantiates a new outline text view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyleAttr the def style attr
	 */
	public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Instantiates a new outline text view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public OutlineTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Instantiates a new outline text view.
	 *
	 * @param context the context
	 */
	public OutlineTextView(Context context) {
		this(context, null);
	}

	/* (non-Javadoc)
	 * @see android.widget.TextView#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// The text is drawn three times; stroke then fill leaves the fill on top of the outline.
		super.onDraw(canvas);
		final int textColor = getCurrentTextColor();
		Paint paint = getPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		// The text colour is switched to the outline colour just for the stroke pass.
		setTextColor(outlineColor);
		paint.setStrokeWidth(outlineWidth);
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.FILL);
		// The original colour is restored so the fill pass and the next onDraw read it, not
		// outlineColor.
		setTextColor(textColor);
		super.onDraw(canvas);
	}
}
