/*
 * Builds one question of the form into a shared vertical layout, then checks and serializes its
 * answer. createView must run first: it adds the title, lets the subclass add its input through
 * createInput, and then creates errorText, which isValid writes to. isValid and putAnswer both
 * read the answer through answerValue. A subclass therefore only supplies the input, its value and
 * the check for a non-empty answer, and it calls changed when the input changes so that the
 * listener hears of it.
 */
package app.model2

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import jp.gartador.yuzen.fragment.user.QuestionFormController
import org.json.JSONArray
import org.json.JSONObject

/**
 * One free question on the questionnaire form: its title (with a required mark) and error line are
 * added to rootView; the subclass adds the input and reads or restores its answer.
 */
abstract class QuestionView(
    protected val context: Context,
    protected val rootFragment: Fragment,
    protected val rootView: LinearLayout,
    protected val question: Question,
    protected val listener: QuestionFormController.QuestionChangeListener?
) {
    val questionId: Int
        get() = question.id

    protected lateinit var errorText: TextView

    /** Adds the title, the subclass's input and the error line to rootView. */
    fun createView() {
        val title = TextView(context)
        title.text = if (question.required == 1) "${question.title} *" else question.title
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        title.setTextColor(Color.BLACK)
        rootView.addView(title)
        createInput()
        errorText = TextView(context)
        errorText.setTextColor(Color.RED)
        errorText.visibility = View.GONE
        rootView.addView(errorText)
    }

    /** The answer as sent: a String, or a JSONArray of the chosen options; null when unanswered. */
    protected abstract fun answerValue(): Any?

    protected abstract fun createInput()

    /** Checks the input against the question's rules; false when they fail. */
    protected abstract fun check(value: Any?): Boolean

    abstract fun setAnswer(answer: Answer)

    fun isValid(): Boolean {
        val value = answerValue()
        // An empty JSONArray counts as unanswered, so a multi-choice question with nothing ticked
        // is judged the same as a null answer.
        val empty = value == null || (value is JSONArray && value.length() == 0)
        // Example: required 1 with nothing chosen gives false without calling check, and required
        // 0 with nothing chosen gives true.
        val valid = if (empty) question.required != 1 else check(value)
        errorText.text = if (valid) "" else question.title
        errorText.visibility = if (valid) View.GONE else View.VISIBLE
        return valid
    }

    /** Writes the answer under the question id into sendJson and as {question_id, value} into saveJson. */
    fun putAnswer(sendJson: JSONObject, saveJson: JSONArray) {
        // An unanswered question writes nothing to either object, but an empty JSONArray is still
        // written.
        val value = answerValue() ?: return
        sendJson.put(question.id.toString(), value)
        saveJson.put(JSONObject().put("question_id", question.id).put("value", value))
    }

    protected fun changed() {
        listener?.onChanged()
    }
}
