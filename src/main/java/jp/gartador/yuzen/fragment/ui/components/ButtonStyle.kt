/*
 * Gives the registration screens' next button its look by applying the styling that InputFields
 * uses for its delete button.
 */
package jp.gartador.yuzen.fragment.ui.components

import android.widget.Button
import jp.gartador.yuzen.RootActivityImpl

/** The look of the registration screens' buttons. */
object ButtonStyle {

    /** The next button in the app's active button colours (the settings' button theme when it has one). */
    fun bindNextButton(rootActivity: RootActivityImpl, button: Button) {
        // The next button gets exactly the delete button's styling; this object adds nothing of
        // its own.
        InputFields.applyDeleteButtonStyle(rootActivity, button)
    }
}
