/*
 * Shows a coins notification in the background: each intent this IntentService receives is logged,
 * then triggers CoinsNotification, and the intent's contents are ignored.
 */
package com.galrivia.emojidom.services;

import android.app.IntentService;
import android.content.Intent;

import com.galrivia.emojidom.utils.CoinsNotification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyService extends IntentService{

    private static final String TAG = NotifyService.class.getSimpleName();
    private static final Logger sLogger = LoggerFactory.getLogger(TAG);

    @SuppressWarnings("unused")
    public NotifyService(String name) {
        super(name);
    }

    /**
     * Android creates services through this no-argument constructor, and TAG becomes the name of
     * the worker thread.
     */
    public NotifyService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sLogger.debug("Trigger notification about coins");
        CoinsNotification.triggerNotification();
    }

}
