// Stand-in for Flutter's engine: the real FlutterActivity cannot be had here. It makes a plain
// FlutterEngine when created and hands it to configureFlutterEngine; no Dart code runs.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    val context: Context
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * Empty here, whereas Flutter's default registers the app's generated plugins on the engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
