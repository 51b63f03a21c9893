/*
 * Abstract startup screen that shows a splash fragment, makes sure a user account is known and
 * then hands off to the subclass's Play services check, and schedules pack updates on a fresh
 * launch. Subclasses start InitAppDataTask, whose result comes back through IncomingHandler as a
 * message that calls onInitDataTaskFinish. Purchased images are fetched by
 * ImageDownloadIntentService, which reports progress over EventBus to the onEventMainThread
 * methods; those update the splash fragment and also finish startup once the download ends. Pack
 * icons are fetched on a separate thread, and an image picked for a calling app is returned
 * through setResult.
 */
package com.galrivia.emojidom.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.fragments.FragmentSplashScreen;
import com.galrivia.emojidom.models.structs.PackIconsDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.services.ImageDownloadIntentService;
import com.galrivia.emojidom.services.PackUpdatingUtils;
import com.galrivia.emojidom.tasks.InitAppDataTask;
import com.crashlytics.android.Crashlytics;
import com.galrivia.emojidom.utils.AccountDeterminer;
import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.ExternalStorageState;
import com.galrivia.emojidom.utils.ImageDownloadManager;
import com.galrivia.emojidom.utils.MediaContentHelper;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.utils.network.NetworkState;
import com.galrivia.floatingicon.services.FloatingIconService;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Subclasses supply the logger, the Play services check and the reaction to finished data loading;
 * the rest of the startup flow here calls back into them.
 */
public abstract class ActivityStartupBase extends AppCompatActivity {
	public static final int VERSION_TO_CHECK_ADULT_CONTENT_STARTING_FROM = 97;
	public static final String FILE_PATH = "galrivia_file_path";
	public static final String DESTINATION_PACKAGE_NAME = "destination_package_name";
	public static final String URI = "galrivia_uri";

	public static final int REQUEST_IM = 201;

	private FragmentSplashScreen mSplashScreenFragment;
	private AsyncTask mInitTask;
	private IncomingHandler mIncomingHandler;
	/**
	 * Set to true once a purchased-image download is started and never reset in this class, so
	 * later calls to downloadPurchasedMediaIfNotAllDownloaded keep returning true.
	 */
	private boolean mWaitUntilPurchasedImagesAreDownloaded;
	protected AccountDeterminer mAccountDeterminer;

	protected abstract Logger getLogger();
	protected abstract void onInitDataTaskFinish(boolean packsDataReady);
	protected abstract void checkPlayServices();

	/**
	 * If user's account is stored in the Preferences - check Google Play services, otherwise - try to launch account picking
	 */
	protected void checkUserAccount() {
		getLogger().debug("Check user's account existence");
		String account = Preference.getUserAccount();
		if (StringUtils.isNotBlank(account)){
			getLogger().debug("Account : {}", account);
			checkPlayServices();
		} else {
			// Kept in a protected field so subclasses can reach the account picker.
			mAccountDeterminer = new AccountDeterminer(this);
			mAccountDeterminer.triggerPickingAccount(new AccountDeterminer.OnAccountPickingListener() {
				@Override
				public void onAccountPicked(String account) {
					// A null account is not saved, but the Play services check still runs, so
					// startup goes on without an account.
					if (account != null) {
						Preference.saveUserAccount(account);
						Crashlytics.setUserEmail(account);
					}
					getLogger().debug("Account : {}", account);
					checkPlayServices();
				}
			});
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup);
		getLogger().debug("onCreate() method was called");

		mSplashScreenFragment = FragmentSplashScreen.newInstance();
		// Runs on recreation too, so the field always points at the newly added splash fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mSplashScreenFragment).commit();
		logEmojidomLaunch();
		FloatingIconService.manageIconServiceExistence(ActivityStartupBase.this);
		// Created before the savedInstanceState return so that a recreated activity still has a
		// handler.
		mIncomingHandler = new IncomingHandler(this);

		// Only a fresh launch checks and schedules the pack update; a recreated activity skips it.
		if (savedInstanceState != null) {
			return;
		}
		if (!MyApplication.getInstance().getPacksDataUpdatePreferencesUtil().isPacksUpdateScheduled()) {
			PackUpdatingUtils.scheduleNextPacksUpdate(ActivityStartupBase.this);
		}
	}

