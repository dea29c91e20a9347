/*
 * Opens settings from the footer and finds the "how to use" row in the settings RecyclerView. It
 * clicks that row through the list's own item click listener, then checks that the GuideFragment's
 * ViewPager offers four pages. Finally the image button inside guide_frame must return to
 * TopFragment. Rows are only bound once scrolled into view, so the search scrolls to each position
 * and idles the main looper before reading the bound TextCell's title.
 */
package jp.gartador.yuzen.fragment

import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.viewpager.widget.ViewPager
import app.shopedit.ShopAppTestSupport.press
import jp.gartador.yuzen.R
import jp.gartador.yuzen.fragment.ui.cells.TextCell
import jp.gartador.yuzen.fragment.ui.components.FavoriteShopListView
import jp.gartador.yuzen.fragment.user.TestViews
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The guide pages: settings' "how to use" (the app has its introduction on) shows them; the skip button goes home. */
@RunWith(RobolectricTestRunner::class)
class GuideTest : ContentScreens() {

    @Test
    fun howToUseShowsTheFourGuidePagesAndSkipGoesHome() {
        val activity = launch()
        press(activity, "SETTING,")
        // The wait includes a non-null view because requireView below throws while the fragment
        // has none.
        waitFor { screen(activity) is SettingsFragment && screen(activity).view != null }

        val list = TestViews.find(screen(activity).requireView(), FavoriteShopListView::class.java)!!
        waitFor { list.childCount > 0 }
        val title = activity.getString(R.string.setting_app_howtouse_text)
        // first throws if no position's row carries the title, which fails the test rather than
        // clicking a wrong row.
        val position = (0 until list.adapter!!.itemCount).first { position ->
            list.scrollToPosition(position)
            shadowOf(Looper.getMainLooper()).idle()
            (list.findViewHolderForAdapterPosition(position)?.itemView as? TextCell)?.title == title
        }
        // The row is found again by position, since the click listener needs the bound item view
        // that the search left on screen.
        list.itemClickListener!!.onItemClick(list.findViewHolderForAdapterPosition(position)!!.itemView, position)
        // the pages are built a moment after the screen
        waitFor { screen(activity) is GuideFragment && (screen(activity) as GuideFragment).view?.findViewById<ViewPager>(R.id.viewPager)?.adapter != null }

        val guide = screen(activity).requireView()
        assertEquals(4, guide.findViewById<ViewPager>(R.id.viewPager)!!.adapter!!.count)
        // The skip button is taken as the first ImageButton found under guide_frame.
        TestViews.find(guide.findViewById<FrameLayout>(R.id.guide_frame)!!, ImageButton::class.java)!!.performClick()
        waitFor { screen(activity) is TopFragment }
    }
}
