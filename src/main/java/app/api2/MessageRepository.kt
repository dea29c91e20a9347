/*
 * Keeps a local database copy of the app's in-app messages in step with the server at newDbUrl,
 * and reports message shows and clicks back to it. syncMessages and fetchNotification run a fetch
 * on the common pool and block the caller until it returns. The fetch parses the JSON reply and
 * hands a messages array to storeMessages, which writes rows through the DAOs on further
 * background tasks. A full sync clears stored messages before inserting, while a single
 * notification's message is added without clearing. showMessage records which user message was
 * shown, then triggers a full sync.
 */
package app.api2

import android.content.Context
import app.apirequest.ApiRequest
import entity.Message2
import entity.MessageShow
import app.model.AppConfig
import jp.gartador.yuzen.omiseapp.OmiseAppApplication
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

/**
 * メッセージリポジトリ
 */
object MessageRepository {

    /**
     * Read once when the object is first used, so a later change to AppConfig.getInstance().newDbUrl is
     * not seen by this repository.
     */
    private val baseUrl = AppConfig.getInstance().newDbUrl

    /**
     * Overload used by the full list fetch, so existing messages are always wiped before
     * inserting.
     */
    private fun storeMessages(context: Context, resArray: JSONArray) {
        storeMessages(context, resArray, true)
    }

    /**
     * Returns at once: clearing runs asynchronously and the inserts are chained after it, so the
     * caller never waits for the database writes.
     */
    private fun storeMessages(context: Context, resArray: JSONArray, clearFirst: Boolean) {
        val listDao = OmiseAppApplication.database.messageListDao()
        // Clear the stored messages first when clearFirst is set, then insert the received ones
        val startTask = CompletableFuture.supplyAsync({
            if (clearFirst) {
                listDao.getAll().forEach {
                    listDao.delete(it)
                }
            }
        })
        // whenComplete ignores both the clear task's result and its exception, so inserting starts
        // once clearing ends, whether it finished normally or threw.
        startTask.whenComplete { _, _ ->
            val lastIndex = resArray.length() - 1
            // For an empty array lastIndex is -1, so 0..-1 is empty and nothing is inserted; after
            // a clear the table stays empty.
            for (index in 0..lastIndex) {
                val res = resArray[index] as JSONObject
                // id, app_id and pattern must be present as ints: a missing key makes get throw
                // JSONException, and any other type throws ClassCastException.
                val id = res["id"] as Int
                val app_id = res["app_id"] as Int
                val pattern = res["pattern"] as Int
                var event_trigger: String = ""
                // isNull is true for an absent key as well as for a JSON null, so event_trigger
                // falls back to an empty string in both cases.
                if (! res.isNull("event_trigger")) {
                    event_trigger = res["event_trigger"] as String
                }
                // These nullable fields still need their key present, since get throws on a
                // missing key; a JSON null or a value of another type becomes null through as?.
                val image_id = res["image_id"] as? Int
                val title = res["title"] as? String
                val body = res["body"] as? String
                val button1_text = res["button1_text"] as? String
                val button1_background_color = res["button1_background_color"] as? String
                val button1_text_color = res["button1_text_color"] as? String
                val button1_destination_type = res["button1_destination_type"] as? String
                val button1_destination = res["button1_destination"] as? String
                val button2_text = res["button2_text"] as? String
                val button2_background_color = res["button2_background_color"] as? String
                val button2_text_color = res["button2_text_color"] as? String
                val button2_destination_type = res["button2_destination_type"] as? String
                val button2_destination = res["button2_destination"] as? String
                var updated_at: String = ""
                if (! res.isNull("updated_at")) {
                    updated_at = res["updated_at"] as String
                }
                val message = Message2(
                    id,
                    app_id,
                    pattern,
                    event_trigger,
                    image_id,
                    title,
                    body,
                    button1_text,
                    button1_background_color,
                    button1_text_color,
                    button1_destination_type,
                    button1_destination,
                    button2_text,
                    button2_background_color,
                    button2_text_color,
                    button2_destination_type,
                    button2_destination,
                    updated_at
                )

                // Each insert is its own asynchronous task that nobody awaits, so inserts may
                // finish in any order.
                CompletableFuture.supplyAsync {
                    listDao.insert(message)
                }
            }
        }
    }

