/*
 * Android entry activity that takes all its behaviour from FlutterActivity.
 */
package com.renlavex.app;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {}
