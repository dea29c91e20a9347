package app.model2

/** The free questions that the questionnaire form shows, in order. */
class Questionnaire(val questions: List<Question>)
