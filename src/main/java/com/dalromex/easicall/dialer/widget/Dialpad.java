/*
 * A dial pad view that writes key characters into a number field, reports each change to a
 * DialpadListener, and shows a call rate for the typed number. Key releases go through onButtonUp,
 * which notifies the listener and puts a delayed MSG_SCHEDULE_CHECK message on mHandler. When that
 * message fires, checkRate sends the prepared number with the stored credentials, and the answer
 * comes back through onCheckRate. Key sounds and vibration are optional and are switched by
 * setSounds and setVibration. The check-rate listener is unregistered when the view leaves the
 * window and registered again when it returns.
 */
package com.dalromex.easicall.dialer.widget;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.dialer.widget.buttons.BackspaceButton;
import com.dalromex.easicall.dialer.widget.buttons.DialpadButton;
import com.dalromex.easicall.features.checkrate.ICheckRateHandler;
import com.dalromex.easicall.settings.AndroidSettings;
import com.dalromex.easicall.sip.SipContactsSynchronizationManager;
import com.dalromex.easicall.widget.Button;
import com.dalromex.easicall.widget.ButtonGroupView;
import com.jalvatra.util.Log;

public class Dialpad extends ButtonGroupView implements ICheckRateHandler.ICheckRateListener{

  public static final String DIALPAD_RATE_FORMAT = "%s %s";
  /**
   * The what code of the delayed message that triggers a rate check; mHandler is the only place
   * that handles it.
   */
  public static final int MSG_SCHEDULE_CHECK    = 4;

  /**
   * Delay in milliseconds (2000, so two seconds) between the last key release and the rate
   * request.
   */
  public static final int CHECK_RATE_SCHEDULE_TIME = 2000;
  /**
   * Minimum length of the prepared number before a rate is requested or shown; a prepared number
   * of 4 characters keeps the rate line hidden.
   */
  public static final int MIN_CHECKRATE_NUMBERS_COUNT = 5;
  private Button mHideDialpadButton;
  private LinearLayout mNumberLineView;
  private LinearLayout mBottomButtonLine;
  private ICheckRateHandler mCheckRateHandler;
  private TextView mDialpadCheckrate;

  /**
   * Callbacks to the host view. Key releases pass ACTION_INSERT or ACTION_REMOVE to
   * onNumberChanged, and setNumber passes ACTION_NEW; this class never sends ACTION_CALL.
   */
  public interface DialpadListener {
    int ACTION_INSERT = 0;
    int ACTION_REMOVE = 1;
    int ACTION_NEW = 2;
    int ACTION_CALL = 3; 
    void onNumberChanged(String number, int action);
    void onKeyPressed(int buttonId);
    void onVoiceMail();
    void onHideDialpad();
  }

  /**
   * Order matters: index i pairs with row i of CHARACTERS and DIGITS in setCharacters, and
   * backspace must stay last because init and setCharacters both treat the final entry as
   * backspace.
   */
  private static final int[] mBbuttonId = {R.id.dialpad_btn_0, R.id.dialpad_btn_1, R.id.dialpad_btn_2,
          R.id.dialpad_btn_3, R.id.dialpad_btn_4, R.id.dialpad_btn_5,
          R.id.dialpad_btn_6, R.id.dialpad_btn_7, R.id.dialpad_btn_8,
          R.id.dialpad_btn_9, R.id.dialpad_btn_ast, R.id.dialpad_btn_hash,
          R.id.dialpad_btn_balance,
          R.id.dialpad_btn_dialer_call,
          R.id.dialpad_btn_bckspace};

  /**
   * Rows line up by index with mBbuttonId, with the digit first in each row. The balance and call
   * buttons get an empty set, and the last row pairs with backspace, which setCharacters skips.
   */
  private static final String[][] CHARACTERS = { {"0", "+", "-"},
                                                 {"1"}, {"2", "a", "b", "c"},
                                                 {"3", "d", "e", "f"}, {"4", "g", "h", "i"},
                                                 {"5", "j", "k", "l"}, {"6", "m", "n", "o"},
                                                 {"7", "p", "q", "r", "s"}, {"8", "t", "u", "v"},
                                                 {"9", "w", "x", "y", "z"}, {"*", "@"},
                                                 {"#", "_", ".", ","}, {""}, {""}, {""} };

