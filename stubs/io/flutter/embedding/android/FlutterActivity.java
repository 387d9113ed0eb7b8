/*
 * Stand-in for the Flutter engine's host activity: a plain Activity, since no Flutter engine runs
 * here.
 */
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
