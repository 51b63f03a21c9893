// Stand-in for Firebase JobDispatcher's JobTrigger: when a job is due, in seconds from its scheduling.
package com.firebase.jobdispatcher;

public class JobTrigger {

    final int mWindowStart;

    JobTrigger(int windowStart) {
        mWindowStart = windowStart;
    }
}
