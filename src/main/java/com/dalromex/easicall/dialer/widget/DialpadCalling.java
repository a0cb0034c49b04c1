/*
 * The same dial pad built from the calling_dialpad layout instead of dialer_dialpad; it inherits
 * all other behavior.
 */
package com.dalromex.easicall.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dalromex.easicall.R;

public class DialpadCalling extends Dialpad{
  
  public DialpadCalling(Context context) {
    super(context);
  }
  
  public DialpadCalling(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  @Override
  protected int getLayoutId() 
  {
    return R.layout.calling_dialpad;
  }
}
