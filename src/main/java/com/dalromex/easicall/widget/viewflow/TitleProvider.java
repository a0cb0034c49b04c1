/*
 * Declares one method that returns a String title for an integer position.
 */
package com.dalromex.easicall.widget.viewflow;

public interface TitleProvider {
    public String getTitle(int position);
}
