/*
 * Shows one stored message in a dialog fragment and reports which of its buttons was pressed.
 * onCreateDialog inflates the views, caps the content width and height from the screen size, and
 * rounds the card. showTriggeredMessage or showNotificationMessage then reads one message from the
 * local database on a background thread and queues its title, body, image, buttons and layout
 * pattern onto the UI thread in that order. setLayoutMode shows or hides parts by pattern and
 * registers ScrollTriggerListener, which after layout either switches to a scrolling frame or
 * centres the content, then sets the bottom shadow. A button tap dismisses the dialog, looks up a
 * user message id and passes an action string and that id to callback.
 */
package messagedialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.DialogFragment
import entity.Message2
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.function.Supplier
import jp.gartador.yuzen.R
import jp.gartador.yuzen.omiseapp.OmiseAppApplication
import app.api2.MessageRepository
import m7.ImageCache
import o7.DensityUtil

/**
 * コンテントDialog用のFragment
 */
class MessageDialogFragment : DialogFragment() {

    // レイアウト -----------------------------------------------------------------------
    // ダイアログ全体のレイアウト
    lateinit var dialogView: View
    lateinit var closeButton: ImageButton
    /**
     * Root of the visible card. onCreateDialog constrains contentLayout inside it, and
     * ScrollTriggerListener compares its measured height and width with the scroll child's to
     * decide whether the content overflows.
     */
    lateinit var constraintLayout: ConstraintLayout
    lateinit var contentFrame: RelativeLayout            // コンテンツ部分
    lateinit var contentLayout: LinearLayout
    /**
     * ScrollTriggerListener watches this view's first child. canScrollVertically(1) on this view
     * decides, in two places, whether shadowView is shown.
     */
    lateinit var contentScroll: ScrollView
    lateinit var contentBottom: RelativeLayout

    // コンテンツ部分のパーツ
    lateinit var layout: LinearLayout               // 全体区切り
    lateinit var title: TextView
    lateinit var image: ImageView
    lateinit var content: TextView
    /**
     * Filled only through addMessageButton. Its child count picks which button fields a new button
     * receives, and it tells impropperSize whether a single button must be stretched.
     */
    lateinit var buttonLayout: LinearLayout
    lateinit var shadowView: RelativeLayout         // 影用のレイアウト

    // レイアウトサイズ
    private var maxHeight = 0.0

    // メッセージID
    private var messageId = 0

    // アプリViewへのコールバック インターフェイス
    var callback: ((String?, Int) -> Unit)? = null

