/*
 * TestHost wraps the example Host. It feeds the host command lines and returns only the lines
 * printed while they ran, so each assertion sees one batch. SocialSharePluginTest builds a fresh
 * host for each test, optionally with a launch link, and checks the plug-in's replies and the
 * intents it starts, which print as "started ..." lines. Some tests first change the device, by
 * installing packages, answering the permission dialog, or changing build tags and the Android id,
 * to choose which branch the plug-in takes.
 */
package app.social

import android.provider.Settings
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** The plug-in attached as the example host attaches it: [run] feeds it lines and gives what it printed. */
class TestHost(link: String? = null) {
    private val printed = ArrayList<String>()
    val host = Host(link) { printed.add(it) }

    fun run(vararg lines: String): List<String> {
        // The list is cleared on each run, so the lines returned belong only to this batch.
        printed.clear()
        lines.forEach(host::line)
        return printed.toList()
    }
}

@RunWith(RobolectricTestRunner::class)
class SocialSharePluginTest {
    private val link = "https://example.org/p?a&b"
    private val share = """{"url":"$link","title":"Q&A"}"""
    private val apps = mapOf(
        "shareFacebook" to "com.facebook.katana",
        "shareTwitter" to "com.twitter.android",
        "shareLinkedin" to "com.linkedin.android"
    )

    @Test
    fun startRecordsTheLaunchLink() {
        assertEquals(listOf("success https://example.org/a"), TestHost("https://example.org/a").run("getInitialLink"))
    }

    @Test
    fun platformVersion() {
        assertEquals(listOf("success Android 15"), TestHost().run("getPlatformVersion"))
    }

    @Test
    fun grantedPermissionsAreHeld() {
        val host = TestHost()
        assertEquals(listOf("success false"), host.run("hasPermissions"))
        // The dialog is still open, so nothing answers yet. The kept Result prints "success true"
        // only when the next batch's "grant" line answers it.
        assertEquals("no reply", host.run("requestPermissions")[0])
        assertEquals(listOf("success true", "success true"), host.run("grant", "hasPermissions"))
        // Once both permissions are held, the request answers at once.
        assertEquals(listOf("success true"), host.run("requestPermissions"))
    }

    @Test
    fun refusedPermissionsAnswerFalse() {
        val host = TestHost()
        host.run("requestPermissions")
        assertEquals(listOf("success false", "success false"), host.run("deny", "hasPermissions"))
    }

    @Test
    fun shareGoesToTheInstalledApp() {
        val host = TestHost()
        for ((method, app) in apps) {
            host.run("install $app")
            val sent = "started android.intent.action.SEND text/plain $app null \"$link\" null"
            assertEquals(listOf("success null", sent), host.run("$method $share"))
        }
    }

    @Test
    fun shareWithoutTheAppOpensTheBrowser() {
        val host = TestHost()
        host.run("install com.android.chrome")
        // The link is encoded as a query value: ":" becomes %3A, "/" becomes %2F, "?" becomes %3F
        // and "&" becomes %26. The title Q&A likewise becomes Q%26A.
        val url = "https%3A%2F%2Fexample.org%2Fp%3Fa%26b"
        val pages = listOf(
            "https://www.facebook.com/sharer/sharer.php?u=$url",
            "http://twitter.com/share?text=Q%26A&url=$url",
            "https://www.linkedin.com/shareArticle?mini=true&url=$url"
        )
        for ((method, page) in apps.keys.zip(pages)) {
            val opened = "started android.intent.action.VIEW null com.android.chrome $page null null"
            assertEquals(listOf("success null", opened), host.run("$method $share"))
        }
    }

    @Test
    fun shareWithoutAppOrBrowserSaysSo() {
        val host = TestHost()
        for ((method, name) in apps.keys.zip(listOf("Facebook", "Twitter", "Linkedin"))) {
            // With neither the app nor a browser installed, no intent starts, and the reply is a
            // message.
            assertEquals(listOf("success $name app not installed"), host.run("$method $share"))
        }
    }

    @Test
    fun shareLinkOffersAChooser() {
        val send = "android.intent.action.SEND text/plain null null \"Hi\\nu\\n--via Acme Reader\" \"S\""
        assertEquals(
            listOf("success null", "started android.intent.action.CHOOSER null null null null null wrapping $send"),
            TestHost().run("""shareLink {"url":"u","title":"Hi","subject":"S"}""")
        )
    }

    @Test
    fun udidIsTheAndroidId() {
        val host = TestHost()
        val androidId = Settings.Secure.getString(host.host.activity.contentResolver, Settings.Secure.ANDROID_ID)
        assertEquals(listOf("success $androidId"), host.run("getUDID"))
    }

    @Test
    fun onlyARealUnrootedDeviceIsSecure() {
        val host = TestHost()
        assertEquals(listOf("success true"), host.run("isSecureToRun"))
        ShadowBuild.setTags("test-keys")
        assertEquals(listOf("success false"), host.run("isSecureToRun"))
        ShadowBuild.setTags("release-keys")
        // The tags are set back first, so only the missing Android id makes the check fail.
        Settings.Secure.putString(host.host.activity.contentResolver, Settings.Secure.ANDROID_ID, null)
        assertEquals(listOf("success false"), host.run("isSecureToRun"))
    }

    @Test
    fun countryNames() {
        assertEquals(listOf("success {DE=Germany, JP=Japan}"), TestHost().run("""getCountryNames {"isoCodes":["DE","JP"]}"""))
    }

    @Test
    fun linksStreamBetweenListenAndCancel() {
        val host = TestHost("https://example.org/a")
        // Link b comes before listen and is not streamed, and c is streamed. The intent with no
        // data gives the UNAVAILABLE error, and d comes after cancel and is dropped. The initial
        // link stays a throughout.
        assertEquals(
            listOf("event https://example.org/c", "event error UNAVAILABLE Link unavailable", "success https://example.org/a"),
            host.run("intent https://example.org/b", "listen", "intent https://example.org/c", "intent", "cancel",
                "intent https://example.org/d", "getInitialLink")
        )
    }

    @Test
    fun unknownMethodIsNotImplementedAndDetachingSilencesTheChannel() {
        // The unknown method answers notImplemented. After detach, the channel has no handler, so
        // the next call gets no reply.
        assertEquals(listOf("notImplemented", "no reply"), TestHost().run("nope", "detach", "getPlatformVersion"))
    }
}
