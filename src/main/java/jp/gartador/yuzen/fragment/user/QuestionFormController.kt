/*
 * Builds one question view per questionnaire question into a shared LinearLayout, then validates,
 * serializes and restores answers across those views. setColors and setListener must be called
 * before createQuestionViews, because the colors and listener are handed to each view's
 * constructor when it is created. A question whose type matches none of the five handled types
 * gets no view and is skipped. validateAll, saveAnswers and applyAnswers act only on the views
 * that were created, in question order.
 */
package jp.gartador.yuzen.fragment.user

import android.content.Context
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.model2.QuestionView
import app.model2.Questionnaire
import app.model2.TermList
import org.json.JSONArray
import org.json.JSONObject
import questiontype.QuestionType
import questionview.DateQuestionView
import questionview.DigitQuestionView
import questionview.FreeWordQuestionView
import questionview.MultipleSelectQuestionView
import questionview.SingleSelectQuestionView

class QuestionFormController(
    private val context: Context,
    private val rootFragment: Fragment,
    private val rootView: LinearLayout,
    private var form: Questionnaire?
) {
    /**
     * Filled only by createQuestionViews, in question order, and read by the other methods.
     */
    private val questionViews = ArrayList<QuestionView>()

    private var colors: CheckBoxColors? = null
    private var listener: QuestionChangeListener? = null

    /**
     * Color strings that are passed only to the single and multiple select views.
     */
    data class CheckBoxColors(val unchecked: String, val checked: String, val check: String)
    interface QuestionChangeListener {
        fun onChanged()
    }

    fun setColors(colors: CheckBoxColors?) {
        this.colors = colors
    }

    fun setListener(listener: QuestionChangeListener?) {
        this.listener = listener
    }

    fun createQuestionViews() {
        form ?: return

        val questions = form?.questions ?: return
        for (j in questions.indices) {
            var view: QuestionView? = null
            val question = form!!.questions[j]

            when (question.type) {
                QuestionType.FREE_WORD.value -> {
                    view = FreeWordQuestionView(context, rootFragment, rootView, question, listener)
                }
                QuestionType.SINGLE_SELECT.value -> {
                    view = SingleSelectQuestionView(
                        context, rootFragment, rootView, question, listener,
                        colors
                    )
                }
                QuestionType.MULTIPLE_SELECT.value -> {
                    view = MultipleSelectQuestionView(
                        context, rootFragment, rootView, question, listener,
                        colors
                    )
                }
                QuestionType.DATE.value -> {
                    view = DateQuestionView(context, rootFragment, rootView, question, listener)
                }
                QuestionType.DIGIT.value -> {
                    view = DigitQuestionView(context, rootFragment, rootView, question, listener)
                }
            }

            // createView runs before the view is stored, so each stored view has already built its
            // UI.
            view?.let {
                it.createView()
                questionViews.add(it)
            }
        }
    }

    fun validateAll(): Boolean {
        // Stays false when there are no question views
        var valid = false
        for (j in questionViews.indices) {
            val view = questionViews[j]
            valid = view.isValid()
            // Returns at the first invalid view, so the views after it are not checked.
            if (!valid) return false
        }

        return valid
    }

    fun saveAnswers(sendJson: JSONObject, saveJson: JSONArray) {
        for (j in questionViews.indices) {
            val view = questionViews[j]
            // Each view receives both JSON targets in turn and writes its own answer into them.
            view.putAnswer(sendJson, saveJson)
        }
    }

    /**
     * Answers are matched to views by questionId. A null or empty answer list changes nothing, and
     * each matching answer is passed to setAnswer in list order.
     */
    fun applyAnswers(answers: TermList?) {
        for (j in questionViews.indices) {
            val view = questionViews[j]
            answers?.let { list ->
                list.answers.size.takeIf { it > 0 }?.let { count ->
                    for (index in 0..<count) {
                        val answer = list.answers[index]
                        if (view.questionId == answer.questionId) {
                            view.setAnswer(answer)
                        }
                    }
                }
            }
        }
    }
}
