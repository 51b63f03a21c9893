package com.galrivia.emojidom.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.utils.LogUtils;

import org.slf4j.Logger;

/**
 * Receives broadcast messages regarding ochat.adult installation or removal
 */
public class AdultPluginInstallRemoveReceiver extends BroadcastReceiver {

    private static final Logger sLogger = LogUtils.getLogger(AdultPluginInstallRemoveReceiver.class);

    /**
     * Broadcast action to inform Emojidom that there was a change in the installed adult content packages
     */
    static final String REFRESH_PACKS_ACTION = "com.galrivia.ochatadult.REFRESH_PACKS";

    /**
     * The name of the adult content extra in the broadcast messages about packages
     */
    static final String KEY_SHOW_ADULT_MEDIA = "show_adult_media";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            sLogger.warn("Intent is null");
            return;
        }

        String intentAction = intent.getAction();
        sLogger.debug("onReceive with intent action: " + intentAction);
        if (intentAction == null) {
            sLogger.debug("intent.getAction() returned null");
            return;
        }

        switch (intentAction) {
            case Intent.ACTION_PACKAGE_ADDED:
                if (isOchatAdultPackageName(intent)) {
                    setAdultContentAvailable(true);
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if (isOchatAdultPackageName(intent)) {
                    setAdultContentAvailable(false);
                }
                break;
            case REFRESH_PACKS_ACTION:
                boolean showAdultMedia = intent.getBooleanExtra(KEY_SHOW_ADULT_MEDIA, false);
                setAdultContentAvailable(showAdultMedia);
                break;
        }
    }

    private void setAdultContentAvailable(boolean isAvailable) {
        MyApplication.getInstance().setAdultContentAvailable(isAvailable);
    }

    /**
     * @return true if the passed in intent specifies that "com.galrivia.ochatadult" was added/removed
     */
    private boolean isOchatAdultPackageName(Intent intent) {
        Uri uri = intent.getData();
        return uri != null && "com.galrivia.ochatadult".equals(uri.getSchemeSpecificPart());
    }

}
