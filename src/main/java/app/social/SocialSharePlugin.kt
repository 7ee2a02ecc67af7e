/*
 * Connects a Flutter app to native Android features: one method channel dispatches calls for
 * calendar access, social sharing, device checks, country names and the launch link, and an event
 * channel streams incoming view links. The engine must attach first so that its binding is stored.
 * Attaching to an activity then builds both channels and calls initialize, which needs that
 * binding's application context to create the calendar handler. Links come in through
 * handleIntent, from the starting intent and from later new intents, and are passed to whatever
 * receiver the event channel's listener has installed. Calendar calls go to CalendarHandler, which
 * answers the result itself.
 */
package app.social

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.util.Locale
import app.calendar.CalendarEvent

/**
 * Acts as method handler, stream handler, activity-aware plugin and new-intent listener at once,
 * so a single instance holds all channel, activity and link state.
 */
class SocialSharePlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler, ActivityAware, PluginRegistry.NewIntentListener {

    /**
     * Method names that onMethodCall compares against call.method, one by one, to choose a branch.
     */
    private val methodRequestPermissions = "requestPermissions"

    private val methodHasPermissions = "hasPermissions"

    private val methodRetrieveCalendars = "retrieveCalendars"

    private val methodRetrieveEvents = "retrieveEvents"

    private val methodDeleteEvent = "deleteEvent"

    private val methodCreateOrUpdateEvent = "createOrUpdateEvent"

    private val methodIsSecureToRun = "isSecureToRun"

    private val methodGetPlatformVersion = "getPlatformVersion"

    private val methodShareFacebook = "shareFacebook"

    private val methodShareTwitter = "shareTwitter"

    private val methodShareLinkedin = "shareLinkedin"

    private val methodShareLink = "shareLink"

    private val methodGetUdid = "getUDID"

    private val methodGetInitialLink = "getInitialLink"

    private val methodGetCountryNames = "getCountryNames"

    /**
     * Keys used to read calendar arguments from the call's argument map.
     */
    private val argCalendarId = "calendarId"

    private val argStartDate = "startDate"

    private val argEndDate = "endDate"

    private val argEventIds = "eventIds"

    private val argEventId = "eventId"

    private val argEventTitle = "eventTitle"

    private val argEventDescription = "eventDescription"

    private val argEventStartDate = "eventStartDate"

    private val argEventEndDate = "eventEndDate"

    private val argEventLocation = "eventLocation"

    private var methodChannel: MethodChannel? = null

    private var linkReceiver: BroadcastReceiver? = null

    /**
     * Set only when handleIntent runs with initial true, which happens from initialize;
     * getInitialLink returns it.
     */
    private var initialLink: String? = null

    /**
     * Overwritten by every view intent, whether it is the starting intent or a later one.
     */
    private var latestLink: String? = null

    /**
     * Reading this before initialize has run throws UninitializedPropertyAccessException, and most
     * handlers below read it.
     */
    private lateinit var activity: Activity
    private var application: Application? = null
    /**
     * Null on the path taken by onAttachedToActivity; when it is non-null, initialize registers
     * listeners through it instead of through activityBinding.
     */
    private var registrar: PluginRegistry.Registrar? = null

    private var activityBinding: ActivityPluginBinding? = null
    private var pluginBinding: FlutterPluginBinding? = null
    private var calendarHandler: CalendarHandler? = null

