/*
 * Button base for keys that edit a separately supplied TextView: appendText, backspace and
 * clearText all act on it. setTextView must be called before any of them, and the reference is
 * dropped when the view is detached.
 */
package com.dalromex.easicall.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalromex.easicall.widget.Button;

public class TextEditButton extends Button{

    private TextView mTextView;
    
    public TextEditButton(Context context) {
        super(context);
    }

    public TextEditButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public TextEditButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextView(TextView textView) {
        mTextView = textView;
    }
    
    public TextView getTextView() {
        return mTextView;
    }
    
    public void appendText(String text) {
        mTextView.append(text);
    }
    
    /**
     * Removes one character. Empty text is left as it is, and removing the last character sets the
     * text to null rather than an empty string.
     */
    public void backspace() {
        String text = mTextView.getText().toString();
        
        if (text.length() != 0) {
            text = text.substring(0, text.length() - 1);
            
            if (text.length() <= 0) {
                mTextView.setText(null);
            } else {
                mTextView.setText(text);
            }
        }
    }
    
    public void clearText() {
        mTextView.setText(null);
    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detaching, edits need a new setTextView call.
        mTextView = null;
    }
}
