/*
 * Adapts TextWatcher so subclasses implement one method that also receives the bound EditText:
 * afterTextChanged(Editable) forwards to the two-argument form, and the other two callbacks do
 * nothing.
 */
package input;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * A TextWatcher bound to one edit box: afterTextChanged hands the screen that box with the text.
 */
public abstract class TextChangeWatcher implements TextWatcher {
    private final EditText editText;

    /**
     * The context is not kept.
     */
    public TextChangeWatcher(Context context, EditText editText) {
        this.editText = editText;
    }

    public abstract void afterTextChanged(android.view.View v, Editable s);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        afterTextChanged(editText, s);
    }
}
