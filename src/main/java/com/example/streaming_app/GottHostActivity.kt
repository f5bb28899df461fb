package com.example.streaming_app

import io.flutter.embedding.android.FlutterActivity

/**
 * Activity hosting the Flutter UI.
 */
open class GottHostActivity : FlutterActivity()
