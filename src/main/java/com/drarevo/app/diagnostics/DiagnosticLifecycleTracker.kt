/*
 * Writes one DEBUG line per Activity lifecycle callback, tagged LIFECYCLE and naming the event and
 * the activity's simple class name, such as "ON_RESUME: MainActivity". It receives callbacks only
 * once registered with the Application.
 */
package com.drarevo.app.diagnostics

import android.app.Activity
import android.app.Application
import android.os.Bundle

import timber.log.Timber

/**
 * Logs Activity lifecycle transitions at DEBUG level.
 */
class DiagnosticLifecycleTracker : Application.ActivityLifecycleCallbacks {

    private fun log(event: String, activity: Activity) =
        Timber.tag("LIFECYCLE").d("$event: ${activity.javaClass.simpleName}")

    /**
     * ON_CREATE is logged whether or not a saved state bundle is present.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = log("ON_CREATE", activity)
    override fun onActivityStarted(activity: Activity) = log("ON_START", activity)
    override fun onActivityResumed(activity: Activity) = log("ON_RESUME", activity)
    override fun onActivityPaused(activity: Activity) = log("ON_PAUSE", activity)
    override fun onActivityStopped(activity: Activity) = log("ON_STOP", activity)
    /**
     * Saving instance state is deliberately not logged; this callback does nothing.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = log("ON_DESTROY", activity)
}
