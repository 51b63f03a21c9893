package com.galrivia.floatingicon.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.galrivia.floatingicon.R;
import com.galrivia.floatingicon.callbacks.EmojidomApplication;
import com.galrivia.floatingicon.layout_coordinators.FloatingIconLayoutCoordinator;
import com.galrivia.floatingicon.layouts.FloatingIconLayout;
import com.galrivia.floatingicon.layouts.FloatingIconTrashLayout;
import com.galrivia.floatingicon.models.AppInfoForFloatingIcon;
import com.galrivia.floatingicon.models.SupportedAppsInfo;
import com.galrivia.floatingicon.preferences.FloatingIconPreferences;
import com.galrivia.floatingicon.utils.AppInfoHelper;
import com.galrivia.floatingicon.utils.FloatingIconNotification;
import com.galrivia.floatingicon.utils.LogUtils;
import com.galrivia.floatingicon.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class FloatingIconService extends Service {
	/**
	 * Log tag
	 */
	public static final String TAG = "FloatingIconService";
	/**
	 * Holds the name of extra holding the package name of the active IM, sent to the activity started from the floating icon
	 */
	public static final String IM_PACKAGE_NAME = "im_package_name";
	/**
	 * Holds the name of extra indicating that the activity was started from the floating icon
	 */
	public static final String IM_MODE_PICK_IMAGE_REQUEST_FROM_TOP_ICON = "im_mode_pick_image_request_from_top_icon";

	public static final String OCHAT_PACKAGE_NAME = "com.galrivia.ochat";
	private static final String OCHAT_BASIC_PACKAGE_NAME = "com.galrivia.ochatbasic";
	private static final String OCHAT_ANIMATED_PACKAGE_NAME = "com.galrivia.ochatanimated";
	private static final String EMOJIDOM_PACKAGE_NAME = "com.galrivia.emojidom";
	private final static int START_TASK_TO_FRONT = 2;
	/**
	 * Holds the amount of milliseconds representing delay between floating icon visibility checks
	 */
	public static final long CHECK_DELAY_MILLIS = 500;
	/**
	 * Holds the amount of milliseconds representing delay between starting to check and first icon visibility check
	 */
	public static final long FIRST_CHECK_DELAY_MILLIS = 1000;
	public static final int ICON_CLICKING_AREA_PX = 5;
	public static final String UPDATE_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED_ACTION = "update_apps_for_which_top_icon_is_not_needed_action";
	/**
	 * onStartCommand() acts on the mere presence of this extra. The local broadcast receiver
	 * requires its boolean value to be true.
	 */
	public static final String UPDATE_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED_KEY = "update_apps_for_which_top_icon_is_not_needed_key";

	/**
	 * List of packages, for which no need to show floating top icon
	 */
	public String[] mAppsForWhichTopIconIsNotNeeded = new String[]{};
	public List<AppInfoForFloatingIcon> mAppsListForFloatingIcon = new ArrayList<>();
	/**
	 * Represents active im - the one which top should be checked whether it corresponds to one of supported ims
	 */
	public SupportedAppsInfo.ImWithIcon mActiveIm;

	/**
	 * Holds the flag for whether the top icon is shown
	 */
	private boolean mIsIconAttached;
	/**
	 * Holds instance of window manager
	 */
	private WindowManager mWindowManager;
	/**
	 * Holds instance of view of floating icon
	 */
	private FloatingIconLayout mFloatingIconLayout;
	private FloatingIconTrashLayout mFloatingIconTrashLayout;
	/**
	 * Holds density metrics for further creating layout and adapting icon to orientation
	 */
	private DisplayMetrics mMetrics;
	private float mTopIconWidthPx;
	private float mTopIconHeightPx;
	private ActivityManager mActivityManager;
	private UsageStatsManager mUsageStatsManager;
	private AppOpsManager mAppOpsManager;
	private String mPackageName;
	private int mProcessID;
	private Handler mHandler;
	private LoadAppsListAsyncTask mLoadAppsListAsyncTask;

	private FloatingIconLayoutCoordinator mFloatingIconLayoutCoordinator;
	/**
	 * Holds the flag showing whether the attempts to get running processes were prohibited due to security exception
	 */
	private boolean mRunningProcessObtainingProhibited;
	private TreeMap<Long, UsageStats> mSortedMap = new TreeMap<>();
	/**
	 * Holds the flag showing whether the log should be printed in case of canDrawOverlays() triggered exception
	 */
	private boolean mLogCannotDrawOverlayExceptionNeeded = true;
	/**
	 * On Oreo and later the service runs in the foreground, so startForeground() is called in
	 * onCreate() and stopForeground() in onDestroy().
	 */
	private boolean mOngoingNotificationNeeded = AppInfoHelper.hasOreo();

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service is only started.
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The stored position for the new orientation is applied to the icon that is already
		// shown. Nothing is redrawn when the icon is detached.
		if (mIsIconAttached) {
			Point point = getIconPosition(getOrientation());
			redrawIconView(point.x, point.y);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		logDebug("onCreate() called");
		registerReceivers();
		init();
		if (mOngoingNotificationNeeded) {
			startForeground(FloatingIconNotification.NOTIFICATION_ID_FLOATING_ICON_SERVICE, FloatingIconNotification.newNotification(this));
		}
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logDebug("onStartCommand() called");
		// Runs once per install on Lollipop and later. A single test call can persist the "running
		// processes prohibited" flag that isUsageStatsNeeded() reads. The check is marked done
		// whatever the result.
		if (AppInfoHelper.hasLollipop() && !FloatingIconPreferences.isUsageStatsGrantingNecessityChecked(this)) {
			logDebug("Need to make isImResumed() test call to check usage stats granting necessity.");
			isImResumed();
			FloatingIconPreferences.saveUsageStatsGrantingNecessityChecked(this, true);
		}
		if (intent != null && intent.hasExtra(UPDATE_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED_KEY)) {
			updateAppsForWhichTopIconIsNotNeeded();
		}
		handleCheckingState();
		// Each start command gets a new coordinator. Layouts already attached keep the one set in
		// addTopAndTrashIcons().
		mFloatingIconLayoutCoordinator = new FloatingIconLayoutCoordinator(this);
		// The system may restart the service with a null intent, which is why the intent is
		// null-checked above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		logDebug("onDestroy() called");
		// Callbacks must be removed before mHandler is nulled. The runnable calls
		// mHandler.postDelayed() without a null check.
		stopTick();
		removeTopAndTrashIcons();
		unregisterReceivers();
		mHandler = null;
		if (mLoadAppsListAsyncTask != null) {
			mLoadAppsListAsyncTask.cancel(true);
		}
		if (mOngoingNotificationNeeded) {
			stopForeground(true);
		}
		super.onDestroy();
	}

	public void updateAppsForWhichTopIconIsNotNeeded() {
		logDebug("updateAppsForWhichTopIconIsNotNeeded");
		mAppsForWhichTopIconIsNotNeeded = FloatingIconPreferences.getPackageNamesForWhichTopIconIsNotNeeded(this);
	}

	private void logDebug(String message) {
		LogUtils.debug(this, TAG, message);
	}

	/**
	 * A full-screen, non-focusable overlay with a transparent pixel format.
	 */
	private WindowManager.LayoutParams buildLayoutParamsForTrash() {
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				Utils.getFlagForSystemAlertWindow(),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT
		);
		params.x = 0;
		params.y = 0;
		return params;
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mDeviceInteractivenessChangedReceiver, filter);

		registerReceiver(mLocaleChangedReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

		IntentFilter intentFilter = new IntentFilter(UPDATE_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(mAppsUpdateRequestReceiver, intentFilter);
		logDebug("Receivers were registered");
	}

	private void unregisterReceivers() {
		logDebug("Receivers were unregistered");
		unregisterReceiver(mDeviceInteractivenessChangedReceiver);
		unregisterReceiver(mLocaleChangedReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mAppsUpdateRequestReceiver);
	}

	private void init() {
		Resources resources = getResources();
		mMetrics = resources.getDisplayMetrics();
		mTopIconWidthPx = resources.getDimension(R.dimen.top_icon_layout_width);
		mTopIconHeightPx = resources.getDimension(R.dimen.top_icon_layout_height);
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		mHandler = new Handler();
		mRunningProcessObtainingProhibited = FloatingIconPreferences.isRunningProcessProhibited(this);
		mPackageName = getPackageName();
		// Holds the uid from myUid(), which checkOpNoThrow() expects along with the package name.
		mProcessID = android.os.Process.myUid();

		mMetrics = getResources().getDisplayMetrics();
		mTopIconWidthPx = getResources().getDimension(R.dimen.top_icon_layout_width);
		mTopIconHeightPx = getResources().getDimension(R.dimen.top_icon_layout_height);
		mFloatingIconLayoutCoordinator = new FloatingIconLayoutCoordinator(this);
		mLoadAppsListAsyncTask = new LoadAppsListAsyncTask();
		mLoadAppsListAsyncTask.execute();
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private UsageStatsManager getUsageStatsManager() {
		if (mUsageStatsManager == null)
			mUsageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
		return mUsageStatsManager;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private AppOpsManager getAppOpsManager() {
		if (mAppOpsManager == null)
			mAppOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
		return mAppOpsManager;
	}

	private void handleCheckingState() {
		boolean iconEnabled = FloatingIconPreferences.isTopIconEnabled(this);
		if (iconEnabled) {
			startTick();
		} else {
			stopTick();
		}
	}

	/**
	 * Starts periodic icon visibility checks
	 */
	private void startTick() {
		logDebug("startTick() called");
		if (mHandler != null) {
			// Removing first ensures repeated start calls never run two polling loops.
			mHandler.removeCallbacks(handleIconVisibilityRunnable);
			mHandler.postDelayed(handleIconVisibilityRunnable, FIRST_CHECK_DELAY_MILLIS);
		} else {
			LogUtils.warn(this, TAG, "mHandler is null");
		}
	}

	private void stopTick() {
		logDebug("stopTick() called");
		if (mHandler != null) {
			mHandler.removeCallbacks(handleIconVisibilityRunnable);
		} else {
			LogUtils.warn(this, TAG, "mHandler is null");
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void handleOnIconTouch() {
		logDebug("onIconTouch() method was called");
		if (mActiveIm == null) {
			return;
		}

		logDebug("SplashScreenActivity will be started");

		// Defaults to this app's launch intent. The application class can supply its own activity
		// instead. If neither exists, nothing starts.
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());

		if (getApplication() instanceof EmojidomApplication) {
			Class classToStartOnFloatingIconClick =
					((EmojidomApplication) getApplication()).getClassToStartOnFloatingIconClick();
			if (classToStartOnFloatingIconClick != null) {
				intent = new Intent(this, classToStartOnFloatingIconClick);
			}
		}

		if (intent == null) {
			logDebug("handleOnIconTouch(): launchIntentForPackage is null");
			return;
		}

		intent.putExtra(IM_PACKAGE_NAME, mActiveIm.packageName);
		intent.putExtra(IM_MODE_PICK_IMAGE_REQUEST_FROM_TOP_ICON, true);
		// NEW_TASK is required to start an activity from a service context. CLEAR_TASK replaces
		// any existing task, and the activity stays out of recents.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		startActivity(intent);
	}

	/**
	 * Removes icon view
	 */
	public void removeTopAndTrashIcons() {
		final long start = System.currentTimeMillis();
		// Without overlay permission on Marshmallow and later, this returns without touching the
		// windows or mIsIconAttached.
		if (AppInfoHelper.hasMarshmallow() && !canDrawOverlays()) {
			return;
		}
		// removeViewImmediate() on a detached view throws, so removal runs only while attached.
		if (!mIsIconAttached) {
			return;
		}
		if (mFloatingIconLayout != null) {
			mWindowManager.removeViewImmediate(mFloatingIconLayout);
		}
		if (mFloatingIconTrashLayout != null) {
			mWindowManager.removeViewImmediate(mFloatingIconTrashLayout);
		}
		final long end = System.currentTimeMillis();
		logDebug("Removing icon took " + (end - start) + " ms");
		mIsIconAttached = false;
	}

	/**
	 * Adds icon view
	 */
	private void addTopAndTrashIcons() {
		final long start = System.currentTimeMillis();
		if (AppInfoHelper.hasMarshmallow() && !canDrawOverlays()) {
			return;
		}
		// addView() on a view that is already attached throws, so a second add is skipped.
		if (mIsIconAttached) {
			return;
		}
		mFloatingIconLayout = newTopIconLayout();
		mFloatingIconLayout.setWindowManager(mWindowManager);
		mFloatingIconTrashLayout = newTopIconTrashLayout();
		// The trash window is added before the icon, so the icon sits above the full-screen trash
		// window. The coordinator gets the trash view before the icon gets the coordinator.
		mWindowManager.addView(mFloatingIconTrashLayout, buildLayoutParamsForTrash());
		mFloatingIconLayoutCoordinator.setTrashView(mFloatingIconTrashLayout);
		mFloatingIconLayout.setLayoutCoordinator(mFloatingIconLayoutCoordinator);
		mWindowManager.addView(mFloatingIconLayout, mFloatingIconLayout.getViewParams());
		mIsIconAttached = true;
		final long end = System.currentTimeMillis();
		logDebug("Adding icon took " + (end - start) + " ms");
	}

	private FloatingIconTrashLayout newTopIconTrashLayout() {
		FloatingIconTrashLayout floatingIconTrashLayout = new FloatingIconTrashLayout(this);
		// Starts hidden so the full-screen trash window shows nothing until something makes it
		// visible.
		floatingIconTrashLayout.setVisibility(View.GONE);
		LayoutInflater inflater = LayoutInflater.from(this);
		inflater.inflate(R.layout.top_icon_trash_layout, floatingIconTrashLayout, true);
		return floatingIconTrashLayout;
	}

	/**
	 * Creates new layout, sets proper resources and parameters
	 *
	 * @return new layout
	 */
	private FloatingIconLayout newTopIconLayout() {
		// Inflated without a root, so layout params from the XML root are not applied. The window
		// params are set explicitly below.
		FloatingIconLayout floatingIconLayout = (FloatingIconLayout) LayoutInflater.from(this).inflate(R.layout.top_icon_layout, null);
		View iconImage = floatingIconLayout.findViewById(R.id.top_icon_image_view);
		iconImage.setBackgroundResource(R.drawable.top_icon);
		Point point = getIconPosition(getOrientation());
		WindowManager.LayoutParams params = createLayoutParams(point.x, point.y);
		floatingIconLayout.setViewParams(params);
		return floatingIconLayout;
	}

	private int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	/**
	 * Creates layout parameters for the icon view
	 *
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @return layout parameters, with given coordinates
	 */
	public WindowManager.LayoutParams createLayoutParams(int x, int y) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				(int) mTopIconWidthPx,
				(int) mTopIconHeightPx,
				x,
				y,
				Utils.getFlagForSystemAlertWindow(),
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT
		);
		// x and y are offsets from the top-left corner of the screen.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		return params;
	}

	/**
	 * Checks if top icon is needed for opened app
	 *
	 * @return true if it is needed, false otherwise
	 */
	private boolean isOpenedAppNeededTopIcon() {
		if (mActiveIm == null) {
			return false;
		} else {
			for (String packageName : mAppsForWhichTopIconIsNotNeeded) {
				if (packageName.equals(mActiveIm.packageName)) {
					return false;
				}
			}
			return true;
		}
	}

	@SuppressLint("NewApi")
	private boolean canDrawOverlays() {
		try {
			return android.provider.Settings.canDrawOverlays(this);
		} catch (Exception e) {
			// Only the first failure per service instance is logged, since this is called on every
			// tick. The method then returns false, which turns add and remove into no-ops.
			if (mLogCannotDrawOverlayExceptionNeeded) {
				LogUtils.error(this, TAG, "Exception caused by Settings.canDrawOverlays() " + e.toString());
				mLogCannotDrawOverlayExceptionNeeded = false;
			}
			return false;
		}
	}

	/**
	 * Returns top icon position
	 *
	 * @return top icon position
	 */
	public Point getIconPosition(int orientation) {
		// With no active IM the result is (0,0), and nothing is saved.
		if (mActiveIm == null) {
			return new Point(0, 0);
		}
		// Positions are stored per IM and per orientation. A missing one is computed and saved, so
		// later calls return the same point.
		Point point = FloatingIconPreferences.getIconPosition(this, mActiveIm, orientation);
		if (point == null) {
			point = getDefaultFloatingIconPositionByPackageName();
			FloatingIconPreferences.saveIconPosition(this, mActiveIm, point, orientation);
		}
		return point;
	}

	/**
	 * Returns default icon position based on application package name
	 *
	 * @return default icon position based on application package name
	 */
	public Point getDefaultFloatingIconPositionByPackageName() {
		if (mMetrics == null) {
			return new Point(0, 0);
		}
		int shiftDp = 0;
		// Switches on this app's own package name, not the active IM. An unlisted package keeps
		// shiftDp 0, which puts the icon flush against the right edge.
		switch (getPackageName()) {
			case OCHAT_PACKAGE_NAME:
				shiftDp = SupportedAppsInfo.DEFAULT_OCHAT_FLOATING_ICON_X_POSITION;
				break;
			case OCHAT_BASIC_PACKAGE_NAME:
				shiftDp = SupportedAppsInfo.DEFAULT_OCHAT_BASIC_FLOATING_ICON_X_POSITION;
				break;
			case OCHAT_ANIMATED_PACKAGE_NAME:
				shiftDp = SupportedAppsInfo.DEFAULT_OCHAT_ANIMATED_FLOATING_ICON_X_POSITION;
				break;
			case EMOJIDOM_PACKAGE_NAME:
				shiftDp = SupportedAppsInfo.DEFAULT_EMOJIDOM_FLOATING_ICON_X_POSITION;
				break;
		}
		// Distance from the right edge, in dp scaled to px, minus the icon width. Example: 1080 -
		// 16 dp × 2.625 - 126 = 912. The cast truncates toward zero.
		int xPosition = (int) (mMetrics.widthPixels - shiftDp * mMetrics.density - mTopIconWidthPx);
		return new Point(xPosition, 0);
	}

	/**
	 * Redraws view with given coordinates
	 *
	 * @param x X coordinate
	 * @param y Y coordinate
	 */
	private void redrawIconView(int x, int y) {
		WindowManager.LayoutParams params = createLayoutParams(x, y);
		mWindowManager.updateViewLayout(mFloatingIconLayout, params);
	}

	private class LoadAppsListAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread. Until it completes, the ticks see an empty apps list and
			// an empty exclusion array.
			mAppsListForFloatingIcon = Utils.getAppsListForFloatingIcon(FloatingIconService.this, null);
			mAppsForWhichTopIconIsNotNeeded = FloatingIconPreferences.getPackageNamesForWhichTopIconIsNotNeeded(FloatingIconService.this);
			return null;
		}
	}

	/**
	 * The detection method depends on the API level. Marshmallow and later use usage events.
	 * Lollipop uses running processes until a SecurityException, then usage stats from then on,
	 * with the switch persisted. Older versions use running tasks.
	 */
	private boolean isImResumed() {
		if (AppInfoHelper.hasMarshmallow()) {
			return isImResumedUsageEvents();
		} else if (AppInfoHelper.hasLollipop()) {
			if (mRunningProcessObtainingProhibited) {
				return isImResumedUsageStats();
			} else {
				try {
					return isImResumedRunningProcesses();
				} catch (SecurityException e) {
					LogUtils.warn(this, TAG,
									  "Failed to obtain running process : " + e.getMessage());
					// Both the field and the preference are set, so later ticks and later service
					// instances skip the process API.
					mRunningProcessObtainingProhibited = true;
					FloatingIconPreferences.saveRunningProcessProhibited(this, true);
					return isImResumedUsageStats();
				}
			}
		} else {
			return isImResumedRunningTasks();
		}
	}

	/**
	 * Detects whether the opened app is im and is top
	 *
	 * @return true if opened app is top and is im
	 */
	private boolean isImResumedUsageStats() {
		if (isUsageStatsEnabled()) {
			mActiveIm = findIm(getTopPackageNameBasedOnUsageStats());
			return isOpenedAppNeededTopIcon();
		}
		return false;
	}

	private boolean isImResumedUsageEvents() {
		if (isUsageStatsEnabled()) {
			mActiveIm = findIm(getTopPackageNameBasedOnUsageEvents());
			return isOpenedAppNeededTopIcon();
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public String getTopPackageNameBasedOnUsageStats() {
		List<UsageStats> usageStatsList = getUsageStatsList();
		String topPackageName = "";
		// The map is reused on every tick, so it must be cleared first or stale packages would
		// win.
		mSortedMap.clear();
		if (usageStatsList != null && !usageStatsList.isEmpty()) {
			for (UsageStats usageStats : usageStatsList) {
				// Stats are keyed by last-used time. Equal timestamps overwrite each other, so the
				// later list entry wins. lastKey() is the most recent use.
				mSortedMap.put(usageStats.getLastTimeUsed(), usageStats);
			}
			// An empty or null list leaves "", which findIm() turns into no active IM.
			topPackageName = mSortedMap.get(mSortedMap.lastKey()).getPackageName();
		}
		return topPackageName;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public String getTopPackageNameBasedOnUsageEvents() {
		Calendar calendar = Calendar.getInstance();
		long endTime = calendar.getTimeInMillis();
		// Looks back 60 minutes. If there was no foreground move in that hour, "" is returned.
		// Events are read in time order, so the last MOVE_TO_FOREGROUND seen is the current top.
		calendar.add(Calendar.MINUTE, -60);
		long startTime = calendar.getTimeInMillis();
		UsageEvents usageEvents = getUsageStatsManager().queryEvents(startTime, endTime);
		// One Event instance is refilled by getNextEvent() for each event.
		UsageEvents.Event event = new UsageEvents.Event();
		String topPackageName = "";
		while (usageEvents.hasNextEvent()) {
			usageEvents.getNextEvent(event);
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
				topPackageName = event.getPackageName();
			}
		}
		return topPackageName;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private List<UsageStats> getUsageStatsList() {
		Calendar calendar = Calendar.getInstance();
		long endTime = calendar.getTimeInMillis();
		calendar.add(Calendar.MINUTE, -60);
		long startTime = calendar.getTimeInMillis();
		// INTERVAL_DAILY buckets, limited to the last 60 minutes.
		return getUsageStatsManager().queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime);
	}

	/**
	 * Detects top running app
	 *
	 * @return true if top app is one of supported application, and now user interacts with it
	 */
	private boolean isImResumedRunningTasks() {
		if (mActivityManager == null) {
			return false;
		}
		List<ActivityManager.RunningTaskInfo> tasks = null;
		try {
			// Only the top task is requested. A failure is logged and treated as no IM.
			tasks = mActivityManager.getRunningTasks(1);
		} catch (Exception e) {
			logException(e);
		}

		if (tasks == null || tasks.isEmpty()) {
			return false;
		}
		ComponentName runningTask = tasks.get(0).topActivity;
		String packageName = runningTask.getPackageName();
		String className = runningTask.getClassName();
		if (StringUtils.isEmpty(packageName) ||
				StringUtils.isEmpty(className)) {
			return false;
		}

		mActiveIm = findIm(packageName);
		if (mActiveIm == null) {
			return false;
		} else {
			// The exclusion list is matched against the package name, the same rule as in
			// isOpenedAppNeededTopIcon().
			for (String elem : mAppsForWhichTopIconIsNotNeeded) {
				if (elem.equals(packageName)) {
					return false;
				}
			}
			// An IM with an empty activities array matches any of its activities.
			if (mActiveIm.activities.length == 0) {
				// this ime has no activities specified, so any activity matches
				return true;
			}

			// The class name of the top activity is compared with the IM's listed activities.
			return isIconNeeded(className, mActiveIm);
		}
	}

	/**
	 * Detects whether IM was opened (is top) one, using running process API
	 * Can throw SecurityException, so this method should be called withing try-catch block
	 *
	 * @return true if IM is top and opened
	 */
	private boolean isImResumedRunningProcesses() throws SecurityException {
		ActivityManager.RunningAppProcessInfo topRunningApp = getCurrentProcessInfo();
		if (topRunningApp == null) {
			return false;
		}
		// The process name is used as the package name.
		mActiveIm = findIm(topRunningApp.processName);
		return isOpenedAppNeededTopIcon();
	}

	@Nullable
	private SupportedAppsInfo.ImWithIcon findIm(String topApp) {
		// A package counts only if it is in the loaded apps list and SupportedAppsInfo knows it.
		// Until LoadAppsListAsyncTask finishes, the list is empty and this always returns null.
		if (topApp == null || StringUtils.isEmpty(topApp)) {
			return null;
		}
		for (AppInfoForFloatingIcon info : mAppsListForFloatingIcon) {
			if (info.getPackageName().equals(topApp)) {
				return SupportedAppsInfo.ImWithIcon.findImByPackageName(topApp);
			}
		}
		return null;
	}

	/**
	 * Gets top application information using running process
	 *
	 * @return top application information, null is method doesn't work properly
	 */
	private ActivityManager.RunningAppProcessInfo getCurrentProcessInfo() throws SecurityException {
		// The processState field is read by reflection. If it cannot be found, the method returns
		// null, so no IM is detected and no icon is shown.
		Field field = null;
		try {
			field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
		} catch (NoSuchFieldException ignored) {
		}

		if (field == null) {
			return null;
		}

		final List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
		if (processes == null) {
			return null;
		}

		// Fewer than five entries that all belong to this package are taken to mean the platform
		// now lists only this app's own processes. Throwing here makes isImResumed() switch to
		// usage stats for good. An empty list also lands here, because isOnlyOchatInfo() returns
		// true when there is nothing to check.
		if (processes.size() < 5 && isOnlyOchatInfo(processes)) {
			throw new SecurityException("Using running app process list is prohibited");
		}

		ActivityManager.RunningAppProcessInfo topApp = null;

		// Only processes with foreground importance are considered. The first one whose
		// processState matches is taken as the top app, and the rest of the list is ignored.
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				continue;
			}
			Integer state = null;
			try {
				// If access is refused, state stays null and the process is skipped instead of
				// aborting the scan.
				state = field.getInt(process);
			} catch (IllegalAccessException ignored) {
			}
			if (state != null && state == 2) {
				topApp = process;
				break;
			}
		}

		return topApp;
	}

	/**
	 * Checks whether only current application information is in running processes
	 *
	 * @param processes list of running processes
	 * @return true if only Ochat information in runningProcesses, false otherwise
	 */
	private boolean isOnlyOchatInfo(List<ActivityManager.RunningAppProcessInfo> processes) {
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			if (!info.processName.equals(mPackageName)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Logs exception
	 */
	private void logException(Exception e) {
		LogUtils.error(this, TAG, "Failed to retrieve running tasks : " + e.getMessage());
	}

	/**
	 * Checks if the current app needs to show floating icon
	 *
	 * @param packageName class name of the running activity
	 * @param im          im from list
	 * @return true if it's needed, false otherwise
	 */
	private boolean isIconNeeded(String packageName, SupportedAppsInfo.ImWithIcon im) {
		for (String activity : im.activities) {
			if (activity.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides whether floating icon service should be started or not based on current state of things. If it's 'no' then FloatingIconService
	 * is stopped. On Android Oreo and higher the service is started only if overlays can be drawn and usage stats can be fetched.
	 *
	 * @param context application or activity context
	 */
	public static void manageIconServiceExistence(Context context) {
		Intent intent = new Intent(context, FloatingIconService.class);
		if (shouldStartService(context)) {
			LogUtils.debug(context, TAG, "manageIconServiceExistence() called, try to start FloatingIconService");
			Utils.startService(context, intent);
		} else {
			LogUtils.debug(context, TAG, "manageIconServiceExistence() called, try to stop FloatingIconService");
			context.stopService(intent);
		}
	}

	private static boolean shouldStartService(Context context) {
		if (!FloatingIconPreferences.isTopIconEnabled(context)) {
			LogUtils.debug(context, TAG, "shouldStartService returned false as the floating icon is disabled");
			return false;
		}
		if (AppInfoHelper.hasOreo()) {
			// On Oreo and later, the service starts only when overlays can be drawn and usage
			// stats can be fetched. Before Oreo, the enabled preference alone decides.
			boolean canDrawOverlays = Utils.canDrawOverlays(context);
			boolean fetchingUsageStatsEnabled = isFetchingUsageStatsEnabled(context);
			boolean result = canDrawOverlays && fetchingUsageStatsEnabled;
			LogUtils.debug(context, TAG, "shouldStartService returned " + result + ": canDrawOverlays is " + canDrawOverlays + ", "
					+ "fetchingUsageStatsEnabled is " + fetchingUsageStatsEnabled);
			return result;
		} else {
			LogUtils.debug(context, TAG, "shouldStartService returned true");
			return true;
		}
	}

	/**
	 * Stops the floating icon service
	 *
	 * @param context application or activity context
	 */
	public static void shouldStop(Context context) {
		// Stops the service unconditionally, whatever the preferences say.
		context.stopService(new Intent(context, FloatingIconService.class));
	}

	/**
	 * @return true if usage stats are enabled, false otherwise
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean isUsageStatsEnabled() {
		// checkOpNoThrow() returns a mode instead of throwing. Only MODE_ALLOWED counts as
		// enabled.
		int mode = getAppOpsManager().checkOpNoThrow("android:get_usage_stats", mProcessID, mPackageName);
		return mode == AppOpsManager.MODE_ALLOWED;
	}

	public static boolean isUsageStatsNeeded(Context context) {
		// && binds tighter than ||: Marshmallow or later, or Lollipop with running processes
		// already found prohibited.
		return AppInfoHelper.hasMarshmallow() || AppInfoHelper.hasLollipop() && FloatingIconPreferences.isRunningProcessProhibited(context);
	}

	/**
	 * Checks whether the floating icon service could fetch usage stats. On the first call it verifies whether the AppOpsManager check
	 * agrees with the UsageStatsManager check and saves the result in {@link FloatingIconPreferences}; the AppOpsManager check is used
	 * if they agreed, the UsageStatsManager check otherwise.
	 *
	 * @param context application or activity context
	 * @return true if usage stats enabled, false otherwise
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean isFetchingUsageStatsEnabled(Context context) {
		// Performed only once and persisted. If the AppOpsManager and UsageStatsManager checks
		// agreed, the cheaper AppOpsManager check is trusted from then on. Otherwise the list
		// query decides on every call.
		if (!FloatingIconPreferences.isUsageStatsCheckVerificationPerformed(context)) {
			LogUtils.debug(context, TAG, "Perform verification of usage stats availability check");
			boolean usageStatsCheckVerified =
					isUsageStatsEnabledViaAppOpsManager(context) == isUsageStatsEnabledViaUsageStatsManager(context);
			FloatingIconPreferences.saveUsageStatsCheckVerified(context, usageStatsCheckVerified);
			FloatingIconPreferences.saveUsageStatsCheckVerificationPerformed(context, true);
			LogUtils.debug(context, TAG, "Verification of usage stats availability check finished");
		}
		if (FloatingIconPreferences.isUsageStatsCheckVerified(context)) {
			return isUsageStatsEnabledViaAppOpsManager(context);
		} else {
			return isUsageStatsEnabledViaUsageStatsManager(context);
		}
	}

	/**
	 * @param context activity or application context
	 * @return true if usage stats are enabled, false otherwise. Retrieves usage stat list via UsageStatsManager
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static boolean isUsageStatsEnabledViaUsageStatsManager(Context context) {
		Calendar calendar = Calendar.getInstance();
		long endTime = calendar.getTimeInMillis();
		// A two-hour window. An empty result counts as "not enabled", so a device with no recorded
		// use in that window reads as not granted.
		calendar.add(Calendar.HOUR, -2);
		long startTime = calendar.getTimeInMillis();
		UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(USAGE_STATS_SERVICE);
		if (usageStatsManager == null) {
			return false;
		}
		List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime);
		if (usageStatsList == null) {
			LogUtils.debug(context, TAG, "Obtained usage stat list is null");
		} else if (usageStatsList.isEmpty()) {
			LogUtils.debug(context, TAG, "Obtained usage stat list is empty");
		} else {
			LogUtils.debug(context, TAG, "Obtained usage stat list is not empty");
		}
		// null and empty are both treated as disabled.
		boolean result = usageStatsList != null && !usageStatsList.isEmpty();
		LogUtils.debug(context, TAG, "isUsageStatsEnabledViaUsageStatsManager() returned " + result);
		return result;
	}

	/**
	 * @param context activity or application context
	 * @return true if usage stats are enabled, false otherwise. Checks the usage stats operation mode via AppOpsManager
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static boolean isUsageStatsEnabledViaAppOpsManager(Context context) {
		AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		if (appOpsManager == null) {
			return false;
		}
		int mode = appOpsManager.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), context.getPackageName());
		boolean result = (mode == AppOpsManager.MODE_ALLOWED);
		LogUtils.debug(context, TAG, "isUsageStatsEnabledViaAppOpsManager() returned " + result);
		return result;
	}

	Runnable handleIconVisibilityRunnable = new Runnable() {
		@Override
		public void run() {
			if (isImResumed() && isOpenedAppNeededTopIcon()) {
				addTopAndTrashIcons();
			} else {
				removeTopAndTrashIcons();
			}
			// Reschedules itself, every 500 ms after the first 1000 ms delay, until stopTick()
			// removes it.
			mHandler.postDelayed(handleIconVisibilityRunnable, CHECK_DELAY_MILLIS);
		}
	};

	BroadcastReceiver mDeviceInteractivenessChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				logDebug("ACTION_SCREEN_OFF");
				// Polling stops while the screen is off. Screen on re-reads the enabled preference
				// instead of restarting the loop unconditionally.
				stopTick();
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				logDebug("ACTION_SCREEN_ON");
				handleCheckingState();
			}
		}
	};

	BroadcastReceiver mLocaleChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			logDebug("Device locale was changed");
			// The ongoing notification is rebuilt so its text follows the new locale. Using the
			// same id replaces the existing notification.
			if (mOngoingNotificationNeeded) {
				Notification notification = FloatingIconNotification.newNotification(FloatingIconService.this);
				NotificationManagerCompat.from(FloatingIconService.this)
						.notify(FloatingIconNotification.NOTIFICATION_ID_FLOATING_ICON_SERVICE, notification);
			}
		}
	};

	BroadcastReceiver mAppsUpdateRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			logDebug("Received broadcast request to update apps for which floating icon is not needed");
			if (intent != null
					&& intent.getBooleanExtra(UPDATE_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED_KEY, false)) {
				updateAppsForWhichTopIconIsNotNeeded();
			}
		}
	};
}
