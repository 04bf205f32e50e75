/*
 * A compound input field that inflates hint_text_view (icon, EditText, delete image and hint
 * label) inside a vertical LinearLayout and sets it up from XML attributes. The text field tracks
 * the EditText content through a TextWatcher. The label shows editHint while the field lacks
 * focus; with focus it shows hintValue formatted with the current text, or with hintEmptyValue
 * when the text is empty. Each setter updates both the stored value and the inner view it affects.
 * Focus changes on the inner EditText show or hide the delete image and are also passed to any
 * focus listener set on this layout.
 */
package com.up5.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.up5.R;

public class HintTextView extends LinearLayout {
    /**
     * Follows the EditText after each edit. It stays null when the text attribute is absent and
     * nothing has been typed.
     */
    private String text;
    private String editHint;
    /**
     * A format pattern that takes one argument, used by calcHint only while focused. When null or
     * empty, editHint is shown instead.
     */
    private String hintValue;
    /**
     * The constructor reassigns this from the styleable only when the attribute is set, so "{}"
     * stays the default.
     */
    private String hintEmptyValue = "{}";
    private Drawable drawable;
    private int inputType;
    private boolean singleLine;
    private boolean readOnly;
    private boolean alwaysShown;

    private ImageView delete;
    private ImageView icon;
    private EditText edit;
    private TextView hint;

    /**
     * Tracks the focus of the inner EditText, not of this layout, and decides which hint
     * updateHint shows.
     */
    private boolean hasFocus;

