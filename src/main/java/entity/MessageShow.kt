package entity

/** A message that has been shown, a row of the MessageShow table. */
data class MessageShow(val messageId: Int, val userMessageId: Int)
