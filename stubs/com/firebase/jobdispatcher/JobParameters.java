// Stand-in for Firebase JobDispatcher's JobParameters: the job a JobService runs, handed back to jobFinished.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
