package com.galrivia.emojidom;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.galrivia.emojidom.activities.ActivityStartupImFlow;
import com.galrivia.emojidom.activities.ActivityStartupMainFlow;
import com.galrivia.emojidom.activities.MainActivityImFlow;
import com.galrivia.emojidom.activities.MainActivityMainFlow;
import com.galrivia.emojidom.consts.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a start, for the tests and the launcher: the device's Google account, the activities and services
 * the system starts, the answers a user gives (the account picked, the tutorial closed, an emoji tapped).
 * The server stand-in must be running and the server setting pointing at it.
 */
public final class Host {

    /** The device's Google account: a new user at each start, as the server stand-in outlives each test. */
    private static String sAccount;

    /**
     * Services the app started during waits. Static, so they stay running between calls until they
     * stop themselves.
     */
    private static final List<ServiceController<? extends Service>> sServices = new ArrayList<>();

    /** A first launch: the account on the device, the launch intent, the account picked, the tutorial closed; returns the main screen with its categories. */
    public static MainActivityMainFlow launch() throws InterruptedException {
        // The account must exist before the start, because the chooser is answered with it.
        addAccount();
        Activity startup = start(launchIntent());
        answerAccountChooser(startup);
        waitUntil(() -> startup.findViewById(R.id.buttonLeft) != null);
        startup.findViewById(R.id.buttonLeft).performClick();
        // The startup finishes once it has started the main screen, which is then taken from its
        // started intents.
        waitUntil(startup::isFinishing);
        MainActivityMainFlow main = start(shadowOf(startup).getNextStartedActivity());
        // The categories load in the background; the screen is returned only once some are listed.
        waitUntil(() -> TestData.freeTab(main).emojiGrid.getExpandableListAdapter().getGroupCount() > 0);
        return main;
    }

    /** A later launch through the launch intent, the account picked before and no tutorial due; returns the startup once it hands over to the main screen. */
    public static ActivityStartupMainFlow relaunch() throws InterruptedException {
        ActivityStartupMainFlow startup = start(launchIntent());
        waitUntil(startup::isFinishing);
        return startup;
    }

    private static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** The pick intent a messenger sends for an image, with the messenger's package name. */
    public static Intent messengersPick(Constants.IM messenger) {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra("im_package_name", messenger.packageName);
    }

    /** A messenger's pick intent, resolved to the app, the account picked and the first emoji tapped; returns the entry with its answer to the messenger. */
    public static ActivityStartupImFlow pickFirstEmoji(Intent pick) throws InterruptedException {
        addAccount();
        // The app must declare an activity for the pick intent; the intent is then pointed at it
        // explicitly, as start needs a component.
        pick.setClassName(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        ActivityStartupImFlow startup = start(pick);
        answerAccountChooser(startup);
        // The startup runs the account chooser first, then starts the emoji screen for a result.
        waitUntil(() -> shadowOf(startup).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(startup).getNextStartedActivityForResult();
        MainActivityImFlow imFlow = start(request.intent);
        waitUntil(() -> imFlow.findViewById(R.id.smileysLayout1) != null);
        imFlow.findViewById(R.id.smileysLayout1).performClick();
        waitUntil(imFlow::isFinishing);
        // Hands the emoji screen's result back to the startup, as the system would.
        shadowOf(startup).receiveResult(request.intent, shadowOf(imFlow).getResultCode(), shadowOf(imFlow).getResultIntent());
        idle();
        return startup;
    }

    private static void addAccount() {
        // A new random account each call, so no user left from an earlier test is reused.
        sAccount = "user-" + UUID.randomUUID() + "@example.com";
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(sAccount, "com.google"));
    }

    /** Starts the activity that the intent names, as the system would. */
    private static <T extends Activity> T start(Intent intent) {
        // setup() takes the activity through create, start and resume; idle then runs what they
        // posted.
        T activity = Robolectric.buildActivity(Host.<T>componentClass(intent), intent).setup().get();
        idle();
        return activity;
    }

    /** Answers the account chooser that the activity started, as a user picking the account would. */
    private static void answerAccountChooser(Activity activity) throws InterruptedException {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, sAccount).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        idle();
    }

    /** Waits until the condition holds, running the services that the app starts and destroying those that stopped themselves, as the system would. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        TestData.await(() -> {
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                sServices.add(Robolectric.buildService(componentClass(service), service).create().startCommand(0, 1));
            }
            // Iterates over a copy so that stopped services can be removed inside the loop.
            for (ServiceController<? extends Service> running : new ArrayList<>(sServices)) {
                if (shadowOf(running.get()).isStoppedBySelf()) {
                    sServices.remove(running);
                    running.destroy();
                }
            }
            return condition.getAsBoolean();
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> componentClass(Intent intent) {
        // The intent must name its component, otherwise getComponent() is null.
        return (Class<T>) ReflectionHelpers.loadClass(Host.class.getClassLoader(), intent.getComponent().getClassName());
    }

    private static void idle() {
        // Runs the tasks waiting on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** With RealTabSpec, lets the framework's own TabHost run: Robolectric's default shadows keep the tabs to themselves and leave the TabWidget empty. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
