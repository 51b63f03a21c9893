// Stand-in for Firebase JobDispatcher's Trigger: an execution window; the job runs at the window's start.
package com.firebase.jobdispatcher;

public final class Trigger {

    private Trigger() {
    }

    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        return new JobTrigger(windowStart);
    }
}
