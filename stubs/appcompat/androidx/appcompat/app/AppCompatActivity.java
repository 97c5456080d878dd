// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves:
// android.app.Activity does all the work that MainActivity asks of it.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
