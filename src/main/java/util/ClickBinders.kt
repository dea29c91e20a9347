/*
 * Extension functions and one plain function that each hand a view and its click action to
 * ButtonBinder.bind, unchanged.
 */
package util

import android.view.View
import app.util.ButtonBinder

// The names some account screens use for ButtonBinder.bind.

fun View.onClick(action: () -> Unit) = ButtonBinder.bind(this, action)

fun View.bindCommonHandlers(action: () -> Unit) = ButtonBinder.bind(this, action)

fun View.clickFlowSingle(action: () -> Unit) = ButtonBinder.bind(this, action)

fun bindClick(view: View, action: () -> Unit) = ButtonBinder.bind(view, action)
