/*
 * Verification-code input made of a near-invisible 1x1 EditText that holds the text, followed by
 * codeLength (4) equal-width TextView boxes that each show one character. Tapping a box focuses
 * the hidden field and toggles the keyboard. A long press forwards a long click to the field.
 * Every text change is copied into the boxes and passed to the InputEndCallBack. codeLength,
 * inputType, spacing, text size and colour are read only during init, so changing them afterwards
 * does not rebuild the row.
 */
package com.fenterex.lib.views.weidgets;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenterex.ResourceUtil;

import java.util.ArrayList;

public class CodeEditView extends LinearLayout implements TextWatcher, View.OnClickListener {
    private EditText editText;
    private Context context;
    private int codeLength = 4;
    private InputEndCallBack inputEndCallBack;
    /**
     * Box i shows character i of the hidden field's text.
     */
    private ArrayList<TextView> boxes = new ArrayList<>();
    private int boxSpacing = 12;
    private int boxTextSize = 32;
    private int boxTextColor = Color.BLACK;
    private int inputType = InputType.TYPE_CLASS_NUMBER;

    public CodeEditView(Context context) {
        this(context, null);
    }

    public CodeEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setMinimumHeight(dp2px(context, 39));
        editText = new EditText(context);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setMaxLines(1);
        editText.setInputType(inputType);
        // The length filter caps the text at codeLength characters, so afterTextChanged never gets
        // more characters than there are boxes.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(codeLength)});
        editText.addTextChangedListener(this);
        // Zero text size and a 1x1 size keep the field in the layout and able to take focus and
        // input while staying out of sight.
        editText.setTextSize(0);
        editText.setHeight(1);
        editText.setWidth(1);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        addView(editText);

        for (int i = 0; i < codeLength; i++) {

            // Zero width with weight 1 splits the row evenly. Every box after the first also gets
            // a 12dp left margin.
            LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;

            TextView textView = new TextView(this.context);
            textView.setBackgroundResource(ResourceUtil.getResource(getContext(), "drawable", "ls_bg_login_et"));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(boxTextSize);
            if (i != 0) {
                params.leftMargin = dp2px(this.context, boxSpacing);
            }
            textView.setLayoutParams(params);
            textView.setInputType(inputType);
            textView.setTextColor(boxTextColor);
            textView.setOnClickListener(this);
            textView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The field is made focusable first so that requestFocus can succeed before
                    // the long click is passed on.
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    editText.requestFocus();
                    editText.performLongClick();
                    return true;

                }
            });
            boxes.add(textView);
            addView(textView);
        }

        editText.setOnKeyListener((v, keyCode, event) -> {
            // Clears the box at the current text length. A full code means length equals box
            // count, so there is nothing to clear. Returning false lets the EditText still delete.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (editText.getText().length() >= boxes.size()) {
                    return false;
                }
                boxes.get(editText.getText().length()).setText("");
            }
            return false;
        });
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        // Boxes past the text are emptied.
        for (int i = 0; i < boxes.size(); i++) {
            // Example: the text "57" with 4 boxes fills them with "5", "7", "", "".
            boxes.get(i).setText(i < text.length() ? String.valueOf(text.charAt(i)) : "");
        }

        if (null != inputEndCallBack) {
            // The callback fires on every change, deletions and clear() included, not only when
            // all boxes are filled, so the receiver must check the length itself.
            inputEndCallBack.onInputEnd(s.toString());
        }
    }


    private static int dp2px(Context context, int dp) {
        // Rounds half up: 39dp at density 1.5 gives 58.5 + 0.5 = 59.0, so 59 pixels.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public String getText() {
        return editText.getText().toString();
    }

    /**
     * Receives the hidden field's whole current text, which may be shorter than the code.
     */
    public interface InputEndCallBack {
        void onInputEnd(String code);
    }

    public void setOnInputEndCallBack(InputEndCallBack inputEndCallBack) {
        this.inputEndCallBack = inputEndCallBack;
    }


    @Override
    public void onClick(View v) {
        // Focus is forced on the hidden field first, so keystrokes go to it whichever box was
        // tapped.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void clear() {
        // afterTextChanged empties the boxes too. The callback receives "".
        editText.setText("");
        for (TextView t : boxes) {
            t.setText("");
        }
    }

    /**
     * Text set through the returned field still passes the length filter and afterTextChanged, so
     * the boxes stay in step.
     */
    public EditText getEditText() {
        return editText;
    }
}
