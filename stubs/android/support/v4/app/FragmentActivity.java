// Stands in for the support library's FragmentActivity: the code uses the framework's own fragment manager.
package android.support.v4.app;

import android.app.Activity;

/**
 * No getSupportFragmentManager, unlike the library.
 */
public class FragmentActivity extends Activity {
}
