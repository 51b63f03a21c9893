/*
 * Callback that asks for the job service to finish, with a flag saying whether to restart it.
 */
package com.galrivia.emojidom.listeners;

public interface FinishJobListener {

    void finishJobService(boolean toRestart);

}
