// The example host: the device (Robolectric), the Flutter engine and the Dart caller for the real
// SocialSharePlugin, taking calls from standard input (see README.md).
package example

import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.Settings
import app.social.SocialSharePlugin
import com.android.calendar.CalendarProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.random.Random
import kotlin.system.exitProcess

/** Hands new intents and permission results to the plug-in, as Flutter's activity does. */
class HostActivity : Activity() {
    var binding: ActivityPluginBinding? = null

    /**
     * Host.line reaches this through controller.newIntent. Activity.onNewIntent does not replace
     * getIntent, so the launch intent and its link stay in place, and each later intent reaches
     * only the binding's listeners.
     */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        binding?.onNewIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        binding?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}

/** The device and the engine with the plug-in attached; [out] takes each printed line. */
class Host(link: String?, private val out: (String) -> Unit) {
    private val app = RuntimeEnvironment.getApplication()
    private val packages = shadowOf(app.packageManager)
    private val controller = Robolectric.buildActivity(HostActivity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse)))
    /**
     * setup takes the activity through create, start and resume, so it is running before the
     * plug-in attaches in init.
     */
    val activity: HostActivity = controller.setup().get()
    private val messenger = BinaryMessenger()
    private val engine = FlutterPluginBinding(app, messenger)
    private val plugin = SocialSharePlugin()

    private val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) = out("event $event")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = out("event error $errorCode $errorMessage")
    }

    init {
        Robolectric.setupContentProvider(CalendarProvider::class.java, "com.android.calendar")
        // An id that is already set is kept. Otherwise one random 64-bit value is written as 16
        // hex digits: 255 gives "00000000000000ff" and -1 gives "ffffffffffffffff".
        if (Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random.nextLong()))
        }
        // As on a device: starting an activity that nothing takes fails; the system has a chooser and
        // a permission dialog.
        shadowOf(app).checkActivities(true)
        install("android", IntentFilter(Intent.ACTION_CHOOSER))
        install(app.packageManager.permissionControllerPackageName, IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS))
        // The binding is stored on the activity before the plug-in attaches, so the listeners the
        // plug-in adds are the ones this activity forwards to.
        activity.binding = ActivityPluginBinding(activity)
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(activity.binding!!)
    }

    fun install(packageName: String, filter: IntentFilter) {
        val component = ComponentName(packageName, "$packageName.Main")
        packages.addActivityIfNotPresent(component)
        // This registers an activity named "<package>.Main" and reuses it if it is already there,
        // so a second install of a package adds a filter, not an activity. startActivity treats an
        // implicit intent as carrying CATEGORY_DEFAULT, so a filter without that category would
        // never match; the filter passed in is changed in place.
        packages.addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    fun line(line: String) {
        // The line splits only at its first space, so a JSON argument keeps its own spaces.
        // "listen" gives a null rest, and a blank line gives the word "".
        val (word, rest) = line.trim().split(" ", limit = 2).let { it[0] to it.getOrNull(1) }
        // Any word that is not a host command goes out as a method name on the plug-in's channel,
        // with the rest parsed as a JSON object. For example, getCountryNames
        // {"isoCodes":["DE","JP"]} passes a map that holds a list.
        when (word) {
            "" -> {}
            "listen" -> messenger.listen(EVENTS, null, sink)
            "cancel" -> messenger.cancel(EVENTS, null)
            "intent" -> controller.newIntent(Intent(Intent.ACTION_VIEW, rest?.let(Uri::parse)))
            "install" -> {
                // The SEND filter lets the package take a direct text share, and the VIEW filter
                // on http and https lets it open web pages.
                install(rest!!, IntentFilter(Intent.ACTION_SEND, "text/plain"))
                install(rest, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https"); addDataScheme("http") })
            }
            "grant", "deny" -> answerPermissions(word == "grant")
            "calendar" -> {
                val values = ContentValues().apply { put(Calendars.CALENDAR_DISPLAY_NAME, rest) }
                out("calendar " + app.contentResolver.insert(Calendars.CONTENT_URI, values)!!.lastPathSegment)
            }
            "detach" -> {
                plugin.onDetachedFromActivity()
                plugin.onDetachedFromEngine(engine)
            }
            else -> call(word, rest?.let { plain(JSONObject(it)) })
        }
    }

    /**
     * invokeMethod runs the handler at once, and replied records whether an answer came before it
     * returned. A Result kept for later, as requestPermissions keeps one, prints when a later line
     * such as "grant" answers it.
     */
    private fun call(method: String, arguments: Any?) {
        var replied = false
        messenger.invokeMethod(CHANNEL, method, arguments, object : MethodChannel.Result {
            fun reply(text: String) = out(text).also { replied = true }
            override fun success(result: Any?) = reply("success $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = reply("error $errorCode $errorMessage")
            override fun notImplemented() = reply("notImplemented")
        })
        if (!replied) out("no reply")
        // nextStartedActivity removes each recorded start and gives null when none are left, so
        // every started intent prints once, in order, after the reply.
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { out("started " + describe(it)) }
    }

    /** The user's answer; the device grants only the permissions that the manifest declares. */
    private fun answerPermissions(grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        // A denial refuses everything, and a grant refuses whatever the manifest does not declare.
        // For example, a request for READ_CALENDAR and WRITE_CALENDAR with only READ_CALENDAR
        // declared grants READ_CALENDAR and denies WRITE_CALENDAR.
        val (granted, denied) = request.requestedPermissions.partition { grant && it in declared }
        shadowOf(app).grantPermissions(*granted.toTypedArray())
        shadowOf(app).denyPermissions(*denied.toTypedArray())
        // The results are read back after the grants, so each one is 0 (granted) or -1 (denied),
        // as the device now holds it.
        val results = request.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray()
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        val dialog = app.packageManager.buildRequestPermissionsIntent(request.requestedPermissions)
        // dialog matches the intent that requestPermissions started, and that lets receiveResult
        // find the request. The name and result extras are what the activity hands on to
        // onRequestPermissionsResult.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer)
    }

    /**
     * Prints action, type, package, data, text and subject in that order, with "null" for any
     * missing field, text quoted and newlines shown as \n. A wrapped EXTRA_INTENT, as on a
     * chooser, follows after " wrapping ".
     */
    private fun describe(intent: Intent): String {
        val text = listOf(Intent.EXTRA_TEXT, Intent.EXTRA_SUBJECT).map { intent.getStringExtra(it)?.let { text -> "\"" + text.replace("\n", "\\n") + "\"" } }
        val wrapped = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { " wrapping " + describe(it) }
        return listOf(intent.action, intent.type, intent.`package`, intent.dataString, *text.toTypedArray())
            .joinToString(" ") + (wrapped ?: "")
    }

    /** JSON as the Flutter codec gives it: maps, ArrayLists, Integers or Longs. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).mapTo(ArrayList()) { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    companion object {
        /**
         * These must match the names the plug-in registers. A call on any other name finds no
         * handler and prints "no reply".
         */
        const val CHANNEL = "cyw_social_native_plugin"
        const val EVENTS = "cyw_social_native_plugin/events"
    }
}

/** Runs the host under Robolectric, with the link given as the first argument. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // The link arrives as a system property because JUnit builds this class itself. A run that
        // does not come through main has no link.
        val host = Host(System.getProperty("example.link")) { println(it) }
        generateSequence(::readLine).forEach(host::line)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            args.firstOrNull()?.let { System.setProperty("example.link", it) }
            val result = JUnitCore.runClasses(ExampleHost::class.java)
            // Failures go to standard error, so standard output holds only the host's lines. Any
            // failure makes the exit code 1.
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