	/**
	 * Returns whether the caller should wait for purchased images. For example, with no purchases
	 * it returns the current flag, which is false unless an earlier call set it. With purchases
	 * whose images are not yet loaded, it shows the progress message, sets the flag, starts the
	 * download and returns true. The end of the download arrives later as a
	 * SetProgressVisibility(false) event.
	 */
	public boolean downloadPurchasedMediaIfNotAllDownloaded() {
		getLogger().debug("downloadPurchasedMediaIfNotAllDownloaded() called");
		if (!Preference.hasUserPurchases() || Preference.isOwnedImagesLoaded()) {
			return mWaitUntilPurchasedImagesAreDownloaded;
		}
		if (mIncomingHandler != null) {
			mIncomingHandler.sendMessage(mIncomingHandler.obtainMessage(IncomingHandler.DISPLAY_MESSAGE));
		}
		mWaitUntilPurchasedImagesAreDownloaded = true;
		downloadPurchasedMedia();
		return mWaitUntilPurchasedImagesAreDownloaded;
	}

	protected void downloadPackIcons() {
		// This check on the calling thread avoids starting a thread when nothing is needed.
		if (MediaContentHelper.isPackIconsZipDownloaded() || Preference.isAllPackIconsDownloaded()) {
			return;
		}

		getLogger().debug("Pack icons zip was not downloaded, let's try to download it");

		new Thread(new Runnable() {
			@Override public void run() {
				getLogger().debug("Attempt to download pack icons zip");
				NetworkInfo networkInfo = NetworkState.getNetworkInfo();
				if (!NetworkState.isConnected(networkInfo)) {
					return;
				}

				// Checked again inside the thread because the state may have changed before the
				// thread ran.
				if (MediaContentHelper.isPackIconsZipDownloaded() || Preference.isAllPackIconsDownloaded()) {
					return;
				}
				ImageDownloadManager downloadManager = MyApplication.getInstance().getImageDownloadManager();
				PacksDataStruct packsDataStruct = MyApplication.getInstance().getMediaContent().getPacksData();
				// On a 2G connection single icons are downloaded instead of a zip.
				if (NetworkState.is2G(networkInfo)) {
					downloadManager.downloadPackIcons(packsDataStruct, " 2GC");
				} else {
					int bucket = getAppropriatePackIconsBucket(packsDataStruct);
					// Only a positive bucket starts the zip download; -1 means no
					// PackIconsDataStruct was found for the desired icon size.
					if (bucket != -1 && bucket > 0) {
						downloadManager.downloadPackIconsZip(bucket);
					} else {
						getLogger().debug("Failed to start pack icons zip download, something went wrong with pack icons bucket determining");
					}
				}
			}

			private int getAppropriatePackIconsBucket(PacksDataStruct packsDataStruct) {
				Resources resources = MyApplication.getInstance().getRes();
				int desirableSize = resources.getDimensionPixelSize(R.dimen.desirablePackIconDimens);

				PackIconsDataStruct packIconsDataStruct = MediaContentHelper.getPackIconsDataStruct(
						packsDataStruct, desirableSize);
				if (packIconsDataStruct != null) {
					return packIconsDataStruct.bucket;
				} else {
					return -1;
				}
			}
		}).start();
	}

	protected void downloadPurchasedMedia() {
		getLogger().debug("downloadPurchasedMedia() called");
		// greenrobot EventBus throws if a subscriber registers twice, hence the check.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		ImageDownloadIntentService.startDownloadingPurchasedImages(MyApplication.getInstance());
	}

