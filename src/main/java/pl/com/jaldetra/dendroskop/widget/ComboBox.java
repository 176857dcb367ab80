/*
 * Composite view that pairs an editable text field with a dropdown spinner, both inflated from a
 * layout; picking a dropdown entry copies it into the field and notifies the listener. Styled
 * attributes can cap the text length and limit which characters are accepted. setValues builds an
 * adapter and sets the initial text, and setAdapter arms a flag so the first selection event after
 * each adapter change is ignored, which keeps the initial text and leaves only later picks to
 * overwrite it.
 */
package pl.com.jaldetra.dendroskop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewDebug;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SpinnerAdapter;

import java.util.List;

import pl.com.jaldetra.dendroskop.R;

public class ComboBox extends FrameLayout implements AdapterView.OnItemSelectedListener
{
    /**
     * Receives the combo and the chosen text after the text field has been updated.
     */
    public interface OnItemSelectedListener{
        void onItemSelected(ComboBox comboBox, String newValue);
    }

    private EditText textbox = null;
    private android.widget.Spinner spinner = null;
    private OnItemSelectedListener onItemSelectedListener = null;

    public ComboBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * False right after setAdapter; the first onItemSelected only sets it to true, and later calls
     * are passed on.
     */
    private boolean enabled = false;

    public ComboBox(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * The layout is attached to this view. A maxLength of -1, the default, adds no length filter,
     * and a null digits value keeps the field's usual key listener.
     */
    private void init(Context context, AttributeSet attrs, int defStyle){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.combobox, this, true);
        if(view != null){
            textbox = (EditText)view.findViewById(R.id.textbox);
            spinner = (android.widget.Spinner)view.findViewById(R.id.spinner);
            // From the one-argument constructor attrs is null, so only the default values are
            // read.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Combobox);
            int maxLength = a.getInteger(R.styleable.Combobox_maxLength, -1);
            String digits = a.getString(R.styleable.Combobox_digits);
            if (maxLength != -1) {
                textbox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
            }
            if (digits != null) {
                textbox.setKeyListener(DigitsKeyListener.getInstance(digits));
            }
            a.recycle();
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener){
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * The flag is reset before the adapter is attached so that the selection event which follows
     * is swallowed.
     */
    public void setAdapter(SpinnerAdapter adapter){
        if(spinner != null) {
            enabled = false;
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(this);
        }
    }


    /**
     * Uses the text field's baseline so the combo lines up with nearby text in baseline-aligned
     * layouts.
     */
    @Override
    @ViewDebug.ExportedProperty(category = "layout")
    public int getBaseline() {
        return textbox.getBaseline();
    }

    /**
     * Moves the cursor to the end of the text; text must not be null.
     */
    public void setText(String text){
        if(textbox != null) {
            textbox.setText(text);
            textbox.setSelection(text.length());
        }
    }

    public String getText(){
        return textbox.getText().toString();
    }

    public EditText getEditText(){
        return textbox;
    }

    /**
     * The closed spinner uses combobox_item and the open list uses the platform dropdown row. The
     * initial text is set after the adapter and need not be one of the values.
     */
    public void setValues(String[] values, String initial){
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.combobox_item, 0, values);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(arrayAdapter);
        setText(initial);
    }

    public void setValues(List<String> values, String initial){
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.combobox_item, 0, values);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(arrayAdapter);
        setText(initial);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(!enabled) {
            enabled = true;
            return;
        }
        if(textbox != null){
            String text = parent.getItemAtPosition(position).toString();
            textbox.setText(text);
            textbox.setSelection(text.length());
            if(onItemSelectedListener != null) onItemSelectedListener.onItemSelected(this, text);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }
}
