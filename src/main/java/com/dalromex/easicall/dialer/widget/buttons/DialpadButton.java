/*
 * Dialpad key that types into the linked text view and cycles through its characters while held.
 * actionDown types the first character and, if there are several, schedules a handler message.
 * Each message swaps the last character for the next one, wrapping around, vibrates, and schedules
 * the next swap 600 ms later. Release, cancel or detaching removes pending messages and stops the
 * cycle.
 */
package com.dalromex.easicall.dialer.widget.buttons;

import android.content.Context;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Custom view for dialpad button.
 */
public class DialpadButton extends TextEditButton {

    private static final int MSG_WHAT_UPDATE_CHARACTER = 1;
    /**
     * Delay in milliseconds between character changes while the key is held.
     */
    private static final int CHARACTER_CHANGE_PERIOD = 600;

    /**
     * Must be set and non-empty before the first press, because actionDown reads index 0.
     */
    private String[] mCharacters;
    
    /** Variable representing character that is currently appended to text */
    private int mCharacterNumber;
    
    private SoundPool mSoundPool;
    
    /**
     * Created without an explicit Looper, so messages run on the constructing thread's looper.
     */
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_WHAT_UPDATE_CHARACTER) {
                
                // Example with {"2","a","b","c"} held for 1.3 s: the text ends in 2, then a at 600
                // ms, then b at 1200 ms; after c the index wraps to 0.
                backspace();

                mCharacterNumber++;
                
                if (mCharacterNumber >= mCharacters.length) {
                    mCharacterNumber = 0;
                }
                
                appendText(mCharacters[mCharacterNumber]);
                vibrate();
                updateDeleyed();
            }
        }
    };

private Context context;

    public DialpadButton(Context context) {
        super(context);
        this.context = context;
        setVippieLikeFont(context, this);
    }

    public DialpadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setVippieLikeFont(context, this);
    }

    public DialpadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setVippieLikeFont(context, this);
    }


    private void updateDeleyed() {

        mHandler.sendEmptyMessageDelayed(MSG_WHAT_UPDATE_CHARACTER, CHARACTER_CHANGE_PERIOD);
    }

    public void setCharacters(String[] characters) {
        this.mCharacters = characters;
    }

    @Override
    public void actionDown() {
        super.actionDown();
        
        mCharacterNumber = 0;
        appendText(mCharacters[mCharacterNumber]);
        
        // A key with one character types it once and schedules nothing.
        if (mCharacters.length > 1) {
            updateDeleyed();
        }
    }

    @Override
    public void actionUp() {
        super.actionUp();
        mHandler.removeMessages(MSG_WHAT_UPDATE_CHARACTER);
    }

    @Override
    public void actionCancel() {
        super.actionCancel();
        mHandler.removeMessages(MSG_WHAT_UPDATE_CHARACTER);
    }

    @Override
    public boolean actionLongClick() {
        return super.actionLongClick();
    }

    @Override
    public SoundPool getSoundPool() {
        return this.mSoundPool;
    }

    public void setSoundPool(SoundPool soundPool) {
        this.mSoundPool = soundPool;

    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeMessages(MSG_WHAT_UPDATE_CHARACTER);
        mSoundPool = null;

    }

    /**
     * Loads the font from the app assets on every call, so once for each button constructed.
     */
    public static void setVippieLikeFont(Context context, TextView tw){
        Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/ArialRBold.ttf");
        tw.setTypeface(face);

    }}
