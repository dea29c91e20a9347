/*
 * The answers list is held as given, and only setItems replaces it.
 */
package app.model2

/** The user's answers to the free questions. */
class TermList {
    var answers: List<Answer> = emptyList()
        private set

    fun setItems(items: List<Answer>) {
        answers = items
    }
}
