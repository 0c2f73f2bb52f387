// A stand-in for JPush's InstrumentedActivity, for running here: a plain Activity.
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
