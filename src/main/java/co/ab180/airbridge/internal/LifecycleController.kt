/*
 * Counts started activities to find when the app as a whole enters and leaves the foreground, and
 * tells the SessionTracker on those two edges only, if Koin has one. The callbacks are registered
 * on the Application only while enabled. setEnabled is synchronized, and calling it again with the
 * same value changes nothing.
 */
package co.ab180.airbridge.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import co.ab180.airbridge.internal.c0.SessionTracker
import org.koin.core.component.KoinComponent

/** Tells the SessionTracker when the app comes to the foreground and leaves it. */
class LifecycleController : KoinComponent {
    private var startedActivities = 0
    private var registered = false

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            // With two activities: A starts (0 to 1) and onForeground fires; B starts (1 to 2), A
            // stops (2 to 1) and nothing fires; B stops (1 to 0) and onBackground fires.
            if (startedActivities++ == 0) {
                getKoin().getOrNull<SessionTracker>()?.onForeground()
            }
        }

        override fun onActivityStopped(activity: Activity) {
            if (--startedActivities == 0) {
                getKoin().getOrNull<SessionTracker>()?.onBackground()
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    fun setup(application: Application, enabled: Boolean) = setEnabled(application, enabled)

    /** Registers the activity callbacks while enabled, and unregisters them while disabled. */
    @Synchronized
    fun setEnabled(context: Context, enabled: Boolean) {
        // Any context works, because the application context is the one registered on.
        val application = context.applicationContext as Application
        if (enabled && !registered) {
            application.registerActivityLifecycleCallbacks(callbacks)
        } else if (!enabled && registered) {
            application.unregisterActivityLifecycleCallbacks(callbacks)
            // The count is reset so that a later enable starts again from zero.
            startedActivities = 0
        }
        // registered follows enabled, so a repeated call with the same value registers or
        // unregisters nothing.
        registered = enabled
    }
}
