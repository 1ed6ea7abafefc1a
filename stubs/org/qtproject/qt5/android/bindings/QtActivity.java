// Stand-in for Qt's Android bindings (the Qt runtime that hosts the app's native part), which no
// registry serves: it only logs what the runtime was asked to do, and on which thread.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class QtActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Qt", "onCreate on " + Thread.currentThread().getName());
    }
}
