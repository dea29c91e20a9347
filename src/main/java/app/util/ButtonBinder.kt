/*
 * All five entry points end in bind, which replaces any click listener the view had, so the last
 * binding wins. The action never receives the clicked view, whatever the method's name.
 */
package app.util

import android.view.View

/**
 * Click handlers for the account screens' buttons: each name sets the view's click listener to
 * run the action.
 */
object ButtonBinder {

    @JvmStatic
    fun bind(view: View, action: () -> Unit) {
        view.setOnClickListener { action() }
    }

    @JvmStatic
    fun bindClick(view: View, action: () -> Unit) = bind(view, action)

    @JvmStatic
    fun setClickListener(view: View, action: () -> Unit) = bind(view, action)

    @JvmStatic
    fun setClickListenerWithView(view: View, action: () -> Unit) = bind(view, action)

    @JvmStatic
    fun setOnClickAction(view: View, action: () -> Unit) = bind(view, action)
}
