package com.galrivia.emojidom;

import com.galrivia.emojidom.preferences.PreferenceBase;
import com.galrivia.floatingicon.preferences.FloatingIconPreferences;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as Robolectric runs it in tests (it picks Test + the manifest's application class by name). After each test
 * it drops the SharedPreferences that the app keeps in statics, which would carry one test's settings into the next,
 * and EventBus' default bus, on which one test's screens, still registered, would take the next test's events.
 */
public class TestMyApplication extends MyApplication implements TestLifecycleApplication {

    /**
     * Both of these hooks stay empty: only state left behind after a test needs dropping.
     */
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // The fields are named as strings, so renaming any of them in the app has to be repeated
        // here.
        ReflectionHelpers.setStaticField(PreferenceBase.class, "sSharedPreferences", null);
        ReflectionHelpers.setStaticField(FloatingIconPreferences.class, "mSharedPreferences", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }
}
