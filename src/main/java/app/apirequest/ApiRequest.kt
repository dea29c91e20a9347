/*
 * Sends HTTPS requests and returns the response either as text or as a decoded Bitmap, with the
 * nested Builder filling in one ApiRequest's fields beforehand. Every request method runs its work
 * inside supplyAsync and then blocks on get(), so the caller's thread waits, and any failure
 * inside reaches the caller wrapped in ExecutionException. Each method opens its own
 * HttpsURLConnection from url and copies the timeout, caching and output settings onto it. It then
 * writes any headers and body, connects and reads, and finally closes the stream and disconnects
 * in a finally block. downloadBitmap, executeGet and executePost write the combined URL back into
 * url.
 */
package app.apirequest

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import app.util.AppPreferences
import java.io.BufferedInputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.PrintStream
import java.net.URL
import java.util.concurrent.CompletableFuture.supplyAsync
import java.util.concurrent.ExecutionException
import javax.net.ssl.HttpsURLConnection

/*
 * リクエストのパラメータ一覧
 */
open class ApiRequest {
    /**
     * Base address that the tag passed to downloadBitmap, executeGet or executePost is appended to
     * as text; it must be set, for example by Builder.url, before any call, or reading the
     * lateinit field throws.
     */
    open lateinit var url: URL                   // リクエストに使用するURL
    /**
     * Used as the HTTP verb only by executeGet and executePost; downloadBitmap always sends POST,
     * and fetchBitmap leaves the connection's default.
     */
    open lateinit var method: String             // リクエストに使用するメソッド
    /**
     * executePost prints this text unencoded into the request stream whenever it is neither null
     * nor empty, and that also turns output on.
     */
    var body: String? =null                      // リクエストのBody設定
    var doOutput: Boolean = false                // 出力ストリームを使用するか
    /**
     * Sent by applyAuthHeaders, which executePost calls only when both this and userId are
     * non-blank; Builder.sessionCredentials sets the two together.
     */
    var accessToken: String? = null              // アクセストークン:アプリケーション環境
    var userId: String? = null              // ユーザId:アプリケーション環境
    /**
     * Builder.headers replaces the whole map, while the Builder methods that use += build a new
     * map in which a repeated key takes the later value.
     */
    var headers: Map<String, String> = mutableMapOf()  // メソッドで使用するヘッダーのリスト(Key,Value)
    /**
     * downloadBitmap and executePost form-encode these pairs into the request body, while
     * executeGet appends them to the URL as a query string.
     */
    var parameters: Map<String, String> = mutableMapOf()// メソッドで使用するパラメータのリスト(Key,Value)
    /**
     * Given in seconds and multiplied by 1000 on each connection, so the default 10 becomes 10000
     * milliseconds.
     */
    var connectTimeout: Int = 10                 // 接続のタイムアウト時間(秒)
    var readTimeout: Int = 10                    // レスポンスをリードするまでのタイムアウト時間(秒)
    var useCaches: Boolean = true                // キャッシュファイルを使用するか

