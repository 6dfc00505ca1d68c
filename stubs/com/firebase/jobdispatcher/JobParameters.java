/*
 * Stand-in for Firebase JobDispatcher, which no registry serves: only what
 * MyFirebaseMessagingService.scheduleJob and MyJobService use.
 */
package com.firebase.jobdispatcher;

public interface JobParameters {
}
