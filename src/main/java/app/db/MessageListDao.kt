/*
 * Declares the stored message operations; getFirstByTriggers is the only one with a body, built on
 * getByEventTriggers.
 */
package app.db

import entity.Message2

interface MessageListDao {
    fun insert(vararg messages: Message2)

    fun delete(message: Message2)

    /** The first stored message whose event trigger is one of [list], or null. */
    fun getFirstByTriggers(list: List<String>): Message2? = getByEventTriggers(list).firstOrNull()

    fun getByEventTriggers(list: List<String>): List<Message2>

    fun getAll(): List<Message2>

    fun getById(messageId: Int): List<Message2>
}
