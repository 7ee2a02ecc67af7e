// Stand-in for the Flutter engine's channels (io.flutter embedding), which no registry here serves:
// the members SocialSharePlugin calls, and the host side that hands it method calls and listens.
package io.flutter.plugin.common

import android.app.Activity
import android.content.Context
import android.content.Intent

/** Routes calls and listens by channel name, as the engine does for Dart. */
class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** Host side: a call with no handler gets no reply; a handler's exception comes back as an error. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return
        var replied = false
        val once = object : MethodChannel.Result {
            fun take() = check(!replied) { "Reply already submitted" }.also { replied = true }
            override fun success(result: Any?) = take().let { reply.success(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                take().let { reply.error(errorCode, errorMessage, errorDetails) }
            override fun notImplemented() = take().let { reply.notImplemented() }
        }
        try {
            handler.onMethodCall(MethodCall(method, arguments), once)
        } catch (e: RuntimeException) {
            // Here a null message becomes the exception's toString and details are null. Flutter
            // sends getMessage() unchanged, with the stack trace as details.
            once.error("error", e.message ?: e.toString(), null)
        }
    }

    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(arguments, sink)
    }

    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler) {
        messenger.streamHandlers[name] = handler
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    /**
     * Lacks endOfStream, which Flutter's EventSink also declares.
     */
    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }
}

interface PluginRegistry {
    interface NewIntentListener {
        fun onNewIntent(intent: Intent): Boolean
    }

    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    }

    interface Registrar {
        fun context(): Context
        fun activity(): Activity?
        fun addNewIntentListener(listener: NewIntentListener)
        fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener)
    }
}
