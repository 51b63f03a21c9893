// Stand-in for Firebase JobDispatcher's Driver: what schedules the jobs.
package com.firebase.jobdispatcher;

public interface Driver {

    void schedule(Job job);
}
