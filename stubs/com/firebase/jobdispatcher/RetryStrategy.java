// Stand-in for Firebase JobDispatcher's RetryStrategy: the backoff before a job asked to be rescheduled runs again.
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    /** 30 s, doubled at each retry, at most an hour. */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30, 3600);

    private final int mInitialBackoff;
    private final int mMaximumBackoff;

    private RetryStrategy(int initialBackoff, int maximumBackoff) {
        mInitialBackoff = initialBackoff;
        mMaximumBackoff = maximumBackoff;
    }

    int backoffSeconds(int retries) {
        return (int) Math.min((long) mInitialBackoff << Math.min(retries - 1, 20), mMaximumBackoff);
    }
}
