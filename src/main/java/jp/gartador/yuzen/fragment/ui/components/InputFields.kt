/*
 * Builds single-line EmailInputView form fields and works out button colours from either the
 * config's button theme or app resources. Each create method makes a new view and sets the same
 * base style: 15dp black text, a placeholder-coloured hint colour, a black cursor 20dp tall, a
 * BorderDrawables stroke and focus colour, 10dp side padding and 15dp bottom padding. It then
 * calls setupInput, limits the field to one line and assigns the filters last. The methods differ
 * in hint text, validation input type, focusability, the right-hand select-box arrow and the
 * length or katakana filters. The colour helpers turn colour ints into "#RRGGBB" strings, and the
 * delete-button helper uses the theme when there is one and falls back to a resource drawable with
 * white text.
 */
package jp.gartador.yuzen.fragment.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextUtils
import android.util.TypedValue
import android.widget.Button
import androidx.core.content.ContextCompat
import util.BorderDrawables
import app.util.LocaleManager
import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl

/**
 * Holds no state of its own; every factory lives in the companion object, so callers use
 * InputFields.createEmailField(...) and similar without making an instance.
 */
class InputFields {

        companion object Factory {

            /**
             * Accepts a typed or pasted chunk only when the whole source is one or more full-width
             * katakana between ァ and ヶ, and otherwise returns "" so the chunk is dropped. Typing
             * "ア" keeps it, while pasting "アa" drops both characters. Hiragana, half-width
             * katakana and the long vowel mark ー fall outside the range and are rejected. A
             * deletion arrives as an empty source, fails the + in the pattern and returns "",
             * which is still empty, so deleting is not blocked.
             */
            private fun katakanaFilter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
        ): CharSequence {
            // The pattern is compiled again on every keystroke, because it is local to the call.
            val regex = "^[ァ-ヶ]+$".toRegex()
            // 正規表現に一致するかどうかを調べ、一致するものを入力内容として受け入れる。
            // 一致しないものは、空文字列に変換して、入力を受け付けないようにする。
            return if (regex.matches(source)) source else ""
        }


        /**
         * Lint is suppressed because resources.getDrawable is called below instead of the compat
         * loader. In register mode the field gets a rounded 1dp stroke shape and 15dp top padding,
         * and in every mode the text is capped at 12 characters.
         */
        @SuppressLint("UseCompatLoadingForDrawables")
        fun createBorderedField(rootActivity: RootActivityImpl, hintString:String,isRegisterFlag: Boolean,isJapaneseAddressFlag:Boolean): EmailInputView {
            val editText=EmailInputView(rootActivity)
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            editText.setTextColor(rootActivity.resources.getColor(R.color.colorBlack,null))
            editText.setHintTextColor(rootActivity.resources.getColor(R.color.colorTextPlaceHolder,null))
            editText.hint=hintString
            editText.setCursorColor(rootActivity.resources.getColor(R.color.colorBlack,null))
            editText.setCursorSize(LocaleManager.DefaultMetrics.dp(20f))
            editText.setCursorWidth(1f)
            // The !! throws NullPointerException if ContextCompat.getDrawable returns null in
            // register mode. The stroke and focus colours come from BorderDrawables in both modes.
            editText.setBackgroundStyle(
                (if (isRegisterFlag) ContextCompat.getDrawable(rootActivity, R.drawable.shape_rounded_corners_1dp_stroke) else BorderDrawables.getBorderDrawable(rootActivity, isButton = false))!!,
                BorderDrawables.getStrokeColor(rootActivity, isButton = false),
                BorderDrawables.getFocusColor(rootActivity, isInput = true)
            )
            // The top padding is 15dp only in register mode and 0 otherwise, while the bottom
            // padding stays at 15dp in both cases.
            val paddingTop: Int;
            if (isRegisterFlag){
                paddingTop=LocaleManager.DefaultMetrics.dp(15f);
            }else{
                paddingTop=0;
            }
            editText.setInnerPadding(
                LocaleManager.DefaultMetrics.dp(10f), paddingTop, LocaleManager.DefaultMetrics.dp(10f),
                LocaleManager.DefaultMetrics.dp(15f)
            )
            editText.setupInput()
            editText.setMaxLines(1)
            editText.setLines(1)
            editText.setValidationInputType( InputType.TYPE_TEXT_VARIATION_URI)
            // With focus turned off the view cannot take focus, so the keyboard never types into
            // it and its text has to be set from code.
            editText.isFocusable = false

            // Passes the arrow as the third argument, which puts it at the right edge at the
            // drawable's own size. Without the flag no compound drawables are set.
            if (isJapaneseAddressFlag) {
               val drawable: Drawable? =rootActivity.resources.getDrawable(
                    R.drawable.form_selectbox_arrow,
                    null
                )
                editText.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    drawable,
                    null
                );

            }


