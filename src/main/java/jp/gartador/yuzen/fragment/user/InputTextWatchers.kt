/*
 * TextWatchers that clean a field after each edit. They delete every character that keeps rejects,
 * then cut the text to maxLength. Each subclass supplies only its character rule and, if it needs
 * one, a limit. The clean-up edits the Editable in place, so the field shows the cleaned text at
 * once.
 */
package jp.gartador.yuzen.fragment.user

import android.text.Editable
import android.text.TextWatcher

/**
 * Watchers of the registration form's inputs: each removes the characters its field cannot hold,
 * as the user types.
 */
abstract class FilteringTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /** True for a character the field keeps. */
    abstract fun keeps(c: Char): Boolean

    /**
     * By default the field has no length limit; subclasses override the value.
     */
    open val maxLength: Int = Int.MAX_VALUE

    override fun afterTextChanged(s: Editable?) {
        // A null Editable is ignored.
        s ?: return
        // Deleting from the end first keeps the indices of the characters still to check.
        for (i in s.length - 1 downTo 0) {
            // A delete made here notifies the watchers again, and that nested pass can shorten the
            // text, so each index is checked against the current length. For example, "a b" loses
            // index 1 and becomes "ab".
            if (i < s.length && !keeps(s[i])) s.delete(i, i + 1)
        }
        // Only the tail is cut, so "12345678" in a zip field becomes "1234567".
        if (s.length > maxLength) s.delete(maxLength, s.length)
    }
}

/** E-mail: no spaces (half or full width). */
class EmailTextWatcher : FilteringTextWatcher() {
    /**
     * Any whitespace character is dropped, and so is the full-width space U+3000.
     */
    override fun keeps(c: Char): Boolean = !c.isWhitespace() && c != '\u3000'
}

/**
 * The confirmation field uses the same rule as EmailTextWatcher.
 */
class ConfirmEmailTextWatcher : FilteringTextWatcher() {
    override fun keeps(c: Char): Boolean = !c.isWhitespace() && c != '\u3000'
}

/** Password: printable ASCII only, at most 20 characters. */
class PasswordTextWatcher : FilteringTextWatcher() {
    /**
     * Only the characters from '!' to '~' are kept, so spaces and non-ASCII input such as "あ" are
     * removed.
     */
    override fun keeps(c: Char): Boolean = c in '!'..'~'
    override val maxLength: Int = 20
}

/** Zip code: 7 digits, without the hyphen. */
class ZipCodeTextWatcher : FilteringTextWatcher() {
    /**
     * Only ASCII digits are kept, so "123-4567" becomes "1234567".
     */
    override fun keeps(c: Char): Boolean = c in '0'..'9'
    override val maxLength: Int = 7
}
