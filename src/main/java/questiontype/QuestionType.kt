/*
 * Constants are declared in value order, so each value equals its ordinal plus one.
 */
package questiontype

/** The kinds of free question; value is the "type" number the server sends. */
enum class QuestionType(val value: Int) {
    FREE_WORD(1),
    SINGLE_SELECT(2),
    MULTIPLE_SELECT(3),
    DATE(4),
    DIGIT(5)
}
