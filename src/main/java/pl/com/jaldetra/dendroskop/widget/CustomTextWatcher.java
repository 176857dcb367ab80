/*
 * TextWatcher base that forwards only the after-change event to an abstract callback, together
 * with the watched EditText and an id string, so one subclass can serve several fields and tell
 * them apart.
 */
package pl.com.jaldetra.dendroskop.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

abstract public class CustomTextWatcher implements TextWatcher {
    public String id;
    public EditText editText;

    public CustomTextWatcher(EditText editText, String id){
        this.editText = editText;
        this.id = id;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        onTextChanged(editText, id, s);
    }

    abstract public void onTextChanged(EditText editText, String id, Editable s);
}
