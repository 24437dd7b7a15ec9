/*
 * Stand-in for AppCompatActivity of Android's appcompat-v7 support library, which no reachable
 * registry serves. The app only needs it as the base of MainActivity, so it is a plain Activity.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * A plain Activity here, unlike the library's FragmentActivity subclass.
 */
public class AppCompatActivity extends Activity {
}
