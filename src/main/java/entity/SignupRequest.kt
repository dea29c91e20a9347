package entity

/** The user's questionnaire answers, a row of the UserAnswer table. */
data class SignupRequest(val userId: Int, val appId: Int, val answers: String?)
