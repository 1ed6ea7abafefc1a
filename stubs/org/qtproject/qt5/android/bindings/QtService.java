// Stand-in for Qt's Android bindings (the Qt runtime that hosts the app's native part), which no
// registry serves: it only logs what the runtime was asked to do, and on which thread.
package org.qtproject.qt5.android.bindings;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

public abstract class QtService extends Service
{
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("Qt", "onCreate on " + Thread.currentThread().getName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Qt", "onStartCommand on " + Thread.currentThread().getName());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("Qt", "onDestroy on " + Thread.currentThread().getName());
    }
}
