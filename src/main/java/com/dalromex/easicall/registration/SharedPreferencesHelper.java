/*
 * Holds a path given at construction; its save and read methods and its nested state class contain
 * no logic.
 */
package com.dalromex.easicall.registration;

import android.content.Context;

public class SharedPreferencesHelper {

    private Context mContext;
    private String mPath;

    public SharedPreferencesHelper(String path) {
        mPath = path;
    }

    public void saveData() {

    }

    public void readData() {

    }

    public class RegistrationNumberState {
        String mState;
    }
}
