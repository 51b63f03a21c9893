// Stand-in for Firebase JobDispatcher's Job: the service to run, its tag, when to run it and how to retry; it is also the parameters its JobService gets.
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {

    final Class<? extends JobService> mService;
    final String mTag;
    final JobTrigger mTrigger;
    final boolean mReplaceCurrent;
    final RetryStrategy mRetryStrategy;
    /** How often the job has been rescheduled by jobFinished. */
    int mRetries;

    private Job(Builder builder) {
        mService = builder.mService;
        mTag = builder.mTag;
        mTrigger = builder.mTrigger;
        mReplaceCurrent = builder.mReplaceCurrent;
        mRetryStrategy = builder.mRetryStrategy;
    }

    /** Lifetime, recurrence and constraints are accepted; here a job runs once, when it is due. */
    public static final class Builder {
        private Class<? extends JobService> mService;
        private String mTag;
        private JobTrigger mTrigger = Trigger.executionWindow(0, 0);
        private boolean mReplaceCurrent;
        private RetryStrategy mRetryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            mTrigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            mReplaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            mRetryStrategy = retryStrategy;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