    //非同期の画像取得
    open fun downloadBitmap(apiTag: String): Bitmap? {
        // supplyAsync runs the block on the common pool, and get() blocks until it finishes, so to
        // the caller the call is synchronous.
        val result = supplyAsync {
            url = URL(url.toString() + apiTag)
            // An http URL yields a connection that is not an HttpsURLConnection, so the safe cast
            // gives null and the null-safe calls below skip all setup.
            val connection: HttpsURLConnection? = url.openConnection() as? HttpsURLConnection
            print("donwloadAsync:${url.toURI()}\n")
            connection?.apply {
                requestMethod = "POST"
                // Output must be enabled before outputStream is requested below, which happens
                // whenever parameters exist.
                doOutput = this@ApiRequest.doOutput || parameters.isNotEmpty()
                doInput = true
                connectTimeout = (1000 *this@ApiRequest.connectTimeout)
                readTimeout = (1000 *this@ApiRequest.readTimeout)
                useCaches = this@ApiRequest.useCaches

                // ヘッダのセット
                headers.forEach { (key, value) ->
                    setRequestProperty(key, value)
                }

                // ボディ文字列のセット
                if (parameters.isNotEmpty()) {
                    // Pairs are joined with "&", e.g. {a=1, b=2} is sent as "a=1&b=2".
                    var sb: StringBuilder = StringBuilder()
                    // "&" goes before every pair except the first, because sb is empty only at
                    // that point.
                    parameters.forEach{ (key, value)->
                        if (sb.isNotEmpty()) sb.append("&")
                        sb.append("${java.net.URLEncoder.encode(key, "UTF-8")}=${java.net.URLEncoder.encode(value, "UTF-8")}")
                    }
                    val os: OutputStream? = this.outputStream
                    os?.write("${sb.toString()}".toByteArray())
                    os?.flush()
                    os?.close()
                }

            }
            connection?.connect()
            // Get the content.
            val inputStream = connection?.inputStream
            val bufferedInputStream = BufferedInputStream(inputStream)
            try {
                // The try block's value is the lambda's result; decodeStream returns null when the
                // bytes are not a decodable image, and that null becomes the method's result.
                BitmapFactory.decodeStream(bufferedInputStream)
            } finally {
                // These closes run even when reading or decoding throws; the exception still
                // propagates, and get() rethrows it wrapped in ExecutionException.
                inputStream?.close()
                bufferedInputStream.close()
                connection?.disconnect()
            }
        }.get()
        return result
    }

    /**
     * Both checked exceptions come from get(): an interruption while waiting, or any failure
     * inside the task.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    open fun fetchBitmap(): Bitmap? {
        val result = supplyAsync {
            // Rebuilds url from its own text with no tag, so the address is fetched exactly as
            // built; no method or headers are set, so the connection's default GET is used.
            url = URL(url.toString() )
            val connection: HttpsURLConnection? = (url.openConnection() as? HttpsURLConnection)?.apply {
                doOutput = this@ApiRequest.doOutput
                doInput = true
                connectTimeout = (1000 *this@ApiRequest.connectTimeout)
                readTimeout = (1000 *this@ApiRequest.readTimeout)
                useCaches = this@ApiRequest.useCaches

            }
            connection?.connect()
            // Get the content.
            val inputStream = connection?.inputStream
            val bufferedInputStream = BufferedInputStream(inputStream)
            try {
                BitmapFactory.decodeStream(bufferedInputStream)
            } finally {
                inputStream?.close()
                bufferedInputStream.close()
                connection?.disconnect()
            }
        }.get()
        return result
    }

    //非同期のGET
    open fun executeGet(apiTag: String): String {
        System.out.print("executeAsync !!a")
        val result = supplyAsync {
            System.out.print("executeAsync a")
            url = URL(url.toString() + apiTag)
            // パラメータをクエリ文字列として付加
            if (parameters.isNotEmpty()) {
                // Values are URL-encoded (UTF-8), keys are not; {a=1, b=x&y} gives "?a=1&b=x%26y".
                var sb: StringBuilder = StringBuilder("?")
                parameters.forEach { (key, value) ->
                    if(sb.toString()!="?"){
                        sb.append("&")
                    }
                    sb.append("${key}=${java.net.URLEncoder.encode(value, "UTF-8")}")}
                // The query is appended to the URL that already carries the tag, and the result is
                // stored back into url.
                url = URL(url.toString() + sb)
                System.out.print("getexecute:${url}\n")
            }
            val connection: HttpsURLConnection? = (url.openConnection() as? HttpsURLConnection)?.apply {
                requestMethod = this@ApiRequest.method
                doOutput = this@ApiRequest.doOutput
                connectTimeout = (1000 *this@ApiRequest.connectTimeout)
                readTimeout = (1000 *this@ApiRequest.readTimeout)
                useCaches = this@ApiRequest.useCaches

                // ヘッダのセット
                headers.forEach { (key, value) ->
                    setRequestProperty(key, value)
                    System.out.print("headers:${key}\n")
                }
            }
            connection?.connect()
            // If the server answers with an error status, reading inputStream throws an
            // IOException, which reaches the caller through get().
            val inputStream = connection?.inputStream
            val bodyBuilder = StringBuilder();
            try {
                // contentLength is -1 when the server sends no length, and ensureCapacity ignores
                // values that are not positive, so only a known length presizes the buffer.
                val contentLength: Int? = connection?.contentLength
                // リスポンス文字列にバッファを作成
                if (contentLength != null) {
                    bodyBuilder.ensureCapacity(contentLength)
                }
                // Characters are decoded with the platform default charset.
                val reader = InputStreamReader(inputStream)
                val buffer = CharArray(1024)
                while (true) {
                    // read returns -1 at the end of the stream, which ends the loop; each chunk
                    // holds at most 1024 characters.
                    val readLen = reader.read(buffer)
                    if (readLen < 0) {
                        break
                    }
                    bodyBuilder.append(buffer, 0, readLen)
                }
            } finally {
                inputStream?.close()
                connection?.disconnect()
            }
            // This last expression is the lambda's result, so an empty response body gives "".
            bodyBuilder.toString()
        }.get()
        return result
    }

    /**
     * Each header is set only when its value is neither null nor empty, and a null connection
     * makes both calls do nothing.
     */
    open fun applyAuthHeaders(connection:HttpsURLConnection?){
        if(!accessToken.isNullOrEmpty()) connection?.setRequestProperty("x-omise-app-access-token","${accessToken}")
        if(!userId.isNullOrEmpty()) connection?.setRequestProperty("x-omise-app-users-id","${userId}")
    }

