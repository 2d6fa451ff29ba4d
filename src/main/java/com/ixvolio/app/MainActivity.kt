/*
 * Connects the Flutter UI to native notification and widget code over one method channel. An
 * "updateContext" call stores the sent data in the fasting repository, then rebuilds reminders,
 * the persistent notification and home-screen widgets from that data. Permission and settings
 * requests finish later, so the pending MethodChannel.Result is held in a field until the activity
 * callback with the matching request code answers it. Both notification channels are created when
 * the engine is configured, before any call can post to them.
 */
package com.ixvolio.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.ixvolio.lib.notifications.FastingReminderNotifications
import com.ixvolio.lib.notifications.NotificationSupport
import com.ixvolio.lib.notifications.PermanentNotifications
import fasting.FastingRepository
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import app.widget.WidgetUpdater

class MainActivity: FlutterActivity() {
    /**
     * The Dart side must use this exact name to reach the handler below.
     */
    private val CHANNEL = "com.ixvolio.app/native_bridge"

    private val PERMISSION_REQUEST_CODE = 1001
    private val SETTINGS_REQUEST_CODE = 1002
    /**
     * Held until onRequestPermissionsResult answers it; answered at once on versions with nothing
     * to request.
     */
    private var permissionResult: MethodChannel.Result? = null
    /**
     * Held while the system settings page is open and answered in onActivityResult.
     */
    private var settingsResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Fetched once and captured by the handler, so every call works on the same repository
        // instance.
        val prefs = FastingRepository.getInstance(context)

        FastingReminderNotifications.createNotificationChannel(context)
        PermanentNotifications.createNotificationChannel(context)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                if (call.method == "updateContext") {
                    // The cast throws if the arguments are not a map; the inner key and value
                    // types are not checked here.
                    val contextData = call.arguments as Map<String, Map<String, Any>>

                    // Stored first so the three refreshes below read the new data.
                    prefs.updateContext(contextData)

                    FastingReminderNotifications.scheduleReminders(context)
                    PermanentNotifications.refresh(context)
                    WidgetUpdater.updateAllWidgets(context)

                    result.success(true)
                }
                if (call.method == "isNotificationsAllowed") {
                    result.success(NotificationSupport.areNotificationsEnabled(context))
                }
                if (call.method == "requestPermissionToSendNotifications") {
                    // Kept so the permission callback can reply to Dart later.
                    permissionResult = result
                    requestNotificationPermission()
                }
                if (call.method == "showNotificationConfigPage") {
                    // on android < 33 notifications are allowed by default
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                        result.success(true) // "allow notification"
                    } else {
                        // Answered when the user comes back from settings.
                        settingsResult = result
                        openNotificationSettings()
                    }
                }
            }
    }

    private fun requestNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Both permissions go in one request; the answer arrives in onRequestPermissionsResult
            // under PERMISSION_REQUEST_CODE.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.SCHEDULE_EXACT_ALARM
                ),
                PERMISSION_REQUEST_CODE
            )
        } else {
            // Below API 33 there is no runtime notification permission, so Dart is told it is
            // allowed.
            permissionResult?.success(true)
            permissionResult = null
        }
    }

    private fun openNotificationSettings() {
        val intent: Intent = Intent()

        // Opens this app's own notification page.
        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)

        startActivityForResult(intent, SETTINGS_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SETTINGS_REQUEST_CODE) {
            // Replies with the current permission state, not resultCode, so it reflects whatever
            // the user changed in settings.
            settingsResult?.success(
                NotificationSupport.areNotificationsEnabled(context)
            )
            settingsResult = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first entry is read, which is POST_NOTIFICATIONS given the order requested;
            // an empty array, as when the request is interrupted, gives false.
            val allowed = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            permissionResult?.success(allowed)
        }
    }
}