    private fun initialize(
        channel: MethodChannel,
        eventChannel: EventChannel,
        application: Application,
        activity: Activity,
        registrar: PluginRegistry.Registrar?
    ) {
        this.application = application
        this.activity = activity
        this.registrar = registrar

        // pluginBinding!! throws if onAttachedToEngine has not run, so engine attachment must come
        // before activity attachment.
        calendarHandler =
            CalendarHandler(activity, pluginBinding!!.applicationContext)

        channel.setMethodCallHandler(this)
        methodChannel = channel
        if (registrar != null) {
            registrar.addNewIntentListener(this)
            // Registering the handler as a permission-result listener lets the answer to
            // requestPermissions reach CalendarHandler.
            registrar.addRequestPermissionsResultListener(calendarHandler!!)
        } else {
            activityBinding?.addOnNewIntentListener(this)
            activityBinding?.addRequestPermissionsResultListener(calendarHandler!!)
        }

        // Uses the registrar's context and activity when one exists, and otherwise falls back to
        // the bound activity.
        val context = this.registrar?.context() ?: activity.applicationContext
        val startIntent = this.registrar?.activity()?.intent ?: activity.intent

        // The starting intent is marked initial so getInitialLink can return the launch link; if
        // Dart has not listened yet, linkReceiver is null and only the fields are updated.
        handleIntent(context, startIntent, true)
    }

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        this.pluginBinding = binding
    }

    /**
     * Every attach creates new channels and a new CalendarHandler and replaces the previous ones.
     */
    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        this.activityBinding = activityPluginBinding
        val channel = MethodChannel(
            pluginBinding!!.binaryMessenger,
            "cyw_social_native_plugin"
        )
        val eventChannel =
            EventChannel(pluginBinding!!.binaryMessenger, EVENT_CHANNEL)
        eventChannel.setStreamHandler(this)
        initialize(
            channel,
            eventChannel,
            pluginBinding?.applicationContext as Application,
            activityPluginBinding.activity,
            null
        )
    }

    /**
     * After a configuration change, the full attach runs again with the new binding.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * Dropping the receiver stops later links from reaching the old sink.
     */
    override fun onCancel(arguments: Any?) {
        linkReceiver = null
    }

    /**
     * Only the binding is cleared; the activity field still holds the last activity.
     */
    override fun onDetachedFromActivity() {
        activityBinding = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        this.pluginBinding = null
    }

    /**
     * Each listen wraps the new sink; links that arrived before this are available only through
     * initialLink.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        linkReceiver = createLinkReceiver(events)
    }

    /**
     * Branches that hand the result to a helper return early because the helper answers it; the
     * others set returnValue and fall through to one result.success.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        val method = call.method
        if (method == methodRetrieveEvents) {
            val calendarId: String? = call.argument(argCalendarId)
            val startDate: Long? = call.argument(argStartDate)
            val endDate: Long? = call.argument(argEndDate)
            val eventIds: List<String>? = call.argument(argEventIds)
            // calendarId!! throws NullPointerException if it is absent; dates and eventIds may be
            // null and are passed on as given.
            calendarHandler?.retrieveEvents(calendarId!!, startDate, endDate, eventIds, result)
        } else {
            var returnValue: Any? = null
            if (method == methodIsSecureToRun) {
                // Reports true only when the device passes both the emulator check and the root
                // check.
                returnValue = isSecureDevice(activity.applicationContext)
            } else if (method == methodRequestPermissions) {
                calendarHandler?.requestPermissions(result)
                return
            } else if (method == methodHasPermissions) {
                returnValue = calendarHandler?.hasPermissions()
            } else if (method == methodRetrieveCalendars) {
                calendarHandler?.retrieveCalendars(result)
                return
            } else if (method == methodCreateOrUpdateEvent) {
                createOrUpdateEvent(call, result)
                return
            } else if (method == methodDeleteEvent) {
                val calendarId: String? = call.argument(argCalendarId)
                val eventId: String? = call.argument(argEventId)
                // Both ids are required; a missing one throws before the handler is called.
                calendarHandler?.deleteEvent(calendarId!!, eventId!!, result)
                return
            } else if (method == methodGetPlatformVersion) {
                // The result is "Android " followed by the OS release string.
                returnValue = "Android " + Build.VERSION.RELEASE
            } else if (method == methodShareFacebook) {
                shareFacebook(call.argument("url"), call.argument("title"), result)
                return
            } else if (method == methodShareTwitter) {
                shareTwitter(call.argument("url"), call.argument("title"), result)
                return
            } else if (method == methodShareLinkedin) {
                shareLinkedin(call.argument("url"), call.argument("title"), result)
                return
            } else if (method == methodShareLink) {
                // The "title" argument becomes the body text before the link, and "subject" goes
                // to EXTRA_SUBJECT.
                shareLink(
                    call.argument("url"),
                    call.argument("title"),
                    call.argument("subject"),
                    result
                )
                return
            } else if (method == methodGetUdid) {
                returnValue = getAndroidId()
            } else if (method == methodGetInitialLink) {
                returnValue = initialLink
            } else if (method == methodGetCountryNames) {
                // isoCodes is required; the !! throws if the call does not include it.
                returnValue = getCountryNames(call.argument("isoCodes")!!)
            } else {
                result.notImplemented()
                return
            }

            result.success(returnValue)
        }
    }

    /**
     * Returning false leaves the intent available to other new-intent listeners.
     */
    override fun onNewIntent(intent: Intent): Boolean {
        val context = activity.applicationContext
        handleIntent(context, intent, false)
        return false
    }

    //-------------- Event Handlers ---------------------

    private fun createOrUpdateEvent(call: MethodCall, result: MethodChannel.Result) {
        val calendarId: String? = call.argument(argCalendarId)
        val eventId: String? = call.argument(argEventId)
        val eventTitle: String? = call.argument(argEventTitle)
        val eventDescription: String? = call.argument(argEventDescription)
        val eventStartDate: Long? = call.argument(argEventStartDate)
        val eventEndDate: Long? = call.argument(argEventEndDate)
        val location: String? = call.argument(argEventLocation)

        // calendarId!! throws if it is missing; every other field reaches CalendarEvent as given,
        // nulls included.
        val calendarEvent = CalendarEvent(eventTitle)
        calendarEvent.setCalendarId(calendarId)
        calendarEvent.setEventId(eventId)
        calendarEvent.setLocation(location)
        calendarEvent.setDescription(eventDescription)
        calendarEvent.setStartDate(eventStartDate)
        calendarEvent.setEndDate(eventEndDate)
        calendarHandler?.createOrUpdateEvent(calendarId!!, calendarEvent, result)
    }

    private fun getAndroidId(): String {
        // Reads the per-device ANDROID_ID string from secure settings through the activity's
        // content resolver.
        return Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Maps each code to its country name in the default locale, using a Locale with an empty
     * language; a repeated code overwrites the same key.
     */
    private fun getCountryNames(isoCodes: ArrayList<String>): HashMap<String, String> {
        val result = HashMap<String, String>()
        for (isoCode in isoCodes) {
            val locale = Locale("", isoCode)
            result[isoCode] = locale.displayCountry
        }
        return result
    }

    private fun shareLink(
        link: String?,
        socialContent: String?,
        title: String?,
        result: MethodChannel.Result
    ) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(
            Intent.EXTRA_TEXT,
            socialContent + '\n' + link + "\n--via Acme Reader"
        )
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title)
        // A chooser with no title lets the user pick a target; success is sent once the chooser
        // starts, not after a share completes.
        val shareIntent = Intent.createChooser(sendIntent, null)
        activity.startActivity(shareIntent)
        result.success(null)
    }

    private fun shareFacebook(link: String?, socialContent: String?, result: MethodChannel.Result) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, link)
        var isAppInstalled = false

        val packManager: PackageManager = activity.packageManager
        // Lists every activity that accepts plain-text sends; the loop targets the first package
        // whose lowercase name contains the Facebook app id.
        val resolvedInfoList = packManager.queryIntentActivities(sendIntent, 0)

        for (resolveInfo in resolvedInfoList) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().contains("com.facebook.katana")) {
                sendIntent.setPackage(resolveInfo.activityInfo.packageName)
                isAppInstalled = true
                break
            }
        }

        if (isAppInstalled) {
            activity.startActivity(sendIntent)
            result.success(null)
        } else {
            // When no matching app is found, the web sharer URL with the encoded link is opened in
            // the named browser package, as a new task.
            val implicitIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=${Uri.encode(link)}"))
            implicitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            implicitIntent.setPackage("com.android.chrome")
            try {
                activity.startActivity(implicitIntent)
                result.success(null)
            } catch (ex: ActivityNotFoundException) {
                // A missing browser is reported as a message string through success, not through
                // error, so Dart must check the value it gets back.
                result.success("Facebook app not installed")
            }
        }

    }

    private fun shareTwitter(link: String?, socialContent: String?, result: MethodChannel.Result) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, link)
        var isAppInstalled = false

        val packManager: PackageManager = activity.packageManager
        // Same scan as for Facebook, matching any package whose name contains "com.twitter".
        val resolvedInfoList = packManager.queryIntentActivities(sendIntent, 0)

        for (resolveInfo in resolvedInfoList) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().contains("com.twitter")) {
                sendIntent.setPackage(resolveInfo.activityInfo.packageName)
                isAppInstalled = true
                break
            }
        }

        if (isAppInstalled) {
            activity.startActivity(sendIntent)
            result.success(null)
        } else {
            // Unlike the Facebook fallback, this web URL carries both the encoded text and the
            // encoded link.
            val implicitIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://twitter.com/share?text=${Uri.encode(socialContent)}&url=${Uri.encode(link)}")
            )
            implicitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            implicitIntent.setPackage("com.android.chrome")
            try {
                activity.startActivity(implicitIntent)
                result.success(null)
            } catch (ex: ActivityNotFoundException) {
                // Reported through success, as in the other share methods.
                result.success("Twitter app not installed")
            }
        }

    }

    private fun shareLinkedin(link: String?, socialContent: String?, result: MethodChannel.Result) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, link)
        var isAppInstalled = false

        val packManager: PackageManager = activity.packageManager
        // Same scan, matching package names that contain "com.linkedin".
        val resolvedInfoList = packManager.queryIntentActivities(sendIntent, 0)

        for (resolveInfo in resolvedInfoList) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().contains("com.linkedin")) {
                sendIntent.setPackage(resolveInfo.activityInfo.packageName)
                isAppInstalled = true
                break
            }
        }

        if (isAppInstalled) {
            activity.startActivity(sendIntent)
            result.success(null)
        } else {
            // Only the encoded link is sent; the title is not part of this fallback URL.
            val implicitIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.linkedin.com/shareArticle?mini=true&url=${Uri.encode(link)}")
            )
            implicitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            implicitIntent.setPackage("com.android.chrome")
            try {
                activity.startActivity(implicitIntent)
                result.success(null)
            } catch (ex: ActivityNotFoundException) {
                result.success("Linkedin app not installed")
            }
        }

    }

    //------------- Link Events -----------------
    private fun handleIntent(context: Context, intent: Intent, initial: Boolean) {
        // Only ACTION_VIEW intents are handled; dataString may be null, and it is still stored and
        // forwarded.
        val action = intent.action
        val dataString = intent.dataString
        if (Intent.ACTION_VIEW == action) {
            if (initial) {
                initialLink = dataString
            }
            latestLink = dataString
            linkReceiver?.onReceive(context, intent)
        }
    }

    /**
     * Never registered with the system; handleIntent calls onReceive directly, so it works as a
     * plain callback into the event sink.
     */
    internal class LinkReceiver(private val sink: EventChannel.EventSink) : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            val data = intent.dataString
            // A view intent without data becomes an "UNAVAILABLE" error event rather than a null
            // value on the stream.
            if (data == null) {
                sink.error("UNAVAILABLE", "Link unavailable", null)
            } else {
                sink.success(data)
            }
        }
    }

    //------------- Factory methods ---------------------
    private fun createLinkReceiver(events: EventChannel.EventSink): BroadcastReceiver {
        return LinkReceiver(events)
    }

    //------------ Utility Methods ----------------------
    private fun isSecureDevice(context: Context): Boolean {
        // True only if neither the emulator check nor the root check matches.
        return !isEmulator(context) && !isRooted(context)
    }

    private fun isEmulator(context: Context): Boolean {
        // A null ANDROID_ID counts as an emulator, as does a product name of "sdk" or
        // "google_sdk".
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val buildProduct = Build.PRODUCT
        return (buildProduct == "sdk" ||
                buildProduct == "google_sdk" || androidId == null)
    }

    private fun isRooted(context: Context): Boolean {
        val isEmulator = isEmulator(context)
        val buildTags = Build.TAGS
        // Since && binds tighter than ||, there are three alternatives: test-keys on a
        // non-emulator, Superuser.apk present on any device, or a su binary on a non-emulator.
        return !isEmulator && buildTags != null && buildTags.contains("test-keys") ||
                File("/system/app/Superuser.apk").exists() ||
                !isEmulator && File("/system/xbin/su").exists()
    }

    companion object {
        /**
         * Event channel name, made from the method channel's name plus "/events".
         */
        private const val EVENT_CHANNEL = "cyw_social_native_plugin/events"
    }

}
