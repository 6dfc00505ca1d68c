/*
 * Stand-in for Firebase JobDispatcher, which no registry serves: only what
 * MyFirebaseMessagingService.scheduleJob and MyJobService use.
 */
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Google Play services' scheduler is not on this host, so the job is not scheduled. */
    public void schedule(Job job) {
    }
}
