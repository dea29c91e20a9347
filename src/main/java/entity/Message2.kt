package entity

/** One in-app message, a row of the MessageList table. */
data class Message2(
    val id: Int,
    val appId: Int,
    val pattern: Int,
    val eventTrigger: String?,
    val imageId: Int?,
    val title: String?,
    val body: String?,
    val button1Text: String?,
    val button1BackgroundColor: String?,
    val button1TextColor: String?,
    val button1DestinationType: String?,
    val button1Destination: String?,
    val button2Text: String?,
    val button2BackgroundColor: String?,
    val button2TextColor: String?,
    val button2DestinationType: String?,
    val button2Destination: String?,
    val updatedAt: String?
)
