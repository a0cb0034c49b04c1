package com.jalvatra.callslog;

import java.util.ArrayList;
import java.util.Date;

/**
 * One call of the calls log. Subclasses fill the fields. The group fields are for display only:
 * the calls log list folds following calls to the same number into one row, counting them and
 * keeping their ids.
 */
public class CallsLogEntry {
	protected long mId;
	protected String mNumber;
	protected int mType;
	protected int mDuration;
	protected Date mDate;
	protected String mDisplayname;

	private int mGroupCount;
	private final ArrayList<Long> mIdsGroup = new ArrayList<Long>();

	protected CallsLogEntry() {
	}

	public long getId() {
		return mId;
	}

	public String getNumber() {
		return mNumber;
	}

	public int getType() {
		return mType;
	}

	/**
	 * In seconds.
	 */
	public int getDuration() {
		return mDuration;
	}

	public Date getDate() {
		return mDate;
	}

	public String getDisplayname() {
		return mDisplayname;
	}

	public void incrementGroupCount() {
		mGroupCount++;
	}

	public int getGroupCount() {
		return mGroupCount;
	}

	public void addIdToGroup(long id) {
		mIdsGroup.add(id);
	}

	public ArrayList<Long> getIdsGroup() {
		return mIdsGroup;
	}
}