            // LengthFilter also runs on text set through setText, so a 15-character value shows
            // only its first 12 characters. If 10 characters are already present, pasting 5 more
            // keeps only the first 2 of them.
            val maxLength = 12 // 最大文字数を指定
            editText.filters = arrayOf(InputFilter.LengthFilter(maxLength))

            return editText;
        }


        /**
         * Has the same steps as the non-register path of createBorderedField: no top padding and a
         * plain BorderDrawables background. It takes any Context, and both the length cap and the
         * arrow are chosen by the caller.
         */
        @SuppressLint("UseCompatLoadingForDrawables")
        fun createLimitedField(context: Context, hintString: String, maxLength: Int,isArrowNeeded:Boolean): EmailInputView {
            val editText=EmailInputView(context)
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            editText.setTextColor(context.resources.getColor(R.color.colorBlack,null))
            editText.setHintTextColor(context.resources.getColor(R.color.colorTextPlaceHolder,null))
            editText.hint=hintString
            editText.setCursorColor(context.resources.getColor(R.color.colorBlack,null))
            editText.setCursorSize(LocaleManager.DefaultMetrics.dp(20f))
            editText.setCursorWidth(1f)
            editText.setBackgroundStyle(
                BorderDrawables.getBorderDrawable(context, isButton = false),
                BorderDrawables.getStrokeColor(context, isButton = false),
                BorderDrawables.getFocusColor(context, isInput = true)
            )

            editText.setInnerPadding(
                LocaleManager.DefaultMetrics.dp(10f), 0, LocaleManager.DefaultMetrics.dp(10f),
                LocaleManager.DefaultMetrics.dp(15f)
            )
            editText.setupInput()
            editText.setMaxLines(1)
            editText.setLines(1)
            editText.setValidationInputType( InputType.TYPE_TEXT_VARIATION_URI)
            editText.isFocusable = false

            if (isArrowNeeded) {
                val drawable: Drawable? =
                    context.resources.getDrawable(R.drawable.form_selectbox_arrow, null)
                editText.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    drawable,
                    null
                );

            }
            // Assigning a new array replaces the whole filter list instead of adding to it, so
            // maxLength is the only filter on this view.
            editText.filters = arrayOf(InputFilter.LengthFilter(maxLength))

            return editText;
        }



        /**
         * Styles an email field with a resource hint and the email-address validation type, capped
         * at 50 characters. Unlike the select-style fields, its focusability is left as is, so it
         * can be typed into.
         */
        fun createEmailField(rootActivity: RootActivityImpl): EmailInputView {
            val editText=EmailInputView(rootActivity)
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            editText.setTextColor(rootActivity.resources.getColor(R.color.colorBlack,null))
            editText.setHintTextColor(rootActivity.resources.getColor(R.color.colorTextPlaceHolder,null))
            editText.hint=rootActivity.resources.getString(R.string.login_enter_email_text)
            editText.setCursorColor(rootActivity.resources.getColor(R.color.colorBlack,null))
            editText.setCursorSize(LocaleManager.DefaultMetrics.dp(20f))
            editText.setCursorWidth(1f)
            editText.setBackgroundStyle(
                BorderDrawables.getBorderDrawable(rootActivity, isButton = false),
                BorderDrawables.getStrokeColor(rootActivity, isButton = false),
                BorderDrawables.getFocusColor(rootActivity, isInput = true)
            )
            editText.setInnerPadding(
                LocaleManager.DefaultMetrics.dp(10f), 0, LocaleManager.DefaultMetrics.dp(10f),
                LocaleManager.DefaultMetrics.dp(15f)
            )
            editText.setupInput()
            editText.setMaxLines(1)
            editText.setLines(1)
            // Text too long for the single line is cut with an ellipsis at the end of the display,
            // while the stored text stays whole.
            editText.ellipsize = TextUtils.TruncateAt.END
            editText.setValidationInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)

             val maxLength = 50 // 最大文字数を指定
             editText.filters = arrayOf(InputFilter.LengthFilter(maxLength))

            return editText;
        }


        /**
         * No hint is set here, so callers supply one. The length cap comes from limitTo, so a
         * limitTo of 4 allows at most 4 characters.
         */
        fun createNumberField(rootActivity: RootActivityImpl,limitTo: Int): EmailInputView {
            val editText=EmailInputView(rootActivity)
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            editText.setTextColor(rootActivity.resources.getColor(R.color.colorBlack, null))
            editText.setHintTextColor(
                rootActivity.resources.getColor(R.color.colorTextPlaceHolder, null)
            )
            editText.setCursorColor(rootActivity.resources.getColor(R.color.colorBlack, null))
            editText.setCursorSize(LocaleManager.DefaultMetrics.dp(20f))
            editText.setCursorWidth(1f)
            editText.setBackgroundStyle(
                BorderDrawables.getBorderDrawable(rootActivity, isButton = false),
                BorderDrawables.getStrokeColor(rootActivity, isButton = false),
                BorderDrawables.getFocusColor(rootActivity, isInput = true)
            )
            editText.setInnerPadding(
                LocaleManager.DefaultMetrics.dp(10f), 0, LocaleManager.DefaultMetrics.dp(10f),
                LocaleManager.DefaultMetrics.dp(15f)
            )
            editText.setupInput()
            editText.setMaxLines(1)
            editText.setLines(1)
            editText.ellipsize = TextUtils.TruncateAt.END
            editText.setValidationInputType(InputType.TYPE_CLASS_NUMBER)

               editText.filters = arrayOf(InputFilter.LengthFilter(limitTo))

            return editText;
        }


        /**
         * Uses the password hint and validation type and caps the text at 20 characters; no
         * ellipsize is set.
         */
        fun createPasswordField(rootActivity: RootActivityImpl): EmailInputView {
            val editText=EmailInputView(rootActivity)
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            editText.setTextColor(rootActivity.resources.getColor(R.color.colorBlack,null))
            editText.setHintTextColor(rootActivity.resources.getColor(R.color.colorTextPlaceHolder,null))
            editText.hint=rootActivity.resources.getString(R.string.login_enter_password_text)
            editText.setCursorColor(rootActivity.resources.getColor(R.color.colorBlack,null))
            editText.setCursorSize(LocaleManager.DefaultMetrics.dp(20f))
            editText.setCursorWidth(1f)
            editText.setBackgroundStyle(
                BorderDrawables.getBorderDrawable(rootActivity, isButton = false),
                BorderDrawables.getStrokeColor(rootActivity, isButton = false),
                BorderDrawables.getFocusColor(rootActivity, isInput = true)
            )
            editText.setInnerPadding(
                LocaleManager.DefaultMetrics.dp(10f), 0, LocaleManager.DefaultMetrics.dp(10f),
                LocaleManager.DefaultMetrics.dp(15f)
            )
            editText.setupInput()
            editText.setMaxLines(1)
            editText.setLines(1)
            editText.setValidationInputType( InputType.TYPE_TEXT_VARIATION_PASSWORD )

            val maxLength = 20 // 最大文字数を指定
            editText.filters = arrayOf(InputFilter.LengthFilter(maxLength))

            return editText;
        }

        /**
         * Makes a non-focusable field styled as a select box with an optional arrow and a
         * 12-character cap. No hint is set here.
         */
        fun createDropdownField(rootActivity: RootActivityImpl, isArrows: Boolean): EmailInputView {
            val editText=EmailInputView(rootActivity)
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            editText.setTextColor(rootActivity.resources.getColor(R.color.colorBlack, null))
            editText.setHintTextColor(
                rootActivity.resources.getColor(R.color.colorTextPlaceHolder, null)
            )
            editText.setCursorColor(rootActivity.resources.getColor(R.color.colorBlack, null))
            editText.setCursorSize(LocaleManager.DefaultMetrics.dp(20f))
            editText.setCursorWidth(1f)
            editText.setBackgroundStyle(
                BorderDrawables.getBorderDrawable(rootActivity, isButton = false),
                BorderDrawables.getStrokeColor(rootActivity, isButton = false),
                BorderDrawables.getFocusColor(rootActivity, isInput = true)
            )
            editText.setInnerPadding(
                LocaleManager.DefaultMetrics.dp(10f), 0, LocaleManager.DefaultMetrics.dp(10f),
                LocaleManager.DefaultMetrics.dp(15f)
            )
            editText.setupInput()
            editText.setMaxLines(1)
            editText.setLines(1)
            editText.setValidationInputType(InputType.TYPE_CLASS_TEXT)
            editText.isFocusable = false

            if (isArrows) {
                val drawable: Drawable? =
                    rootActivity.resources.getDrawable(R.drawable.form_selectbox_arrow, null)
                editText.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    drawable,
                    null
                );

            }

            val maxLength = 12 // 最大文字数を指定
            editText.filters = arrayOf(InputFilter.LengthFilter(maxLength))

            return editText;
        }

        /**
         * Without isKatakana, only the limitTo length cap applies. With isKatakana, the katakana
         * check is added after the length cap.
         */
        fun createOptionallyKatakanaField(rootActivity: RootActivityImpl, limitTo: Int,isKatakana: Boolean): EmailInputView {
            val editText=EmailInputView(rootActivity)
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            editText.setTextColor(rootActivity.resources.getColor(R.color.colorBlack, null))
            editText.setHintTextColor(
                rootActivity.resources.getColor(R.color.colorTextPlaceHolder, null)
            )
            editText.setCursorColor(rootActivity.resources.getColor(R.color.colorBlack, null))
            editText.setCursorSize(LocaleManager.DefaultMetrics.dp(20f))
            editText.setCursorWidth(1f)
            editText.setBackgroundStyle(
                BorderDrawables.getBorderDrawable(rootActivity, isButton = false),
                BorderDrawables.getStrokeColor(rootActivity, isButton = false),
                BorderDrawables.getFocusColor(rootActivity, isInput = true)
            )
            editText.setInnerPadding(
                LocaleManager.DefaultMetrics.dp(10f), 0, LocaleManager.DefaultMetrics.dp(10f),
                LocaleManager.DefaultMetrics.dp(15f)
            )
            editText.setupInput()
            editText.setMaxLines(1)
            editText.setLines(1)
            // Long text is shown with an ellipsis at the end of the one visible line.
            editText.ellipsize = TextUtils.TruncateAt.END
            editText.setValidationInputType(InputType.TYPE_CLASS_TEXT)


            // Filters run in array order, and each one gets the previous one's output. With
            // limitTo 5 and 3 characters present, pasting "アイウエ" is first cut to "アイ" by the
            // length filter, and then the katakana check passes it.
            if (isKatakana) {
                // The anonymous function is turned into an InputFilter by SAM conversion and only
                // forwards its arguments to katakanaFilter.
                val inputFilters: Array<InputFilter> = arrayOf(
                    InputFilter.LengthFilter(limitTo),
                    InputFilter( fun(
                        source: CharSequence,
                        start: Int,
                        end: Int,
                        dest: Spanned?,
                        dstart: Int,
                        dend: Int
                    ): CharSequence? {
                        return katakanaFilter(source, start, end, dest, dstart, dend)
                    })
                )
                editText.filters = inputFilters
            } else {
                editText.filters = arrayOf(InputFilter.LengthFilter(limitTo))
            }


            return editText;
        }

        /**
         * Uses the zip-code hint and the number validation type and caps input at 7 characters;
         * focusability is left unchanged.
         */
        fun createZipCodeField(rootActivity: RootActivityImpl): EmailInputView {
            val editText=EmailInputView(rootActivity)
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            editText.setTextColor(rootActivity.resources.getColor(R.color.colorBlack,null))
            editText.setHintTextColor(rootActivity.resources.getColor(R.color.colorTextPlaceHolder,null))
            editText.hint=rootActivity.resources.getString(R.string.register_zip_code_place_holder_text)
            editText.setCursorColor(rootActivity.resources.getColor(R.color.colorBlack,null))
            editText.setCursorSize(LocaleManager.DefaultMetrics.dp(20f))
            editText.setCursorWidth(1f)
            editText.setBackgroundStyle(
                BorderDrawables.getBorderDrawable(rootActivity, isButton = false),
                BorderDrawables.getStrokeColor(rootActivity, isButton = false),
                BorderDrawables.getFocusColor(rootActivity, isInput = true)
            )
            editText.setInnerPadding(
                LocaleManager.DefaultMetrics.dp(10f), 0, LocaleManager.DefaultMetrics.dp(10f),
                LocaleManager.DefaultMetrics.dp(15f)
            )
            editText.setupInput()
            editText.setMaxLines(1)
            editText.setLines(1)
            editText.setValidationInputType( InputType.TYPE_CLASS_NUMBER)

            val maxLength = 7 // 最大文字数を指定
            editText.filters = arrayOf(InputFilter.LengthFilter(maxLength))

            return editText;
        }

        /**
         * Returns the theme's background hex exactly as stored when a button theme is configured.
         * Otherwise it formats the active delete-button colour resource as "#RRGGBB".
         */
        fun getActiveButtonColorHex(rootActivity: RootActivityImpl): String {
            // getConfig may return null, and so may buttonTheme; either one leads to the resource
            // fallback.
            val theme = rootActivity.omiseViewModel.getConfig()?.buttonTheme
            if (theme != null) return theme.backgroundHex

            // Masking with 0xFFFFFF drops the alpha byte, so 0xFF1A2B3C becomes "#1A2B3C". %06X
            // zero-pads, so 0xFF0000FF becomes "#0000FF" and not "#FF".
            val colorInt = rootActivity.getColor(R.color.colorDeleteButtonActive)
            return String.format("#%06X", 0xFFFFFF and colorInt)
        }

// プレースホルダに使う色
        fun getPlaceholderColorHex(rootActivity: RootActivityImpl): String {
            // Drops alpha the same way as the method above, so a translucent placeholder colour
            // comes back as its opaque RGB.
            val colorInt = rootActivity.getColor(R.color.colorTextPlaceHolder)
            return String.format("#%06X", 0xFFFFFF and colorInt)
        }

// 削除ボタンに ButtonTheme を適用する
        fun applyDeleteButtonStyle(rootActivity: RootActivityImpl, button: Button) {
            // When a theme is configured, the background is set from its hex through
            // BorderDrawables and the text colour from textHex. Color.parseColor throws
            // IllegalArgumentException if textHex cannot be parsed.
            val theme = rootActivity.omiseViewModel.getConfig()?.buttonTheme
            if (theme != null) {
                BorderDrawables.setButtonBackground(button, theme.backgroundHex)
                button.setTextColor(Color.parseColor(theme.textHex))
            } else {
                // Without a theme, the button gets the active delete-button drawable and white
                // text, which keeps the result the same as before any config is loaded.
                button.background = ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_active)
                button.setTextColor(Color.parseColor("#FFFFFF"))
            }
        }

    }

}
