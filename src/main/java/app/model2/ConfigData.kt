/*
 * Describes the api/app/config JSON for kotlinx.serialization. ConfigData holds the questions, the
 * required-field rules, the terms, the organization's appearance, the button theme and the
 * account. Each property has a default, so a missing key yields an empty list or null. Private
 * properties are read through their get methods.
 */
package app.model2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The app's account settings from api/app/config: the free questions, which profile fields are
 * required, the terms of use, the organization's appearance, the button colours and the account's
 * payment registration.
 */
@Serializable
data class ConfigData(
    @SerialName("questions")
    val entries: List<Question> = emptyList(),
    @SerialName("user_property_columns")
    val columns: List<UserPropertyColumn> = emptyList(),
    private val term: Term? = null,
    val organization: Organization? = null,
    @SerialName("button_theme")
    val buttonTheme: ButtonTheme? = null,
    val account: AccountData? = null
) {
    fun getUserPropertyColumns(): List<UserPropertyColumn> = columns

    fun getTerm(): Term? = term

    fun questions(): List<Question> = entries
}

/** Which profile fields the app requires: 1 = required, 0 = optional. */
@Serializable
data class UserPropertyColumn(
    @SerialName("is_required_gender") private val requiredGender: Int = 0,
    @SerialName("is_required_birthday") private val requiredBirthday: Int = 0,
    @SerialName("is_required_address") private val requiredAddress: Int = 0,
    @SerialName("is_required_tel") private val requiredTel: Int = 0
) {
    /**
     * Each returns the 1 or 0 as sent; a missing key gives 0, so that field counts as optional.
     */
    fun getIsRequiredGender(): Int = requiredGender
    fun getIsRequiredBirthday(): Int = requiredBirthday
    fun getIsRequiredAddress(): Int = requiredAddress
    fun getIsRequiredTel(): Int = requiredTel
}

/**
 * A missing term_text leaves getTermText returning null.
 */
@Serializable
data class Term(@SerialName("term_text") private val termText: String? = null) {
    fun getTermText(): String? = termText
}

@Serializable
data class Organization(private val appearance: Appearance? = null) {
    fun getAppearance(): Appearance? = appearance
}

/**
 * A missing logo_image_id leaves getLogoImageId returning null.
 */
@Serializable
data class Appearance(@SerialName("logo_image_id") private val logoImageId: Int? = null) {
    fun getLogoImageId(): Int? = logoImageId
}

/**
 * Neither colour has a default, so a button_theme object lacking background or text fails
 * decoding.
 */
@Serializable
data class ButtonTheme(
    @SerialName("background") val backgroundHex: String,
    @SerialName("text") val textHex: String
)

@Serializable
data class AccountData(private val registration: String? = null) {
    fun getRegistration(): String? = registration
}

/** One free question: its id, its QuestionType value, its title, whether required, its choices. */
@Serializable
data class Question(
    val id: Int,
    val type: Int,
    val title: String,
    val required: Int = 0,
    val options: List<String> = emptyList()
)
