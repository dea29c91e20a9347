package app.model.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The account's customer profile, the "profile" object of api/user/profile.
 */
@Serializable
data class UserProfile2(
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name_kana") val lastNameKana: String? = null,
    @SerialName("first_name_kana") val firstNameKana: String? = null,
    val gender: Int = 0,
    val birthday: String? = null,
    @SerialName("zip_code") val zipCode: String? = null,
    @SerialName("prefecture_code") val prefectureCode: String? = null,
    @SerialName("address_city") val addressCity: String? = null,
    @SerialName("address_street") val addressStreet: String? = null,
    @SerialName("address_building") val addressBuilding: String? = null,
    val tel: String? = null
)
