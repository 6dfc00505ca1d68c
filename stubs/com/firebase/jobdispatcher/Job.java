/*
 * Stand-in for Firebase JobDispatcher, which no registry serves: only what
 * MyFirebaseMessagingService.scheduleJob and MyJobService use.
 */
package com.firebase.jobdispatcher;

/**
 * Keeps a job's service class and tag; build() checks neither, unlike the library, which rejects
 * invalid jobs.
 */
public final class Job {

    private final Class<? extends JobService> service;
    private final String tag;

    private Job(Class<? extends JobService> service, String tag) {
        this.service = service;
        this.tag = tag;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;

        public Builder setService(Class<? extends JobService> jobService) {
            service = jobService;
            return this;
        }

        public Builder setTag(String jobTag) {
            tag = jobTag;
            return this;
        }

        public Job build() {
            return new Job(service, tag);
        }
    }
}