    //非同期のPOST
    open fun executePost(apiTag: String): String {
        val result = supplyAsync {
            url = URL(url.toString() + apiTag)
            val connection: HttpsURLConnection? = (url.openConnection() as? HttpsURLConnection)?.apply {
                requestMethod = this@ApiRequest.method
                // A body is written below whenever there are parameters or a body text, and the
                // connection only accepts one when doOutput is set.
                doOutput = this@ApiRequest.doOutput || parameters.isNotEmpty() || !body.isNullOrEmpty()
                connectTimeout = (1000 *this@ApiRequest.connectTimeout)
                readTimeout = (1000 *this@ApiRequest.readTimeout)
                useCaches = this@ApiRequest.useCaches

                // ヘッダのセット
                headers.forEach { (key, value) ->
                    setRequestProperty(key, value)
                    System.out.print("headers:${key}\n")
                }

                // Auth headers are added only when both values are present, so a token or a user
                // id on its own is not sent.
                if(!accessToken.isNullOrBlank()&&!userId.isNullOrBlank()){
                    applyAuthHeaders(this)
                }

                // ボディ文字列のセット
                if (parameters.isNotEmpty()) {
                    // Pairs are URL-encoded (UTF-8) and joined with "&", e.g. {a=1, b=x&y} gives
                    // "a=1&b=x%26y".
                    var sb: StringBuilder = StringBuilder()
                    // Counts the pairs written so that "&" follows every pair but the last; three
                    // parameters give two separators.
                    var appended:Int = 0;
                    parameters.forEach{ (key, value)->
                        sb.append("${java.net.URLEncoder.encode(key, "UTF-8")}=${java.net.URLEncoder.encode(value, "UTF-8")}")
                        appended++
                        if(appended<parameters.size){
                            sb.append("&")
                        }
                        System.out.print("request append:${key} ${value}\n")
                    }
                    val os:OutputStream? = this.outputStream
                    os?.write("${sb.toString()}".toByteArray())
                    os?.flush()
                    os?.close()
                }

                // The body text is printed as it is, with no encoding, after any parameters have
                // been written.
                if (!body.isNullOrEmpty()) {
                    val printStream = PrintStream(this.outputStream)
                    printStream.print(body)
                    printStream.close()
                }

            }
            connection?.connect()
            val inputStream = connection?.inputStream
            val bodyBuilder = StringBuilder();
            try {
                val contentLength: Int? = connection?.contentLength
                if (contentLength != null) {
                    bodyBuilder.ensureCapacity(contentLength)
                }
                val reader = InputStreamReader(inputStream)
                val buffer = CharArray(1024)
                while (true) {
                    val readLen = reader.read(buffer)
                    if (readLen < 0) {
                        break
                    }
                    bodyBuilder.append(buffer, 0, readLen)
                }
            } finally {
                inputStream?.close()
                connection?.disconnect()
            }
            bodyBuilder.toString()
        }.get()
        return result
    }

