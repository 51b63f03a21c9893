// Stand-in for Firebase JobDispatcher: builds jobs and hands them to its driver to schedule.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

    private final Driver mDriver;

    public FirebaseJobDispatcher(Driver driver) {
        mDriver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        mDriver.schedule(job);
    }
}
