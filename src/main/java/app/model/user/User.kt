/*
 * Holds one user record as an immutable value that kotlinx.serialization decodes from a payload
 * and encodes back to one. Every field is a plain string or integer taken as-is from the payload.
 * Dates, age and rank stay unparsed strings and flags stay integers, so any interpretation happens
 * in the code that reads this class.
 */
package app.model.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class User(
    val admin_note: String? = null,
    val age: String? = null,
    @SerialName("apps_id")
    val apps_id: Int,
    val birthday: String? = null,
    @SerialName("biz_palette_store_point_auth_token")
    val biz_palette_store_point_auth_token: String? = null,
    @SerialName("canceled_at")
    val canceled_at: String? = null,
    @SerialName("combined_app")
    val combined_app: Int,
    val created: String? = null,
    @SerialName("device_id")
    val device_id: String? = null,
    @SerialName("device_type")
    val device_type: String? = null,
    @SerialName("earliest_stamp_created")
    val earliest_stamp_created: String? = null,
    @SerialName("earliest_visit")
    val earliest_visit: String? = null,
    val gender: String? = null,
    val id: Int,
    val jobs: String? = null,
    val language: String? = null,
    @SerialName("latest_rankup_date")
    val latest_rankup_date: String? = null,
    @SerialName("latest_reset_rank_date")
    val latest_reset_rank_date: String? = null,
    @SerialName("latest_stamp_created")
    val latest_stamp_created: String? = null,
    @SerialName("latest_visit")
    val latest_visit: String? = null,
    @SerialName("manage_note")
    val manage_note: String? = null,
    @SerialName("membership_address")
    val membership_address: String? = null,
    @SerialName("membership_card_design_changeable")
    val membership_card_design_changeable: Int,
    @SerialName("membership_email")
    val membership_email: String? = null,
    @SerialName("membership_name")
    val membership_name: String? = null,
    @SerialName("membership_tel")
    val membership_tel: String? = null,
    val modified: String? = null,
    val name: String? = null,
    val oid: Int,
    @SerialName("optional_parameter1")
    val optional_parameter1: String? = null,
    @SerialName("optional_parameter2")
    val optional_parameter2: String? = null,
    @SerialName("orix_future_pay_card_number")
    val orix_future_pay_card_number: String? = null,
    @SerialName("push_device_id")
    val push_device_id: String? = null,
    @SerialName("push_device_id_fcm")
    val push_device_id_fcm: String? = null,
    @SerialName("push_message_badge")
    val push_message_badge: Int,
    @SerialName("push_message_on_flag")
    val push_message_on_flag: Int,
    @SerialName("rankup_count")
    val rankup_count: Int,
    @SerialName("sakura_sync_flag")
    val sakura_sync_flag: Int,
    @SerialName("stamp_count")
    val stamp_count: Int,
    @SerialName("stamp_rank")
    val stamp_rank: String? = null,
    @SerialName("transfer_id")
    val transfer_id: String? = null
)
