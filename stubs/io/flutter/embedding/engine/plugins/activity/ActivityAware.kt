// Stand-in for the Flutter engine's activity binding (io.flutter embedding), which no registry here serves:
// the host's activity hands its new intents and permission results to the listeners added here.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * Listeners can only be added here, unlike Flutter's ActivityPluginBinding, which can also remove
 * them and takes activity-result listeners.
 */
class ActivityPluginBinding(val activity: Activity) {
    private val newIntentListeners = ArrayList<PluginRegistry.NewIntentListener>()
    private val permissionsListeners = ArrayList<PluginRegistry.RequestPermissionsResultListener>()

    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {
        newIntentListeners.add(listener)
    }

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionsListeners.add(listener)
    }

    /** Host side: every listener hears the intent. */
    fun onNewIntent(intent: Intent) = newIntentListeners.forEach { it.onNewIntent(intent) }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        permissionsListeners.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
}