    //リクエストのビルダー
    open class Builder {
        // 組み立て中のリクエスト
        open val request = ApiRequest()
        /**
         * Returns the same ApiRequest instance the builder has been filling, not a copy, so later
         * builder calls still change it.
         */
        fun build() = request

        // リクエストの基本情報
        fun method(method: String) = apply { request.method = method }
        /**
         * URL(url) throws MalformedURLException when the text is not a valid URL.
         */
        fun url(url: String) = apply { request.url = URL(url) }
        fun headers(headers: Map<String, String>) = apply { request.headers = headers }
        fun addHeader(context:android.content.Context,key:String,value: String) = apply { request.headers += mapOf(key to value) }
        fun parameters(parameters: Map<String, String>) = apply { request.parameters = parameters }
        fun body(parameters: String) = apply { request.body = parameters }
        fun doOutput(status: Boolean) = apply { request.doOutput = status }
        fun useCaches(status: Boolean) = apply { request.useCaches = status }

        /**
         * For example, basicAuth("a", "b") encodes "a:b" as "YTpi" and adds "Authorization: Basic
         * YTpi"; NO_WRAP keeps the value on one line.
         */
        fun basicAuth(id: String, pass: String) = apply {
            val user = "${id}:${pass}"
            val encodedString = Base64.encodeToString(user.toByteArray(), Base64.NO_WRAP)
            request.headers += mapOf("Authorization" to "Basic ${encodedString}")
        }

        fun userCredentials(context: android.content.Context,appId: String, userId:String) = apply {
            // toInt throws NumberFormatException for an id that is not numeric and drops leading
            // zeros, so "007" is sent as "7".
            val parsedUserId = userId.toInt()
            val appToken = AppPreferences.getInstance(context).getAppToken(appId)
            request.headers += mapOf(
                "x-omise-app-app-id" to "${appId}",
                "x-omise-app-users-id" to "${parsedUserId}",
                "x-omise-app-access-token" to appToken //アクセストークン
            )
        }

        /**
         * Same as userCredentials except that the user id header name is singular.
         */
        fun appCredentials(context: android.content.Context,appId: String, userId:String) = apply {
            val parsedUserId = userId.toInt()
            val appToken = AppPreferences.getInstance(context).getAppToken(appId)
            request.headers += mapOf(
                "x-omise-app-app-id" to "${appId}",
                "x-omise-app-user-id" to "${parsedUserId}",
                "x-omise-app-access-token" to appToken //アクセストークン
            )
        }

        /**
         * The token comes from the caller here instead of being read from AppPreferences.
         */
        fun tokenCredentials(context: android.content.Context,appId: String, userId:String,accessToken:String) = apply {
            val parsedUserId = userId.toInt()
            request.headers += mapOf(
                "x-omise-app-app-id" to "${appId}",
                "x-omise-app-user-id" to "${parsedUserId}",
                "x-omise-app-access-token" to "${accessToken}"
            )
        }

        /**
         * Only stores the token and user id; they become headers just in executePost, through
         * applyAuthHeaders, and userId is not parsed to an Int here.
         */
        fun sessionCredentials(context: android.content.Context,appId: String, userId:String) = apply {
            request.accessToken = AppPreferences.getInstance(context).getAppToken(appId)
            request.userId = userId
        }

        // タイムアウト設定(def:10秒)
        fun connectTimeout(seconds: Int) = apply { request.connectTimeout = seconds }
        // タイムアウト設定(def:10秒)
        fun readTimeout(seconds: Int) = apply { request.readTimeout = seconds }
    }
}
