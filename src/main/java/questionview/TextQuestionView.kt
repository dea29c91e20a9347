/*
 * createInput adds one EditText with the subclass's input type and reports every edit through
 * changed(). answerValue and setAnswer use that field, so createInput must run before them or the
 * lateinit field throws. The subclasses differ only in input type and in check.
 */
package questionview

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.model2.Answer
import app.model2.Question
import app.model2.QuestionView
import jp.gartador.yuzen.fragment.user.QuestionFormController

/** A question answered by typing one text; the subclasses set the input kind and the check. */
abstract class TextQuestionView(
    context: Context,
    rootFragment: Fragment,
    rootView: LinearLayout,
    question: Question,
    listener: QuestionFormController.QuestionChangeListener?,
    private val inputType: Int
) : QuestionView(context, rootFragment, rootView, question, listener) {

    lateinit var input: EditText

    override fun createInput() {
        input = EditText(context)
        input.inputType = inputType
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // The setText call in setAnswer also passes through here, so filling in a saved answer
            // reports a change too.
            override fun afterTextChanged(s: Editable?) { changed() }
        })
        rootView.addView(input)
    }

    /**
     * Surrounding spaces are dropped and blank text counts as no answer: "  12 " gives "12", "   "
     * gives null.
     */
    override fun answerValue(): Any? = input.text.toString().trim().ifEmpty { null }

    override fun setAnswer(answer: Answer) {
        // A value that is not a String, including null, empties the field.
        input.setText(answer.value as? String ?: "")
    }
}

class FreeWordQuestionView(
    context: Context, rootFragment: Fragment, rootView: LinearLayout, question: Question,
    listener: QuestionFormController.QuestionChangeListener?
) : TextQuestionView(context, rootFragment, rootView, question, listener, InputType.TYPE_CLASS_TEXT) {
    override fun check(value: Any?): Boolean = true
}

class DigitQuestionView(
    context: Context, rootFragment: Fragment, rootView: LinearLayout, question: Question,
    listener: QuestionFormController.QuestionChangeListener?
) : TextQuestionView(context, rootFragment, rootView, question, listener, InputType.TYPE_CLASS_NUMBER) {
    /**
     * Char.isDigit accepts any Unicode digit, so full-width digits pass too, and an empty string
     * passes.
     */
    override fun check(value: Any?): Boolean = (value as String).all { it.isDigit() }
}

/** A date typed as yyyy/MM/dd. */
class DateQuestionView(
    context: Context, rootFragment: Fragment, rootView: LinearLayout, question: Question,
    listener: QuestionFormController.QuestionChangeListener?
) : TextQuestionView(context, rootFragment, rootView, question, listener, InputType.TYPE_CLASS_DATETIME) {
    override fun check(value: Any?): Boolean {
        val format = java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.JAPAN)
        // Non-lenient parsing rejects impossible dates: "2024/02/29" passes, "2023/02/29" fails;
        // Locale.JAPAN keeps the Gregorian calendar.
        format.isLenient = false
        return try {
            format.parse(value as String) != null
        } catch (e: java.text.ParseException) {
            false
        }
    }
}