    private fun saveMessageShow(context: Context, messageId: Int, userMessageId: Int) {
        val showDao = OmiseAppApplication.database.messageShowDao()
        val show = MessageShow(messageId, userMessageId)
        // The lookup runs on the calling thread; the delete of the row found for messageId and the
        // insert of the new one run asynchronously, so the new record replaces the one stored for
        // that message.
        val messageInfo = showDao.getByMessageId(messageId)
        CompletableFuture.supplyAsync {
            if (messageInfo != null) {
                showDao.delete(messageInfo)
            }

            showDao.insert(show)
        }
    }

    private fun fetchMessageList(appContext: Context, appId: String, userId: String): Boolean {
        val apiRequest = ApiRequest.Builder()
            .appCredentials(appContext, appId, userId)
            .url(baseUrl)
            .method("GET")
            .build()
        val response = apiRequest.executeGet("api/message/list")
        val resObj = JSONObject(response)
        // Returns false without touching the database when data is absent, JSON null or has no
        // messages key; otherwise the array is stored and true is returned.
        if (! resObj.has("data")) {
            return false
        }

        if (resObj.isNull("data")) {
            return false
        }

        val data: JSONObject = resObj.getJSONObject("data")

        if (! data.has("messages")) {
            return false
        }

        val resArray = data.getJSONArray("messages")
        // true means the array was handed over, not that rows are written yet, since storeMessages
        // writes asynchronously.
        storeMessages(appContext, resArray)

        return true
    }

    private fun fetchMessageWithNotification(notificationId: String, appContext: Context, appId: String, userId: String): Boolean {
        val headers = mapOf(
            "content-type" to "application/json; charset=utf-8"
        )

        val params = mapOf(
            "notification_id" to notificationId
        )

        val apiRequest = ApiRequest.Builder()
            .headers(headers)
            .appCredentials(appContext, appId, userId)
            .url(baseUrl)
            .parameters(params)
            .method("GET")
            .build()

        val response = apiRequest.executeGet("api/message/with_notification")

        val resObj = JSONObject(response)

        if (resObj.isNull("data")) {
            return false
        }

        val data: JSONObject = resObj.getJSONObject("data")
        // These puts supply the id, app_id and title keys that storeMessages reads; for example
        // notificationId "42" stores a message with id 42, while a non-numeric id makes parseInt
        // throw NumberFormatException.
        data.put("id", Integer.parseInt(notificationId))
        data.put("app_id", Integer.parseInt(appId))
        data.put("title", data.getString("message_title"))

        val resArray = JSONArray()
        resArray.put(data)
        // clearFirst is false, so this single message is added alongside the messages already
        // stored.
        this.storeMessages(appContext, resArray, false)

        return true
    }

    fun clickMessage(appContext: Context, appId: String, userId: String, userMessageId: String) {
        val params = mapOf(
            "user_message_id" to userMessageId
        )
        val apiRequest = ApiRequest.Builder()
            .appCredentials(appContext, appId, userId)
            .url(baseUrl)
            .parameters(params)
            .method("PUT")
            .build()
        apiRequest.executePost("api/message/click")
    }

    fun syncMessages(appContext: Context, appId: String, userId: String): Boolean {
        val task = CompletableFuture.supplyAsync({
            this.fetchMessageList(appContext, appId, userId)
        })

        // get() blocks the caller until the fetch finishes and rethrows any failure wrapped in
        // ExecutionException.
        return task.get()
    }

    /**
     * Uses the same blocking pattern as syncMessages; the declared exceptions are the ones
     * task.get() can throw.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun fetchNotification(appContext: Context, appId: String, userId: String, notificationId: String): Boolean {
        val task = CompletableFuture.supplyAsync {
           this.fetchMessageWithNotification(notificationId, appContext, appId, userId)
        }

        return task.get()
    }

    fun showMessage(appContext: Context, appId: String, userId: String, messageId: String) {
        val params = mapOf(
            "message_id" to messageId
        )
        val apiRequest = ApiRequest.Builder()
            .appCredentials(appContext, appId, userId)
            .url(baseUrl)
            .parameters(params)
            .method("GET")
            .build()
        // Unlike the sync methods, this request runs on the caller's thread.
        val response = apiRequest.executeGet("api/message/show")
        val resObj = JSONObject(response)
        if (! resObj.has("data")) {
            return
        }

        val data: JSONObject = resObj.getJSONObject("data")
        if (! data.has("user_message_id")) {
            return
        }

        val userMessageId = data.getInt("user_message_id")
        // messageId must be numeric for toInt; the show record is saved first, then syncMessages
        // blocks until the message list has been fetched again.
        saveMessageShow(appContext, messageId.toInt(), userMessageId)
        syncMessages(appContext, appId, userId)
    }

}
