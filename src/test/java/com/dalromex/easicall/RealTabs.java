package com.dalromex.easicall;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test-only shadows: Robolectric fakes TabHost and TabActivity (no tab ever starts its activity),
 * and its ActivityThread cannot start the embedded activities of a LocalActivityManager. These let
 * the real TabHost and TabActivity run and start each tab's activity as Android would: created on
 * first show, given later intents through onNewIntent when they ask for SINGLE_TOP, its window's
 * view put into the tab, and finished through the tab activity.
 */
public class RealTabs {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * An activity that a group started finishes through the group, as Android's finish does: the
	 * group's finishFromChild closes the group (Robolectric's finish only marks the activity).
	 */
	@Implements(Activity.class)
	public static class EmbeddedActivity extends ShadowActivity {
		@Implementation
		protected void finish() {
			if (getParent() != null) {
				getParent().finishFromChild(realActivity);
			} else {
				super.finish();
			}
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends EmbeddedActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivityManager {
		private final Map<String, ActivityController<? extends Activity>> mActivities = new LinkedHashMap<>();
		private String mCurrent;
		@RealObject
		private LocalActivityManager mReal;

		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> controller = mActivities.get(id);
			ActivityController<? extends Activity> previous = mCurrent == null ? null : mActivities.get(mCurrent);
			// The tab left is paused and the one shown again resumed, as LocalActivityManager does.
			if (previous != null && previous != controller) {
				previous.pause();
			}
			if (controller == null) {
				try {
					Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
					controller = Robolectric.buildActivity(cls, intent);
					// The tab's activity is the group's child, as LocalActivityManager makes it (in its
					// shadow, as Robolectric's attach clears mParent).
					Shadows.shadowOf(controller.get()).setParent(ReflectionHelpers.getField(mReal, "mParent"));
					controller.create().start().postCreate(null).resume();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				mActivities.put(id, controller);
			} else {
				if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
					controller.newIntent(intent);
				}
				if (previous != null && previous != controller) {
					controller.resume();
				}
			}
			mCurrent = id;
			return controller.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = mActivities.get(id);
			return controller == null ? null : controller.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mCurrent == null ? null : getActivity(mCurrent);
		}

		@Implementation
		protected void dispatchResume() {
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
		}

		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> controller : mActivities.values()) {
				controller.pause().stop().destroy();
			}
			mActivities.clear();
		}
	}
}
