// Stand-in for Flutter's engine: method channels hand a MethodCall and a Result from the Flutter
// side (here the start and the tests) straight to the handler registered under the channel's name.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

/**
 * Flutter's messenger is an interface carrying encoded bytes.
 */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The Flutter side's call: fails as Flutter's MissingPluginException does when no handler is set. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: throw IllegalStateException("No handler on channel $channel")
        handler.onMethodCall(call, result)
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Flutter's Result also has error and notImplemented; here only success.
     */
    fun interface Result {
        fun success(result: Any?)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }
}
