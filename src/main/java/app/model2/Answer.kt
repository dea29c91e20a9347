package app.model2

/** One answer: the question id and its value, a String or an Array<String> of chosen options. */
class Answer(val questionId: Int, val value: Any)