    /**
     * ダイアログのサイズを設定する
     */
    override fun onStart() {
        super.onStart()
        // 幅は画面いっぱい、高さは内容に合わせる
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    // レイアウト制御 -----------------------------------------------------------------------
    /**
     * モードに従い、レイアウト調整を行う
     * レイアウト生成時のPaddingなどはここで調整
     *
     * @param layoutMode
     * 1, 2 = タイトル + コンテント + ボタン
     * 3, 7 = 画像 + ボタン
     * 4, 5 = 画像 + タイトル + コンテント + ボタン
     * 6 = 画像のみ
     */
    fun setLayoutMode(layoutMode: Int) {
        // ------------------------------------------------------------------
        // divider表示有無設定　:通常は SHOW_DIVIDER_MIDDLE
        // ------------------------------------------------------------------
        contentLayout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        // ------------------------------------------------------------------
        // レイアウト初期化 (表示・マージンなど
        // ------------------------------------------------------------------
        // 影は非表示に
        shadowView.visibility = View.GONE
        // contentの下部パディング設定
        val context = content.context
        // Set on every call, so the body text gets the same bottom padding whichever pattern was
        // shown before.
        val mPaddingBottom = DensityUtil.dpToPx(context, 10.0)
        content.setPadding(0, 0, 0, mPaddingBottom)
        // Patterns outside 1 to 7 match no branch and keep whatever visibilities the views already
        // had. The divider and shadow resets above still apply to them.
        when (layoutMode) {
            1, 2 -> {
                // タイトル + コンテント + ボタン
                title.visibility = View.VISIBLE
                image.visibility = View.GONE
                content.visibility = View.VISIBLE
                buttonLayout.visibility = View.VISIBLE
            }

            // Patterns 3 and 7 drop both divider sets, so the image sits directly on the buttons
            // without separating lines.
            3, 7 -> {
                // 画像 + コンテントボタン(パターン4からタイトルを非表示に変更
                title.visibility = View.GONE
                image.visibility = View.VISIBLE
                content.visibility = View.GONE
                // ボタン必須
                buttonLayout.visibility = View.VISIBLE
                // 外枠線非表示(このメッセージのみ)
                contentLayout.showDividers = LinearLayout.SHOW_DIVIDER_NONE
                layout.showDividers = LinearLayout.SHOW_DIVIDER_NONE
            }

            4, 5 -> {
                // 全パターンタイプ　画像+タイトル+コンテント+コンテントボタン
                title.visibility = View.VISIBLE
                image.visibility = View.VISIBLE
                content.visibility = View.VISIBLE
                buttonLayout.visibility = View.VISIBLE
            }

            // Pattern 6 hides buttonLayout but leaves any added buttons as its children, so checks
            // based on childCount still count them.
            6 -> {
                // 画像のみのメッセージ
                layout.showDividers = LinearLayout.SHOW_DIVIDER_NONE
                title.visibility = View.GONE
                image.visibility = View.VISIBLE
                content.visibility = View.GONE
                buttonLayout.visibility = View.GONE
            }
        }

        // スクロールの影判定　レイアウトレンダリング後
        val childView = contentScroll.getChildAt(0)
        // Attached to the scroll's first child, so it fires once that child is measured with the
        // new visibilities. Each call to setLayoutMode adds another listener.
        childView.viewTreeObserver.addOnGlobalLayoutListener(
            ScrollTriggerListener(childView, layoutMode, this)
        )
    }

    /**
     * レイアウト準備完了後のイベントにて以下の対応を実施する
     *
     * ①　表示エリアを超える場合は、スクロール表示に合わせる
     * ②　それ以外の場合は、中央配置にする
     * ③　ボタンエリアの背景、影の表示を設定する
     */
    internal inner class ScrollTriggerListener(
        private val content: View,
        private val mode: Int,
        private val ctl: MessageDialogFragment
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Starts at -1, a height no laid-out view reports, so the first layout pass always runs
         * the checks.
         */
        private var prevHeight = -1

        override fun onGlobalLayout() {
            // Global layout fires on every pass, including the passes triggered by the
            // layout-param changes made below. Comparing with the stored height stops those passes
            // from redoing the work unless the content height actually changed.
            if (prevHeight == content.height) {
                // 高さが変わっていない場合は何もしない
                return
            }
            // 高さを退避
            prevHeight = content.height

            // 領域の高さ、幅を超える場合は、スクロール表示に合わせる
            if (constraintLayout.height < content.height || constraintLayout.width < content.width) {
                // Content taller or wider than the constraint layout, for example an 1800 px child
                // inside a 1600 px frame, switches to the scrolling arrangement.
                impropperSize()
            } else {
                // スクロールを解除
                constraintLayout.setMinHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                contentScroll.setBackgroundColor(Color.TRANSPARENT)
                contentScroll.setFillViewport(true)
                // The cast requires contentLayout's parent to be a RelativeLayout.
                // CENTER_IN_PARENT keeps content that fits centred within that parent instead of
                // aligned to its top-left.
                val lp = contentLayout.layoutParams as RelativeLayout.LayoutParams
                // 中央揃えにする
                lp.addRule(RelativeLayout.CENTER_IN_PARENT)
                contentLayout.layoutParams = lp

                // contentLayoutの下部区切り線を非表示にする
                contentLayout.showDividers = LinearLayout.SHOW_DIVIDER_NONE
                contentLayout.setPadding(0, 0, 0, 0)
            }

            // バックグランド動作の背景透過を設定
            fixButtonBackgroundLayout()

            // 影の初期判定
            if (contentScroll.canScrollVertically(1)) {
                // canScrollVertically(1) is true while content remains below the visible area, so
                // the shadow marks that there is more to scroll to.
                shadowView.visibility = View.VISIBLE
            } else {
                // 一番下までスクロールされたら非表示
                shadowView.visibility = View.GONE
            }
        }

        /**
         * 不正なサイズだった場合の対応
         */
        private fun impropperSize() {
            // スクロールエリアサイズに合わせる
            val params = constraintLayout.layoutParams
            // MATCH_PARENT with a minimum of maxHeight (0.8 of the screen height, set in
            // onCreateDialog) makes the frame take its full allowed height when content overflows.
            // maxHeight is still 0 if onCreateDialog has not run.
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            constraintLayout.layoutParams = params
            constraintLayout.setMinHeight(maxHeight.toInt())
            // 外周枠線を追加 LAYOUT_MODEが2or6のときは線は不要
            if (mode != 2 && mode != 6) {
                // requireContext throws if the fragment is not attached when this layout pass
                // runs.
                contentScroll.background = ctl.requireContext().getDrawable(R.drawable.scroll_message_layout_bg)
            }

            // 表示ボタン数に合わせる
            if (buttonLayout.childCount == 1) {
                // ボタンが1つの場合
                val childButton = buttonLayout.getChildAt(0) as Button
                // With exactly one button, weightSum 1, weight 0 and MATCH_PARENT width make it
                // span the row, replacing the weight 1 set by addMessageButton. With two buttons
                // the weights stay as they are and the buttons share the row.
                buttonLayout.setWeightSum(1f)

                // レイアウトをFIXにする
                val params = childButton.layoutParams as LinearLayout.LayoutParams
                params.width = LinearLayout.LayoutParams.MATCH_PARENT
                params.weight = 0f
                childButton.layoutParams = params
            }

            val lp = contentScroll.layoutParams as RelativeLayout.LayoutParams

            // 下端をmessage-contentに設定することで、線が見えなくなる
            contentScroll.minimumHeight = contentLayout.height
            // Bottom padding on contentBottom is dropped so the button area sits directly under
            // the scroll.
            contentBottom.setPadding(0, 0, 0, 0)

            // ALIGN_BOTTOM refers to a sibling view with this id in the same RelativeLayout. The
            // rule takes effect only once the params are set back on the next line.
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.message_content)
            contentScroll.layoutParams = lp
        }

        private fun fixButtonBackgroundLayout() {
            // メッセージのボタンエリアの背景を透明にする
            // そうすることで枠線との重なりになっていた部分の描画が消える
            // Buttonレイアウトが存在しない場合を除外
            if (buttonLayout.childCount == 0) {
                // With no buttons, the background declared in the layout is left as it is.
                return
            }
            contentBottom.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * メッセージ表示用画像を読み込むクラス
     */
    inner class ImageLoader(private val context: Context) {

        /**
         * Set by load before the task is submitted, so the worker thread reads the id for this
         * load. Reading it before any load throws.
         */
        lateinit var imageId: String

        fun load(vararg params: String) {
            // Only the first argument is used. Calling load with no arguments throws an index
            // exception.
            this.imageId = params[0]
            // Each load creates its own single-thread executor, so concurrent loads run on
            // separate threads.
            val exec = Executors.newSingleThreadExecutor()

            val task: ImageLoadTask = ImageLoadTask()
            exec.submit(task)

        }

        /**
         * Runs on the main thread. A null result from loadBitmap leaves the image view as it was.
         */
        fun onBitmapLoaded(bitmap: Bitmap?) {
            if (bitmap != null) {
                postImage(bitmap)
            }
        }

        /**
         * Called on the executor thread, so the ImageCache lookup stays off the main thread.
         */
        fun loadBitmap(): Bitmap? {
            return ImageCache.get(context, imageId)
        }

        inner class ImageLoadTask() :
            Runnable {
            /**
             * Bound to the main looper, so the posted callback runs on the UI thread whatever
             * thread builds the task.
             */
            private val handler = Handler(Looper.getMainLooper())
            override fun run() {
                val bitmap = loadBitmap()
                handler.post {
                    onBitmapLoaded(bitmap)
                }
            }
        }
    }

    /**
     * ボタン枠線の丸み制御
     */
    class ButtonOutlineProvider(private var parent: MessageDialogFragment) : ViewOutlineProvider() {
        /**
         * The outline is transparent, and its rounded rectangle is always the height from dpToPx
         * for 50.0, matching the height addMessageButton gives each button. It requires a non-null
         * view and an attached fragment.
         */
        override fun getOutline(view: View?, outline: Outline?) {
            // background色を透明設定
            outline?.setAlpha(0.0f)

            // 角丸の丸み
            val rounded: Int = DensityUtil.dpToPx(parent.requireContext(), 3.0)

            // ボタンの高さ
            val buttonHeight = DensityUtil.dpToPx(parent.requireContext(), 50.0)

            // 上下左右のレイアウト調整
            outline?.setRoundRect(
                Rect(0, 0, view?.width!!, buttonHeight),
                rounded.toFloat()
            )
        }
    }

    /**
     * ダイアログ枠線の丸み制御
     */
    class RoundedOutlineProvider(private var parent: MessageDialogFragment) : ViewOutlineProvider() {
        /**
         * Clips the whole card to its current width and height with a radius from dpToPx for 8.0.
         * The view must be non-null and, through requireContext, the fragment must be attached.
         */
        override fun getOutline(view: View?, outline: Outline?) {
            // 角丸の丸み
            val rounded: Int = DensityUtil.dpToPx(parent.requireContext(), 8.0)

            // 上下左右のレイアウト調整
            outline?.setRoundRect(
                Rect(0, 0, view?.width!!, view!!.height),
                rounded.toFloat()
            )
        }
    }

    // メッセージ詳細表示 --------------------------------------------------------

    /**
     * 　メッセージを表示する(ダイアログへの表示)
     * @param context
     */
    fun showTriggeredMessage(context: Context, appId: String, userId: String, triggers: List<String>) {
        // イベントトリガーメッセージを表示する
        CompletableFuture.supplyAsync {
            // Runs on the default CompletableFuture pool. If getFirstByTriggers returns null, the
            // block returns, the dialog keeps its current contents and no read notice is sent.
            val info = OmiseAppApplication.database.messageListDao().getFirstByTriggers(triggers) ?: return@supplyAsync

            // 表示対象　設定
            this.messageId = info.id

            postTitle(info.title)

            // 画像 ロード
            val imageId = info.imageId
            // Image ids that are null, zero or negative skip loading, leaving whatever image the
            // view already has.
            if (imageId != null && imageId > 0) {
                val loader = ImageLoader(context)
                loader.load(imageId.toString())
            }

            // 本文設定
            postContent(info.body)

            // ボタン全削除
            activity?.runOnUiThread {
                // runOnUiThread from this worker thread queues each block on the main thread in
                // order, so old buttons are cleared before new ones are added and before
                // setLayoutMode reads them. If activity is null, every UI step is skipped.
                buttonLayout.removeAllViewsInLayout()
            }

            // Contentボタン1追加
            if (!info.button1Text.isNullOrEmpty()) {
                // Two non-empty texts queue two calls. addMessageButton tells them apart only by
                // buttonLayout's child count at the moment each call runs.
                activity?.runOnUiThread {
                    addMessageButton(info)
                }
            }

            // Linkボタン2追加
            if (!info.button2Text.isNullOrEmpty()) {
                activity?.runOnUiThread {
                    addMessageButton(info)
                }
            }

            // Queued after the button additions, so ScrollTriggerListener's single-button check
            // sees the final button count.
            activity?.runOnUiThread {
                // レイアウト設定
                val layoutMode = info.pattern
                setLayoutMode(layoutMode)
            }

            // 再描画
            activity?.runOnUiThread {
                dialogView.invalidate()
            }

            // 既読を通知する
            MessageRepository.showMessage(context, appId, userId, info.id.toString())
        }
    }

    /**
     * 　メッセージを表示する(ダイアログへの表示)
     * @param context
     */
    fun showNotificationMessage(context: Context, appId: String, userId: String, notificationId: String) {
        // ポップアップ PUSH受信時のメッセージを表示する
        CompletableFuture.supplyAsync {
            // notificationId must parse as an Int. Otherwise toInt throws, the future completes
            // exceptionally, and nothing is shown or reported.
            val list = OmiseAppApplication.database.messageListDao().getById(notificationId.toInt())
            if(list.isEmpty()) {
                return@supplyAsync
            }
            // Only the first returned row is displayed.
            val info: Message2 = list[0]

            // 表示対象　設定
            this.messageId = info.id

            postTitle(info.title)

            // 画像 ロード
            val imageId = info.imageId
            if (imageId != null && imageId > 0) {
                val loader = ImageLoader(context)
                loader.load(imageId.toString())
            }

            // 本文設定
            postContent(info.body)

            // ボタン全削除
            activity?.runOnUiThread {
                buttonLayout.removeAllViewsInLayout()
            }

            // Contentボタン1追加
            if (!info.button1Text.isNullOrEmpty()) {
                activity?.runOnUiThread {
                    addMessageButton(info)
                }
            }

            // Linkボタン2追加
            if (!info.button2Text.isNullOrEmpty()) {
                activity?.runOnUiThread {
                    addMessageButton(info)
                }
            }

            activity?.runOnUiThread {
                // レイアウト設定
                val layoutMode = info.pattern
                setLayoutMode(layoutMode)
            }

            // 再描画
            activity?.runOnUiThread {
                dialogView.invalidate()
            }

            // Sent from the worker thread right after the UI steps are queued, so it does not wait
            // for them to run.
            MessageRepository.showMessage(context, appId, userId, info.id.toString())
        }
    }

    /**
     * UIスレッドにて、指定のアイテムを表示させるための変換を行う
     * @param titleText
     */
    fun postTitle(titleText: String?) {
        // Lets the background loaders set the title from any thread. A null activity drops the
        // update.
        activity?.runOnUiThread {
            title.text = titleText

            title.invalidate()
        }
    }

    /**
     * UIスレッドにて、指定のアイテムを表示させるための変換を行う
     * @param msg
     */
    fun postContent(msg: String?) {
        activity?.runOnUiThread {
            content.text = msg

            content.invalidate()
        }
    }

    /**
     * UIスレッドにて、画像を表示する
     * @param image
     */
    fun postImage(image: Bitmap) {
        // ImageLoader calls this already on the main thread, where runOnUiThread runs the block
        // immediately.
        activity?.runOnUiThread {
            this.image.setImageBitmap(image)

            this.image.invalidate()
        }
    }


    /**
     *  表示ボタン数に応じてメッセージボタンを生成し、ボタンレイアウトに追加する
     */
    fun addMessageButton(messageInfo: Message2): Button? {
        // btn stays null when no activity is attached. Every later step uses ?. calls, so the
        // method then returns null without adding anything.
        var btn: DialogButton? = null
        val ctx = activity
        // 表示ボタン数を見て、設定するボタンの既存オブジェクトを決める
        if (ctx != null) {
            btn = DialogButton(ctx.applicationContext)
        }

        // With 0 children the content button fields are used, and with 1 the link button fields.
        // Without content button text, the link button fields are used first.
        // At 2 or more, no text, colours or destination are set.
        val childcount = if (messageInfo.button1Text.isNullOrEmpty()) buttonLayout.childCount + 1 else buttonLayout.childCount
        // Example: with button1Text "OK" and button2Text "More", the first call sees 0 children
        // and uses the button1 fields, and the second sees 1 and uses the button2 fields. With
        // button1Text empty and button2Text "Go", the single call sees 0 + 1 = 1 and uses the
        // button2 fields. Color.parseColor throws IllegalArgumentException on a colour string it
        // cannot parse.
        when(childcount){
            0 -> {
                btn?.setText(messageInfo.button1Text)
                btn?.setBackgroundColor(Color.parseColor(messageInfo.button1BackgroundColor))
                btn?.setTextColor(Color.parseColor(messageInfo.button1TextColor))
                btn?.destination = messageInfo.button1Destination
                btn?.destinationType = messageInfo.button1DestinationType
            }
            1 -> {
                btn?.setText(messageInfo.button2Text)
                btn?.setBackgroundColor(Color.parseColor(messageInfo.button2BackgroundColor))
                btn?.setTextColor(Color.parseColor(messageInfo.button2TextColor))
                btn?.destination = messageInfo.button2Destination
                btn?.destinationType = messageInfo.button2DestinationType
            }
        }

        // Styling and insertion happen only while an activity is attached. The 50.0 height here
        // must stay equal to the one ButtonOutlineProvider clips to, or the rounded clip and the
        // button would differ in size.
        activity?.let { current ->
            // ボタンのレイアウト設定処理
            val padding = DensityUtil.dpToPx(current.applicationContext, 10.0)
            btn?.setPadding(padding, 0, padding, 0)

            btn?.isAllCaps = false

            // 周りのパディング削除
            // inside エリアの設定を解除
            btn?.setIncludeFontPadding(false)

            // 最大行数は２行
            btn?.maxLines = 2

            // フォントサイズ調整
            btn?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)

            // ボタンの高さ
            val buttonHeight = DensityUtil.dpToPx(current.applicationContext, 50.0)

            // 行センター揃え(センタリング
            btn?.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)

            // リスナー設定
            btn?.setOnClickListener(buttonClickListener)

            // MATCH_PARENT width with weight 1 lets two buttons split the row equally.
            // impropperSize later resets a lone button's weight to 0.
            val lp =
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight, 1f)

            // マージントップ＆センター
            lp.topMargin = 0
            lp.gravity = Gravity.CENTER_VERTICAL
            btn?.setLayoutParams(lp)

            // 丸みアウトライン設定
            val roundedOutlineProvider =
                ButtonOutlineProvider(this@MessageDialogFragment)
            // Clipping to the outline gives the button its rounded corners. The provider
            // recomputes them on each outline request.
            btn?.setOutlineProvider(roundedOutlineProvider)
            btn?.setClipToOutline(true)

            // 最後に追加
            buttonLayout.addView(btn)
            buttonLayout.invalidate()
        }

