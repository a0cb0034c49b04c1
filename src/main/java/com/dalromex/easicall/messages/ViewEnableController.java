/*
 * Keeps one view's enabled state in step with the text of a set of EditTexts. Each added field
 * gets this object as its text watcher, and every add, remove and text change recomputes the
 * state.
 */
package com.dalromex.easicall.messages;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Keeps a view enabled only while every monitored text field holds more than blanks; with no field
 * monitored the view is enabled.
 */
public class ViewEnableController implements TextWatcher {

	private final View mView;
	private final ArrayList<EditText> mMonitoredViews = new ArrayList<EditText>();

	public ViewEnableController(View view) {
		mView = view;
		// Runs once while no field is monitored, so the view starts enabled.
		update();
	}

	public void addMonitoredView(EditText editText) {
		// Adding the same field twice registers the watcher only once, so one remove call undoes
		// it.
		if (!mMonitoredViews.contains(editText)) {
			mMonitoredViews.add(editText);
			editText.addTextChangedListener(this);
		}
		update();
	}

	public void removeMonitoredView(EditText editText) {
		if (mMonitoredViews.remove(editText)) {
			editText.removeTextChangedListener(this);
		}
		update();
	}

	private void update() {
		boolean enabled = true;
		for (EditText editText : mMonitoredViews) {
			// The trim makes a field of only spaces count as empty; for example "  " and "a"
			// together give false.
			enabled &= editText.getText().toString().trim().length() > 0;
		}
		mView.setEnabled(enabled);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		update();
	}
}
