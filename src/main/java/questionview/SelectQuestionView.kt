/*
 * createInput builds one cell per option and fills choices in that same order, so choices[index]
 * belongs to question.options[index]. answerValue and setAnswer both depend on that pairing and
 * need createInput to have run first. A tap updates the cells through select and then reports the
 * change with changed().
 */
package questionview

import android.content.Context
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.model2.Answer
import app.model2.Question
import app.model2.QuestionView
import jp.gartador.yuzen.fragment.ui.cells.CheckBoxTextCell
import jp.gartador.yuzen.fragment.ui.cells.CompoundTextCell
import jp.gartador.yuzen.fragment.ui.cells.RadioButtonTextCell
import jp.gartador.yuzen.fragment.user.QuestionFormController
import org.json.JSONArray

/** A question answered by choosing among its options: one (radio) or several (check boxes). */
abstract class SelectQuestionView(
    context: Context,
    rootFragment: Fragment,
    rootView: LinearLayout,
    question: Question,
    listener: QuestionFormController.QuestionChangeListener?,
    private val colors: QuestionFormController.CheckBoxColors?,
    private val single: Boolean
) : QuestionView(context, rootFragment, rootView, question, listener) {

    val choices = ArrayList<CompoundTextCell>()

    override fun createInput() {
        for (option in question.options) {
            val cell = if (single) RadioButtonTextCell(context, null) else CheckBoxTextCell(context, null)
            colors?.let { cell.setColors(it.unchecked, it.checked, it.check) }
            cell.setText(option)
            cell.setOnClickListener { select(cell) }
            choices.add(cell)
            rootView.addView(cell)
        }
    }

    private fun select(cell: CompoundTextCell) {
        if (single) {
            // Single choice acts like radio buttons: the tapped cell is checked and every other
            // cleared, so tapping the checked cell again keeps it checked.
            for (other in choices) other.setChecked(other === cell, true)
        } else {
            cell.setChecked(!cell.isChecked, true)
        }
        changed()
    }

    override fun answerValue(): Any? {
        // For options A, B, C with B and C checked, a multiple question answers the JSONArray
        // ["B","C"]; with none checked, both kinds answer null.
        val chosen = question.options.filterIndexed { index, _ -> choices[index].isChecked }
        if (single) return chosen.firstOrNull()
        return if (chosen.isEmpty()) null else JSONArray(chosen)
    }

    override fun check(value: Any?): Boolean = true

    override fun setAnswer(answer: Answer) {
        // An Array value checks every option it names; any other value is matched by its toString,
        // so "B" checks only B, and a null value, read as "null", checks none unless an option is
        // literally "null".
        val values = when (val value = answer.value) {
            is Array<*> -> value.map { it.toString() }
            else -> listOf(value.toString())
        }
        question.options.forEachIndexed { index, option -> choices[index].setChecked(option in values, false) }
    }
}

class SingleSelectQuestionView(
    context: Context, rootFragment: Fragment, rootView: LinearLayout, question: Question,
    listener: QuestionFormController.QuestionChangeListener?, colors: QuestionFormController.CheckBoxColors?
) : SelectQuestionView(context, rootFragment, rootView, question, listener, colors, true)

class MultipleSelectQuestionView(
    context: Context, rootFragment: Fragment, rootView: LinearLayout, question: Question,
    listener: QuestionFormController.QuestionChangeListener?, colors: QuestionFormController.CheckBoxColors?
) : SelectQuestionView(context, rootFragment, rootView, question, listener, colors, false)