  /**
   * Same layout as CHARACTERS, but with one symbol per key; used while setOnlyDigits(true) is in
   * effect.
   */
  private static final String[][] DIGITS = { {"0"}, {"1"}, {"2"}, {"3"}, {"4"}, {"5"}, {"6"}, {"7"},
                                             {"8"}, {"9"}, {"*"}, {"#"}, {""}, {""}, {""} };

  private static final int SOUND_STREAM = 2;

  private DialpadListener mListener;

  private TextView mNumberView;

  private SoundPool mSoundPool;

  /**
   * Besides picking the DIGITS table, this flag blocks the voicemail long press on key 1.
   */
  private boolean mOnlyDigits;

  public Dialpad(Context context) {
    super(context);

    init();
  }

  public Dialpad(Context context, AttributeSet attrs) {
    super(context, attrs);

    init();
  }

  private void init() {
    mOnlyDigits = false;

    // The findViewById lookups expect the layout's children to exist by the time the super
    // constructor returns.
    mNumberView = (TextView) findViewById(R.id.dialpad_number);
    DialpadButton.setVippieLikeFont(getContext(), mNumberView);
    mDialpadCheckrate=(TextView)findViewById(R.id.dialpad_checkrate);
    mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
    // If no handler is available, onButtonUp keeps the rate line hidden, and onAttachedToWindow
    // tries again to obtain one.
    if(mCheckRateHandler != null){
        mCheckRateHandler.registerListener(this);
    }
    else {
        Log.e("Dialpad: problem obtaining checkrateHandler");
    }

    mNumberLineView = (LinearLayout) findViewById(R.id.dialpad_number_line_view);
    mBottomButtonLine = (LinearLayout) findViewById(R.id.dialpad_bottom_line_view);
    mHideDialpadButton = (Button) findViewById(R.id.hide_dialpad_button);

    mHideDialpadButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mListener != null) {
          mListener.onHideDialpad();
        }
      }
    });

    setCharacters(CHARACTERS);

    // Backspace is the last id and is skipped by setCharacters, so it gets the number view here.
    BackspaceButton button = (BackspaceButton)getButton(mBbuttonId[mBbuttonId.length-1]);
    button.setTextView(mNumberView);
  }

  /**
   * In-call mode: shows the hide button and hides the number line and the bottom button line.
   */
  public void setUpCallingDialpad() {

    mHideDialpadButton.setVisibility(View.VISIBLE);
    mNumberLineView.setVisibility(View.GONE);
    mBottomButtonLine.setVisibility(View.GONE);
  }

  private void setCharacters(String[][] table) {
    // Stops before the last id (backspace); table row i goes to button mBbuttonId[i].
    for (int i=0; i < (mBbuttonId.length-1); i++) {
      DialpadButton btn = (DialpadButton)getButton(mBbuttonId[i]);
      btn.setTextView(mNumberView);
      btn.setCharacters(table[i]);
    }
  }
  
  protected int getLayoutId()
  {
    return R.layout.dialer_dialpad;
  }

  protected int[] getButtonsIds()
  {
    return mBbuttonId;
  }

  @Override
  protected void onButtonUp(Button btn) {
    super.onButtonUp(btn);

    // Backspace reports ACTION_REMOVE; every other key reports ACTION_INSERT.
    boolean isBackspace = (btn.getId() == R.id.dialpad_btn_bckspace);
    if (mListener != null) {
      mListener.onNumberChanged(getNumber(), isBackspace ? DialpadListener.ACTION_REMOVE : DialpadListener.ACTION_INSERT);
    }

    // If the prepared number is shorter than MIN_CHECKRATE_NUMBERS_COUNT, for example 4
    // characters, the rate line is hidden and no check is scheduled.
    if (mCheckRateHandler == null || SipContactsSynchronizationManager.prepareNumber(getNumber()).length() < MIN_CHECKRATE_NUMBERS_COUNT) {
      mDialpadCheckrate.setVisibility(View.GONE);
    } else {
      String checkNumber = getNumber();
      checkNumber = SipContactsSynchronizationManager.prepareNumber(checkNumber);

      if (checkNumber != null && checkNumber.length() != 0) {
        // Debounce: only the last number typed within the schedule time gets its rate checked
        Message msg = mHandler.obtainMessage(Dialpad.MSG_SCHEDULE_CHECK, checkNumber);
        // obtainMessage does not queue the message, so removing pending ones first drops only
        // older checks before the new one is sent.
        mHandler.removeMessages(Dialpad.MSG_SCHEDULE_CHECK);
        mHandler.sendMessageDelayed(msg, Dialpad.CHECK_RATE_SCHEDULE_TIME);
        Log.d("Checkrate message sent to handler");
      } else {
        return;
      }
    }
    // Reached after either the hide branch or the scheduling branch; the early return above skips
    // it.
    if (mListener != null) {
      mListener.onKeyPressed(btn.getId());
    }
  }
  
  /**
   * A long press on key 1 opens voicemail, unless only digits are allowed or no listener is set;
   * other keys keep the superclass result.
   */
  @Override
  protected boolean onButtonLongClick(Button btn) {

    boolean ret = super.onButtonLongClick(btn);

    if (btn.getId() == R.id.dialpad_btn_1 && !mOnlyDigits && mListener != null) {
      mListener.onVoiceMail();
      ret = true;
    }

    return ret;
  }

  /**
   * Builds the pool only once, with up to 12 streams, and gives each digit, star and hash key the
   * sound id returned by load. Repeated calls do nothing while the pool exists.
   */
  private void initSounds() {

    if (mSoundPool == null) {

      Context context = getContext();

      mSoundPool = new SoundPool(12, SOUND_STREAM, 0);

      ((DialpadButton)getButton(R.id.dialpad_btn_0)).setSoundIndex(mSoundPool.load(context,R.raw.btn_0, 1));
      ((DialpadButton)getButton(R.id.dialpad_btn_1)).setSoundIndex(mSoundPool.load(context,R.raw.btn_1, 1));
      ((DialpadButton)getButton(R.id.dialpad_btn_2)).setSoundIndex(mSoundPool.load(context, R.raw.btn_2, 1));
      ((DialpadButton)getButton(R.id.dialpad_btn_3)).setSoundIndex(mSoundPool.load(context,R.raw.btn_3, 1));
      ((DialpadButton)getButton(R.id.dialpad_btn_4)).setSoundIndex(mSoundPool.load(context, R.raw.btn_4, 1));
      ((DialpadButton)getButton(R.id.dialpad_btn_5)).setSoundIndex(mSoundPool.load(context, R.raw.btn_5, 1));
      ((DialpadButton)getButton(R.id.dialpad_btn_6)).setSoundIndex(mSoundPool.load(context,R.raw.btn_6, 1));
      ((DialpadButton)getButton(R.id.dialpad_btn_7)).setSoundIndex(mSoundPool.load(context,R.raw.btn_7, 1));
      ((DialpadButton)getButton(R.id.dialpad_btn_8)).setSoundIndex(mSoundPool.load(context,R.raw.btn_8, 1));
      ((DialpadButton)getButton(R.id.dialpad_btn_9)).setSoundIndex(mSoundPool.load(context,R.raw.btn_9, 1));
      ((DialpadButton)getButton(R.id.dialpad_btn_ast)).setSoundIndex(mSoundPool.load(context, R.raw.btn_ast, 1));
      ((DialpadButton)getButton(R.id.dialpad_btn_hash)).setSoundIndex(mSoundPool.load(context,R.raw.btn_hash, 1));

      // Gives the pool to every button except backspace, including balance and call, which get no
      // sound index here.
      setSoundPool();
    }
  }
  
  protected void setSoundPool() {

    for (int i: mBbuttonId)
      if (i != R.id.dialpad_btn_bckspace)
        ((DialpadButton)getButton(i)).setSoundPool(mSoundPool);
  }
  
  protected void releaseSoundPool() {

    for (int i: mBbuttonId)
      if (i != R.id.dialpad_btn_bckspace)
        ((DialpadButton)getButton(i)).setSoundPool(null);
  }

  /**
   * Detaches the pool from the buttons before releasing it, then clears the field so a later
   * initSounds builds a new one.
   */
  private void releaseSounds() {
    
    if (mSoundPool != null) {
      
      releaseSoundPool();
      mSoundPool.release();
      mSoundPool = null;
    }
  }
  
  public void setOnlyDigits(boolean enable) {
    
    mOnlyDigits = enable;    
    setCharacters(enable ? DIGITS : CHARACTERS);
  }
  
  /**
   * Passes the vibrator through the static DialpadButton.setVibrator; passing null turns vibration
   * off.
   */
  public void setVibration(boolean enable) {

    if (enable) {
      
      Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
      DialpadButton.setVibrator(vibrator);
    }
    else
      DialpadButton.setVibrator(null);
  }
  
  public void setSounds(boolean enable) {
    
    if (enable)
      initSounds();
    else
      releaseSounds();
  }

  /**
   * Clears the listener as well as the check-rate registration, so setListener must be called
   * again after the view is reattached.
   */
  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    mListener = null;
    if (mCheckRateHandler != null) {
      mCheckRateHandler.unregisterListener(this);
      mCheckRateHandler = null;
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Only re-obtains the handler if it was cleared on detach or was unavailable in init.
    if (mCheckRateHandler == null) {
      mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
      if (mCheckRateHandler != null) {
        mCheckRateHandler.registerListener(this);
      }
    }
  }

  public void setListener(DialpadListener listener) {
    mListener = listener;
  }

  /**
   * Reports ACTION_NEW but does not schedule a rate check; only key releases do that.
   */
  public void setNumber(String number) {
    mNumberView.setText(number);
    if (mListener != null) {
      mListener.onNumberChanged(number, DialpadListener.ACTION_NEW);
    }
  }

  public String getNumber() {
    return mNumberView.getText().toString();
  }

  public void clearNumber() {
    // Cancels any pending check, so no request goes out for the number being cleared.
    mHandler.removeMessages(MSG_SCHEDULE_CHECK);
    setNumber("");
    mDialpadCheckrate.setVisibility(View.GONE);
  }

  /**
   * Uses the raw text of the field rather than a prepared number; an empty field returns early,
   * and any exception from settings or the handler is logged.
   */
  protected final void checkRate() {
    String numberToCheck = getNumber();
    if (numberToCheck == null || numberToCheck.length() == 0) {
      return; // Must provide phone number to check rate.
    }
    try{
        AndroidSettings s = VippieApplication.getSettings();
        mCheckRateHandler.check(s.getUserName(), s.getPassword(), numberToCheck);
    }
    catch (Exception e) {
        Log.e(e);
    }
  }

  /**
   * Called from mHandler with the already prepared number carried by the message.
   */
  protected final void checkRate(String number) {
    if (number == null || number.length() == 0) {
      return; // Must provide phone number to check rate.
    }
    try{
        AndroidSettings s = VippieApplication.getSettings();
        mCheckRateHandler.check(s.getUserName(), s.getPassword(), number);
    }
    catch (Exception e) {
        Log.e(e);
    }
    Log.d("Checkrae message sent");
  }

  public void onCheckRate(ICheckRateHandler.RateInfo rateinfo) {
    // Ignores an empty rate, and also a reply that arrives after the number has shrunk below the
    // minimum length. For a rate "0.05" the text is "0.05" and a space followed by the
    // dialpad_rate_suffix string.
    if(!"".equals(rateinfo.mRate) && SipContactsSynchronizationManager.prepareNumber(getNumber()).length() >= MIN_CHECKRATE_NUMBERS_COUNT){
        String rate = String.format(DIALPAD_RATE_FORMAT, rateinfo.mRate, getResources().getString(R.string.dialpad_rate_suffix));
        mDialpadCheckrate.setText(rate);
        mDialpadCheckrate.setVisibility(View.VISIBLE);
    }
  }

  public void onError() {
  }

  /**
   * The no-argument Handler binds to the looper of the thread that builds the view, so checkRate
   * runs on that thread.
   */
  private Handler mHandler = new Handler() {
      public void handleMessage(Message msg) {
          switch (msg.what) {
          case Dialpad.MSG_SCHEDULE_CHECK:
            checkRate((String)msg.obj);
            break;
            default:
        break;  
          }
      }
  };
}