        return btn
    }

    /**
     * 閉じるボタンに対して、ダイアログのクローズアクションを割り当てる
     * -------------------------------------------------------
     */
    fun bindCloseButton() {
        // The click view is unused. A tap dismisses the fragment without invoking callback.
        closeButton.setOnClickListener { v -> this@MessageDialogFragment.dismiss() }
    }


    /**
     * 　メッセージ ボタンのActionを捕まえて、次の遷移先を定義する
     * -------------------------------------------------------
     * メッセージのDestinationを確認して、正しい値を、親Viewのコールバックメソッドにセットする。
     */
    private val buttonClickListener = View.OnClickListener { view ->
        // ダイアログを閉じる
        dismiss()

        // The dialog is dismissed before this task starts, so the lookup and callback run on a
        // pool thread after the dialog is gone. callback is therefore invoked off the main thread
        // and must switch threads itself for any UI work.
        CompletableFuture.supplyAsync(Supplier {
            val getContent = view as DialogButton

            // messageShowのdao取得
            val dao = OmiseAppApplication.database.messageShowDao()

            // Uses the messageId stored when the message was shown. It stays 0 if no message was
            // loaded.
            val ms = dao.getByMessageId(messageId)
            val id = ms?.userMessageId ?: 0 // 見つからない場合は0で

            var action = getContent.destination


            // DestinationTypeが3の場合はWebリンクとして扱う
            if ("3" == getContent.destinationType) {
                // Type "3" overrides the destination for the choice below only; the web branch
                // still passes the original destination string.
                action = "web"
            }

            // コールバック
            when(action){
                // スタンプ
                "stamp",
                // クーポン
                "coupon",
                // お知らせ
                "news",
                // 設定
                "setting" -> {
                    // Passes the matched keyword itself. For example, destination "coupon" with
                    // type "1" yields callback("coupon", id).
                    callback?.invoke(action, id)
                }
                // Webリンク : Destinationをそのまま返す
                "web"->{
                    callback?.invoke(getContent.destination, id)
                }
                // それ以外は close
                else -> {
                    // Any other destination, including null when the type is not "3", is reported
                    // as close.
                    callback?.invoke("close", id)
                }
            }
        })
    }

    /**
     * Assigns every lateinit view field, so it must run before showTriggeredMessage,
     * showNotificationMessage or setLayoutMode touch the views.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The base dialog is created and discarded. The returned dialog is the AlertDialog built
        // below around dialogView.
        super.onCreateDialog(savedInstanceState)

        val inflater = requireActivity().layoutInflater

        // ---------------------------------------------------------------------------
        // レイアウト変数化
        dialogView = inflater.inflate(R.layout.message_dialog, null, false)
        // Each !! fails with an exception if message_dialog lacks one of these ids.
        closeButton = dialogView.findViewById(R.id.message_dialog_close)!!
        constraintLayout = dialogView.findViewById(R.id.message_dialog_constraint)!!
        contentFrame = dialogView.findViewById(R.id.message_content_layout)!!

        contentLayout = dialogView.findViewById(R.id.message_dialog_layout)!!
        contentScroll = dialogView.findViewById(R.id.dialog_scroll)!!
        contentBottom = dialogView.findViewById(R.id.message_content_bottom)!!
        // 全体区切り
        layout = dialogView.findViewById(R.id.messageDialogLayout)!!
        title = dialogView.findViewById(R.id.message_title)!!
        image = dialogView.findViewById(R.id.message_image)!!
        content = dialogView.findViewById(R.id.message_content)!!
        buttonLayout = dialogView.findViewById(R.id.message_button_layout)!!
        // 影用のレイアウト
        shadowView = dialogView.findViewById(R.id.message_shadow)!!

        // Keeps the shadow matched to whether the scroll view can still scroll whenever it is laid
        // out again, for example after the image arrives and the content grows.
        // ScrollTriggerListener handles the first pass.
        contentScroll.addOnLayoutChangeListener(
            object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    if (contentScroll.canScrollVertically(1)) {
                        shadowView.visibility = View.VISIBLE
                    } else {
                        shadowView.visibility = View.GONE
                    }
                }
            })

        // ダイアログ 閉じるボタンの動作設定 ------------------------------
        bindCloseButton()
        // ---------------------------------------------------------------------------

        // ダイアログ化
        val builder = AlertDialog.Builder(activity, R.style.MyDialog)
        builder.setView(dialogView)

        // Dpiに応じたセンタリングレイアウトと最大幅指定処理-----------
        val constraintSet =
            ConstraintSet()
        // Cloning copies the constraints the inflated layout already has, so applying the set
        // changes only contentLayout's width and height.
        constraintSet.clone(constraintLayout)

        val dm = resources.displayMetrics

        // 最大幅計算、指定 +マージン(20*2
        val dpiWidth = DensityUtil.dpToPx(constraintLayout.context, 20.0) * 2
        // Example: if dpToPx returns 60 for 20.0 and the screen is 1080 px wide, the width cap is
        // 1080 − 120 = 960 px.
        val adjustedWidth = dm.widthPixels - dpiWidth

        // 最大高さ指定の計算(0.8倍) ------------------------------------------------------------
        maxHeight = dm.heightPixels * 0.8

        // 下部に幅と高さ制限を設定する
        constraintSet.constrainWidth(contentLayout.id, adjustedWidth)

        // 高さは最大値を仮セットしておく
        constraintSet.constrainHeight(contentLayout.id, maxHeight.toInt())
        // maxHeight, for example 2000 * 0.8 = 1600.0 truncated to 1600 px, is applied here as
        // contentLayout's height and kept for impropperSize's minimum height.
        constraintSet.applyTo(constraintLayout)

        // Dpiに応じたセンタリングレイアウトと最大幅指定処理-----------

        // アウトラインで丸みを適用する
        constraintLayout.outlineProvider = RoundedOutlineProvider(this@MessageDialogFragment)
        // With clipToOutline, the card's children are cut to the rounded corners rather than the
        // outline only shaping the shadow.
        constraintLayout.clipToOutline = true

        // ダイアログ作成
        val dialog = builder.create()

        // 背景を暗くする
        dialog.window?.setDimAmount(0.5f) // dim  amount strength, 0 no dim, 1 complete black.

        // View制御はこの後
        return dialog
    }

    /**
     * Defers to the base implementation. The dialog content comes from onCreateDialog.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    // Button拡張クラス
    @SuppressLint("AppCompatCustomView")
    class DialogButton(context: Context) : android.widget.Button(context) {
        /**
         * Set by addMessageButton from the button1 or button2 fields, and read in
         * buttonClickListener, which casts the clicked view to DialogButton.
         */
        var destination: String? = null
        var destinationType: String? = null
    }
}