    public HintTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);

        // hintColor and textColor are not read here. The TypedArray is recycled in finally even if
        // a read throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HintTextView, 0, 0);
        try {
            text = a.getString(R.styleable.HintTextView_text);
            editHint = a.getString(R.styleable.HintTextView_editHint);
            hintValue = a.getString(R.styleable.HintTextView_hintValue);
            hintEmptyValue = a.hasValue(R.styleable.HintTextView_hintEmptyValue) ? a.getString(R.styleable.HintTextView_hintEmptyValue) : hintEmptyValue;
            drawable = a.getDrawable(R.styleable.HintTextView_drawable);
            // Defaults: plain text input, single line, editable, and a delete image that follows
            // focus.
            inputType = a.getInt(R.styleable.HintTextView_inputType, InputType.TYPE_CLASS_TEXT);
            singleLine = a.getBoolean(R.styleable.HintTextView_singleLine, true);
            readOnly = a.getBoolean(R.styleable.HintTextView_readOnly, false);
            alwaysShown = a.getBoolean(R.styleable.HintTextView_alwaysShown, false);
        } finally {
            a.recycle();
        }

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this layout and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.hint_text_view, this, true);

        delete = (ImageView) findViewById(R.id.delete);
        icon = (ImageView) findViewById(R.id.icon);
        edit = (EditText) findViewById(R.id.edit);
        hint = (TextView) findViewById(R.id.hint);

        icon.setImageDrawable(drawable);
        edit.setInputType(inputType);
        edit.setSingleLine(singleLine);
        // Only focusability is set here, while setReadOnly also sets focusableInTouchMode, so the
        // two paths can leave the EditText in different states.
        edit.setFocusable(!readOnly);
        // Every field's inner edit has the same id, so restoring its saved state would give all
        // fields the text of the last one. The screens fill the fields again themselves.
        edit.setSaveEnabled(false);
        // The text attribute is put into the field before the watcher below is attached.
        updateEdit(text);
        edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The Editable is turned into a String by concatenation, so text holds a copy and
                // not the live buffer.
                text = s == null ? null : ("" + s);
                updateHint(text);
            }
        });

        // Receives focus changes from the inner EditText. The view passed on to the outer listener
        // is that EditText, not this layout.
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                HintTextView.this.hasFocus = hasFocus;
                if (!HintTextView.this.alwaysShown) {
                    // With alwaysShown set, focus never changes the delete image. setAlwaysShown
                    // itself does not change the current visibility.
                    delete.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                }
                updateHint(text);

                OnFocusChangeListener outerListener = HintTextView.this.getOnFocusChangeListener();
                if (outerListener != null) {
                    outerListener.onFocusChange(v, hasFocus);
                }
            }
        });

        // hasFocus starts false, so the first label shown is editHint.
        updateHint(text);
    }

    public ImageView getIcon() {
        return icon;
    }

    public EditText getEdit() {
        return edit;
    }

    public TextView getHint() {
        return hint;
    }

    public String getText() {
        return text;
    }

    /**
     * updateEdit also fires the TextWatcher, which sets text and refreshes the hint. The explicit
     * calls repeat this so the label is right after the call in any case.
     */
    public void setText(final String text) {
        this.text = text;
        updateEdit(text);
        updateHint(text);
        invalidate();
        requestLayout();
    }

    public String getEditHint() {
        return editHint;
    }

    public void setEditHint(final String editHint) {
        this.editHint = editHint;
        // The unfocused label shows editHint, so it is refreshed at once.
        updateHint(text);

        // The layout is redrawn only when the field is empty, the case in which this method
        // assumes editHint affects what is displayed.
        if(text == null || "".equals(text)){
            invalidate();
            requestLayout();
        }
    }

    public String getHintValue() {
        return hintValue;
    }

    public void setHintValue(final String hintValue) {
        this.hintValue = hintValue;
        // The hint is rebuilt from the EditText content rather than the stored text, which
        // normally match.
        updateHint("" + edit.getText());
        invalidate();
        requestLayout();
    }

    public String getHintEmptyValue() {
        return hintEmptyValue;
    }

    public void setHintEmptyValue(final String hintEmptyValue) {
        this.hintEmptyValue = hintEmptyValue;

        // hintEmptyValue only affects the label when the text is empty, so other cases skip the
        // refresh.
        if(text == null || "".equals(text)) {
            updateHint("" + edit.getText());
            invalidate();
            requestLayout();
        }
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(final Drawable drawable) {
        this.drawable = drawable;
        icon.setImageDrawable(drawable);
        invalidate();
        requestLayout();
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(final int inputType) {
        this.inputType = inputType;
        edit.setInputType(inputType);
    }

    public boolean isSingleLine() {
        return singleLine;
    }

    public void setSingleLine(final boolean singleLine) {
        this.singleLine = singleLine;
        edit.setSingleLine(singleLine);
        invalidate();
        requestLayout();
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(final boolean readOnly) {
        this.readOnly = readOnly;
        edit.setFocusable(!readOnly);
        edit.setFocusableInTouchMode(!readOnly);
        invalidate();
        requestLayout();
    }

    public boolean isAlwaysShown() {
        return alwaysShown;
    }

    public void setAlwaysShown(final boolean alwaysShown) {
        this.alwaysShown = alwaysShown;
        invalidate();
        requestLayout();
    }

    private void updateEdit(final String text) {
        edit.setText(text);
    }

    private void updateHint(final String text) {
        // Example: focused, with hintValue "Phone: %s" and empty text, gives "Phone: {}".
        // Unfocused, it shows editHint whatever the text is.
        hint.setText(hasFocus ? calcHint(text) : getEditHint());
    }

    private String calcHint(final String text) {
        String result;
        if (hintValue == null || "".equals(hintValue)) {
            result = getEditHint();
        } else {
            if (text == null || "".equals(text)) {
                // Empty text is treated like null, so a cleared field shows hintEmptyValue rather
                // than an empty substitution.
                result = String.format(hintValue, hintEmptyValue);
            } else {
                result = String.format(hintValue, text);
            }
        }
        return result;
    }

    /**
     * These pass through to the inner views. The null checks only matter if the layout lacks the
     * expected ids.
     */
    public void addTextChangedListener(final TextWatcher textWatcher) {
        if(edit != null) {
            edit.addTextChangedListener(textWatcher);
        }
    }

    public void removeTextChangedListener(final TextWatcher textWatcher) {
        if(edit != null) {
            edit.removeTextChangedListener(textWatcher);
        }
    }

    public void setOnEditorActionListener(final TextView.OnEditorActionListener l) {
        if(edit != null) {
            edit.setOnEditorActionListener(l);
        }
    }

    /**
     * The widget attaches no action of its own to the delete image. Clearing or other behaviour is
     * left to the listener given here.
     */
    public void setOnDeleteClickListener(final OnClickListener l) {
        if(delete != null) {
            delete.setOnClickListener(l);
        }
    }
}