	@Override protected void onStart() {
		super.onStart();
		getLogger().debug("onStart() called");
		// Registers again after returning to the foreground only while the download service is
		// still running, so progress events resume.
		if (ImageDownloadIntentService.isRunning && !EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override protected void onStop() {
		getLogger().debug("onStop() called");
		super.onStop();
		// Pairs with the registrations in onStart and downloadPurchasedMedia; events posted while
		// stopped are not delivered here.
		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(ImageDownloadIntentService.OnProgressChanged event) {
		getLogger().debug("onEventMainThread(OnProgressChanged): {}", event.progressMessage);
		setProgressPercentageText(event.progressMessage);
	}

	/**
	 * A false visibility marks the end of the purchased-image download, which is then treated as
	 * packs data being ready.
	 */
	public void onEventMainThread(ImageDownloadIntentService.SetProgressVisibility event) {
		getLogger().debug("onEventMainThread(SetProgressVisibility): {}", event.progressVisibility);
		if (!event.progressVisibility) {
			hideProgressPercentageText();
			onInitDataTaskFinish(true);
		} else {
			showProgressPercentageText();
		}
	}

	public void setProgressMessageVisible(boolean visible) {
		getLogger().debug("setProgressMessageVisible, visible ? {}", visible);
		// Delegates to the fragment created in onCreate, so these methods must not be called
		// before onCreate.
		mSplashScreenFragment.setProgressMessageVisible(visible);
		getLogger().debug("Done");
	}

	public void showProgressPercentageText() {
		getLogger().debug("showProgressPercentageText() called");
		mSplashScreenFragment.showProgressPercentageText();
	}

	public void setProgressPercentageText(String text) {
		getLogger().debug("setProgressPercentageText() called with: {}", text);
		mSplashScreenFragment.setProgressPercentageText(text);
	}

	public void hideProgressPercentageText() {
		getLogger().debug("hideProgressPercentageText() called");
		mSplashScreenFragment.hideProgressPercentageText();
	}

	protected void setProgressLayoutVisible() {
		getLogger().debug("setProgressLayoutVisible() called");
		// Looks up the fragment shown now instead of using the field, and does nothing if the
		// container holds another fragment.
		Fragment visibleFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (visibleFragment instanceof FragmentSplashScreen) {
			FragmentSplashScreen splashFragment = (FragmentSplashScreen) visibleFragment;
			splashFragment.showProgressLayout();
		}
		getLogger().debug("Done");
	}

	protected void startInitAppDataTask(boolean fetchAdultPacks, boolean isAdultContentVisible, BillingClient billingClient) {
		// The task reports back through mIncomingHandler with TASK_FINISHED and its status in
		// arg1; isAdultContentVisible is passed as the execute parameter.
		mInitTask = new InitAppDataTask(mIncomingHandler, fetchAdultPacks, billingClient)
				.execute(isAdultContentVisible);
	}

	protected void releaseResources() {
		if (mIncomingHandler != null) {
			// Clears queued messages so onInitDataTaskFinish cannot run after release; with the
			// handler set to null, a later purchased-image download posts no progress message.
			mIncomingHandler.removeAllMessages();
			mIncomingHandler = null;
		}
		// Only a running task is cancelled and dropped; a pending or finished task keeps its
		// reference.
		if (mInitTask != null && AsyncTask.Status.RUNNING == mInitTask.getStatus()) {
			mInitTask.cancel(true);
			mInitTask = null;
		}
	}

	protected void handleImResponse(final int resultCode, Intent data) {
		getLogger().debug("resultCode = {}", resultCode);
		getLogger().debug("ExternalStorageState.isExternalStorageWritable() ? {}", ExternalStorageState.isExternalStorageWritable());
		// Any result other than RESULT_OK is ignored, so the activity's result is left unchanged.
		if (Activity.RESULT_OK != resultCode) {
			return;
		}
		setResult(Activity.RESULT_OK, prepareIntent(data));
	}

	private Intent prepareIntent(Intent data) {
		Intent intent = new Intent();
		// The ICQ app gets the content Uri from the URI extra, typed as an image; other callers
		// get a Uri built from the FILE_PATH extra. If the extra is missing, an empty intent is
		// still returned with RESULT_OK.
		if (Constants.IM.ICQ.equals(Constants.IM.getByPackageName(fetchCallingPackage()))) {
			Parcelable parcelable = data.getParcelableExtra(URI);
			getLogger().debug("uri = {}", parcelable);
			if (parcelable != null) {
				Uri uri = (Uri) parcelable;
				intent.setDataAndType(uri, "image/*");
			}
		} else {
			String filePath = data.getStringExtra(FILE_PATH);
			getLogger().debug("filePath = {}", filePath);
			if (filePath != null) {
				File file = new File(filePath);
				getLogger().debug("File to transfer exist : {}", file.exists());
				intent.setData(Utils.getUri(this, file));
			}
		}
		return intent;
	}

	private String fetchCallingPackage() {
		String caller = this.getCallingPackage();
		getLogger().debug("Calling package : {}", caller);
		String callerForChecking = this.getIntent().getStringExtra(DESTINATION_PACKAGE_NAME);
		getLogger().debug("Destination package : {}", callerForChecking);
		// The destination extra takes priority over getCallingPackage, which Android returns as
		// null when the activity was not started for a result.
		return !StringUtils.isEmpty(callerForChecking) ? callerForChecking : caller;
	}

	private void logEmojidomLaunch() {
		Logger logger = getLogger();
		logger.debug("------------------------------------------------------");
		logger.debug("------------------------------------------------------");
		logger.debug("------------------------------------------------------");
		logger.debug("EMOJIDOM : START");

		logger.debug("Android API ver. {} ({}), build - {}",
				Build.VERSION.SDK_INT,
				Build.VERSION.RELEASE, Build.ID);
		logger.debug("App version name : {}, app version code: {}", "6.3", 126);
		logger.debug("Task ID : {}", getTaskId());
		logger.debug(AppInfo.getAndroidIdShortened());
		String clientSpecificStr = Preference.getClientSpecificString();
		logger.debug("Client specific string is " + clientSpecificStr);
	}

	/**
	 * Serializable so it can be stored in a Bundle. The state is whatever the last setter set and
	 * the setters enforce no order; for example, setGpsAvailable after setPreparationFinished
	 * moves the state back to GPS_AVAILABILITY_CHECKED.
	 */
	public static class StartupStateKeeper implements Serializable {
		public enum StartupState {
			LAUNCHED, GPS_AVAILABILITY_CHECKED,
			ACCESS_TOKEN_OBTAINED, PREPARATION_FINISHED
		}

		private StartupState state = StartupState.LAUNCHED;
		private boolean mGpsAvailable;
		private boolean mAccessTokenObtained;

		public boolean isGpsAvailable() {
			return mGpsAvailable;
		}

		public void setGpsAvailable(boolean gpsAvailable) {
			this.mGpsAvailable = gpsAvailable;
			state = StartupState.GPS_AVAILABILITY_CHECKED;
		}

		public void setAccessTokenObtained(boolean accessTokenObtained) {
			this.mAccessTokenObtained = accessTokenObtained;
			state = StartupState.ACCESS_TOKEN_OBTAINED;
		}

		public boolean isAccessTokenObtained() {
			return mAccessTokenObtained;
		}

		public void setPreparationFinished() {
			state = StartupState.PREPARATION_FINISHED;
		}

		public boolean isPreparationFinished() {
			return StartupState.PREPARATION_FINISHED == state;
		}

		public StartupState getState() {
			return state;
		}
	}

	/**
	 * Static, with a weak reference, so queued messages do not keep the activity alive; messages
	 * that arrive after the activity is gone are dropped.
	 */
	public static class IncomingHandler extends Handler {
		public static final int TASK_FINISHED = 0;
		public static final int DISPLAY_MESSAGE = 1;
		public static final int HIDE_MESSAGE = 2;

		private final WeakReference<ActivityStartupBase> mActivity;

		IncomingHandler(ActivityStartupBase activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override public void handleMessage(Message msg) {
			ActivityStartupBase activity = mActivity.get();
			if (activity != null) {
				int taskStatus;
				switch (msg.what) {
					case TASK_FINISHED:
						taskStatus = msg.arg1;
						// Any status other than PACKS_DATA_READY is reported as false.
						boolean packsDataReady = (taskStatus == InitAppDataTask.PACKS_DATA_READY);
						activity.onInitDataTaskFinish(packsDataReady);
						break;
					case DISPLAY_MESSAGE:
						activity.setProgressMessageVisible(true);
						break;
					case HIDE_MESSAGE:
						activity.setProgressMessageVisible(false);
						break;
				}
			}
			super.handleMessage(msg);
		}

		public void removeAllMessages() {
			removeMessages(TASK_FINISHED);
			removeMessages(DISPLAY_MESSAGE);
			removeMessages(HIDE_MESSAGE);
		}
	}

	/**
	 * Records a start time for each key. Calling start again on a key overwrites its time, and
	 * finish removes the entry; a key that was never started is ignored.
	 */
	public static class TimeLogger {
		private Logger mLogger;
		private Map<String, Long> mMap;

		public TimeLogger(Logger logger) {
			mLogger = logger;
			mMap = new HashMap<String, Long>();
		}

		public void start(String key) {
			mMap.put(key, System.currentTimeMillis());
		}

		public void finish(String key) {
			if (mMap.containsKey(key)) {
				long start = mMap.get(key);
				mMap.remove(key);
			}
		}


	}

	/**
	 * Delegates the launch-count decision to Utils.
	 */
	protected boolean isInterstitialAdNeeded(final int launchCount) {
		return Utils.isInterstitialAdNeeded(launchCount);
	}
}
