package app.ui;

import android.content.Context;
import android.content.res.Resources;

import jp.gartador.yuzen.RootActivityImpl;

/**
 * The Class ContextHolder.
 */
public class ContextHolder {
	
	/** The resources. */
	private Resources resources;
	
	/** The activity. */
	private RootActivityImpl activity;
	
	/** The context. */
	private Context context;

	/**
	 * Instantiates a new context holder.
	 *
	 * @param context the context
	 */
	public ContextHolder(Context context) {
		// The context must be a RootActivityImpl; any other Context makes the cast below throw
		// ClassCastException.
		this.context = context;
		this.activity = (RootActivityImpl) context;
		this.resources = context.getResources();
	}
}
