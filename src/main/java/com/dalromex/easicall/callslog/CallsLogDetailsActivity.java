/*
 * Declares an activity with nothing beyond what VippieActivity provides.
 */
package com.dalromex.easicall.callslog;

import com.dalromex.easicall.VippieActivity;

public class CallsLogDetailsActivity extends VippieActivity {
}
