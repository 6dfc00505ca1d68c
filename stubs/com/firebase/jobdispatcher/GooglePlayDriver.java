/*
 * Stand-in for Firebase JobDispatcher, which no registry serves: only what
 * MyFirebaseMessagingService.scheduleJob and MyJobService use.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

/** The driver that hands jobs to Google Play services' scheduler, which this host lacks. */
public final class GooglePlayDriver {

    public GooglePlayDriver(Context context) {
    }
}
