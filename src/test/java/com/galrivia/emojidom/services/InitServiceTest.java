/*
 * Starts the init service under Robolectric as it would run after a token timeout, then checks its
 * timing on the paused main looper's virtual clock. Each test builds the service through
 * startAfterTokenTimeout and advances the main looper in steps. The first test checks that the
 * service is still running at 59 seconds and stops itself once the token is obtained. The second
 * test blocks every attempt and checks that the service stops only once the last allowed attempt
 * has timed out.
 */
package com.galrivia.emojidom.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.Utils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class InitServiceTest {

    /** Starts the service as the startup does after a token timeout. */
    private static ShadowService startAfterTokenTimeout() {
        MyApplication app = MyApplication.getInstance();
        // An account is saved first, so the service starts with a user account to ask a token for.
        Preference.saveUserAccount("slow-token@example.com");
        Utils.startInitService(app);
        Intent start = TestData.startedService(InitService.class);
        // Creates the service and starts it with flags 0 and start id 1, using the intent from
        // TestData.startedService, then returns the shadow so the tests can ask whether the
        // service called stopSelf.
        return shadowOf(Robolectric.buildService(InitService.class, start).create().startCommand(0, 1).get());
    }

    @Test
    public void tokenIsAskedForAMinuteLaterAndTheServiceStopsOnceItIsObtained() throws Exception {
        ShadowService service = startAfterTokenTimeout();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // Advancing 59 seconds leaves the clock one second short of the minute, so the service
        // must still be running.
        mainLooper.idleFor(Duration.ofSeconds(59));
        assertFalse(service.isStoppedBySelf());

        // The 60th second reaches the retry, and the stop is then polled with TestData.await
        // rather than asserted at once.
        mainLooper.idleFor(Duration.ofSeconds(1));
        TestData.await(service::isStoppedBySelf);
    }

    @Test
    public void attemptsThatDoNotFinishIn45sAreCancelledAndRetriedThreeTimesAtMost() {
        // Every AsyncTask handed to the executor is dropped, so no attempt ever finishes and each
        // one can only end through its 45-second cancel.
        ShadowPausedAsyncTask.overrideExecutor(attempt -> { });  // Play services never answer
        ShadowService service = startAfterTokenTimeout();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // 270 s is three 60 s waits plus two 45 s timeouts, so the third attempt is still pending
        // and the service must not have stopped yet.
        mainLooper.idleFor(Duration.ofSeconds(3 * 60 + 2 * 45));
        assertFalse(service.isStoppedBySelf());

        // At 315 s the third attempt's 45 s have run out as well, and with no retries left the
        // service is expected to stop itself.
        mainLooper.idleFor(Duration.ofSeconds(45));
        assertTrue(service.isStoppedBySelf());
    }
}
