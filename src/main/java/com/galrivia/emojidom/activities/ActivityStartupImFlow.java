package com.galrivia.emojidom.activities;

import com.galrivia.emojidom.utils.LogUtils;

import org.slf4j.Logger;

public class ActivityStartupImFlow extends ActivityStartupBase {
    private static final Logger sLogger = LogUtils.getLogger(ActivityStartupImFlow.class.getSimpleName());

    @Override
    protected Logger getLogger() {
        return sLogger;
    }

    @Override
    protected void onInitDataTaskFinish(boolean packsDataReady) {
    }
}
