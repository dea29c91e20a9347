/*
 * An EditText whose outline colour shows one of three states, along with a cursor drawn in a set
 * colour and size. Screens call setBackgroundStyle with a GradientDrawable and the rest and focus
 * colours. setupInput then makes focus changes redraw the outline. The many state aliases all go
 * through show, which stores the state and calls applyState. applyState picks the outline colour
 * from the state and the focus and sets it on the background. The cursor setters each update one
 * field and rebuild the cursor drawable from all three.
 */
package jp.gartador.yuzen.fragment.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText
import jp.gartador.yuzen.R

/**
 * The input field of the account screens: an outlined box whose outline shows its state. Empty
 * (the placeholder shows), filled, and error each have their outline colour; while the field has
 * the focus, the outline takes the focus colour. The screens call the states by several names.
 */
class EmailInputView(context: Context) : AppCompatEditText(context) {

    /**
     * The current state; only show changes it.
     */
    private enum class State { EMPTY, FILLED, ERROR }

    private var state = State.EMPTY
    /**
     * The colours are 0, which is transparent, until setBackgroundStyle or setCursorColor gives
     * them a value.
     */
    private var strokeColor = 0
    private var focusColor = 0
    private var cursorColor = 0
    /**
     * The cursor height in pixels; it is 0 until setCursorSize is called.
     */
    private var cursorHeight = 0
    private var cursorWidthPx = 1

    fun setCursorColor(color: Int) {
        cursorColor = color
        applyCursor()
    }

    fun setCursorSize(height: Int) {
        cursorHeight = height
        applyCursor()
    }

    // Width in dp.
    fun setCursorWidth(width: Float) {
        // The width is truncated to whole pixels and is at least 1. For example, 1.5 dp at density
        // 2 gives 3 px, and 0.3 dp at density 1 gives 0, which is raised to 1.
        cursorWidthPx = (width * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        applyCursor()
    }

    private fun applyCursor() {
        // textCursorDrawable can only be set from Android Q on; on older versions the cursor keeps
        // its theme default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textCursorDrawable = GradientDrawable().apply {
                setColor(cursorColor)
                setSize(cursorWidthPx, cursorHeight)
            }
        }
    }

    // The box (its outline is recoloured by state), the outline colour at rest and with focus.
    fun setBackgroundStyle(drawable: Drawable, strokeColor: Int, focusColor: Int) {
        this.strokeColor = strokeColor
        this.focusColor = focusColor
        // mutate keeps the stroke changes on this field's drawable and away from other views built
        // from the same resource.
        background = drawable.mutate()
        // The outline is coloured at once, so the box shows the current state before any focus
        // change.
        applyState()
    }

    fun setInnerPadding(left: Int, top: Int, right: Int, bottom: Int) {
        setPadding(left, top, right, bottom)
    }

    // A text variation without a class is a text variation.
    fun setValidationInputType(type: Int) {
        // If the type has no class bits, TYPE_CLASS_TEXT is added.
        // TYPE_TEXT_VARIATION_EMAIL_ADDRESS alone thus becomes an e-mail text type, while
        // TYPE_CLASS_NUMBER is passed through unchanged.
        inputType = if (type and InputType.TYPE_MASK_CLASS == 0) InputType.TYPE_CLASS_TEXT or type else type
    }

    // One-line entry that closes the keyboard on Done; the outline follows the focus.
    fun setupInput() {
        imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        // Setting this listener replaces any focus listener set before it. Every gain or loss of
        // focus recolours the outline.
        setOnFocusChangeListener { _, _ -> applyState() }
    }

    /**
     * All five names set the same EMPTY state, and so do the six FILLED names and the four ERROR
     * names below.
     */
    fun setEmptyState() = show(State.EMPTY)
    fun setNeutralState() = show(State.EMPTY)
    fun markEmpty() = show(State.EMPTY)
    fun showEmptyState() = show(State.EMPTY)
    fun showPlaceholder() = show(State.EMPTY)

    fun setFilledState() = show(State.FILLED)
    fun setActiveState() = show(State.FILLED)
    fun markFilled() = show(State.FILLED)
    fun showFilled() = show(State.FILLED)
    fun showFilledState() = show(State.FILLED)
    fun showInputState() = show(State.FILLED)

    fun setErrorState() = show(State.ERROR)
    fun markError() = show(State.ERROR)
    fun showError() = show(State.ERROR)
    fun showErrorState() = show(State.ERROR)

    private fun show(newState: State) {
        state = newState
        applyState()
    }

    private fun applyState() {
        // Nothing happens until the background is a GradientDrawable, for example before
        // setBackgroundStyle or when the box given is of another type.
        val box = background as? GradientDrawable ?: return
        val color = when {
            // The error colour wins even while the field has the focus.
            state == State.ERROR -> context.getColor(R.color.colorEditTextErrorLine)
            // A filled field keeps the focus colour after it loses focus; only an empty field
            // without focus falls back to the rest colour.
            hasFocus() || state == State.FILLED -> focusColor
            else -> strokeColor
        }
        // The stroke width is the density truncated to whole pixels and at least 1: density 2.75
        // gives 2 px, and 0.75 gives 1 px.
        box.setStroke((resources.displayMetrics.density).toInt().coerceAtLeast(1), color)
    }
}
