/*
 * A process-wide singleton. Sizes come from the system display metrics, and posted blocks go to
 * one main-thread handler, so blocks posted from any thread run on the main thread. metrics and
 * DefaultMetrics both return this object, so Java callers reach toPx and the rest through either
 * getter.
 */
package app.util

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import app.model.AppConfig
import java.util.Locale

/**
 * The app's language and the screen metrics that the shared UI components size themselves with,
 * plus the main-thread handler they post to.
 */
object LocaleManager {
    private val handler = Handler(Looper.getMainLooper())
    private val rect = RectF()

    /** The metrics in use; the components read them through this name. */
    @JvmStatic
    val metrics: LocaleManager get() = this

    /** The same metrics, under the name the input fields use. */
    @JvmStatic
    val DefaultMetrics: LocaleManager get() = this

    /** Applies the language saved for the container app to [config]. */
    @JvmStatic
    fun updateConfiguration(context: Context, config: Configuration) {
        val language = AppPreferences.getInstance(context).getLanguage(AppConfig.getInstance().containerAppId)
        // With no saved language, config and the default locale are left untouched. Otherwise
        // Locale.setDefault changes the default locale for the whole process.
        if (language.isNullOrEmpty()) return
        val locale = Locale(language)
        Locale.setDefault(locale)
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }

    /**
     * Uses the system metrics rather than the context's, and truncates: 10.5 dp at density 2.0 is
     * 21 px, and 10.3 dp is 20 px.
     */
    fun toPx(dp: Float): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, android.content.res.Resources.getSystem().displayMetrics).toInt()

    fun dp(value: Float): Int = toPx(value)

    fun displaySize(): Point {
        val dm = android.content.res.Resources.getSystem().displayMetrics
        return Point(dm.widthPixels, dm.heightPixels)
    }

    /** A rectangle reused while drawing, so that no object is made per frame. */
    fun scratchRect(): RectF = rect

    /**
     * Returns false when the message could not be queued, for example because the main looper is
     * exiting.
     */
    @JvmStatic
    fun post(block: () -> Unit): Boolean = handler.post(block)

    fun postDelayed(runnable: Runnable, delayMillis: Long): Boolean = handler.postDelayed(runnable, delayMillis)

    fun removeCallbacks(runnable: Runnable) = handler.removeCallbacks(runnable)
}
