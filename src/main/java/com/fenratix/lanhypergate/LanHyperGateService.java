/*
 * Runs the Qt service in the foreground, with its Qt lifecycle calls moved onto a background
 * HandlerThread. onCreate shows a persistent notification, starts the thread and queues
 * MSG_CREATE; each onStartCommand queues MSG_START with its arguments; onDestroy queues MSG_STOP.
 * One looper handles these in the order sent, so Qt's onCreate finishes before any start command
 * runs on that thread. The handler and looper fields are set only in onCreate, which the platform
 * calls before the other callbacks.
 */
package com.fenratix.lanhypergate;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;

import org.qtproject.qt5.android.bindings.QtService;

public class LanHyperGateService extends QtService {

    private static final String TICKER = "LanHyperGateService";
    /**
     * Message codes read by ServiceHandler.handleMessage; only their being distinct matters.
     */
    private static final int MSG_STOP = 0;
    private static final int MSG_CREATE = 1;
    private static final int MSG_START = 2;

    // Runs the Qt service lifecycle calls on the background looper.
    private final class ServiceHandler extends Handler {

        private LanHyperGateService m_owner;

        public ServiceHandler(LanHyperGateService svc, Looper looper) {
            super(looper);
            m_owner = svc;
        }

        @Override
        public void handleMessage(Message msg) {
            switch( msg.what )
            {
            case MSG_START:
                // Unpacks what onStartCommand packed: the intent in obj, the flags in arg1 and the
                // startId in arg2.
                m_owner._onStartCommand((Intent)msg.obj, msg.arg1, msg.arg2);
                break;
            case MSG_STOP:
                stopSelf(0);
                // Quitting ends the HandlerThread, and any messages still queued behind this one
                // are dropped.
                getLooper().quit();
                break;
            case MSG_CREATE:
                m_owner._onCreate();
                break;
            }
        }

        public void send(int what) {
            send(what, null, 0, 0);
        }

        public void send(int what, Object obj, int arg1, int arg2) {
            // obtainMessage takes a pooled Message already targeted at this handler.
            Message msg = obtainMessage();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
            sendMessage(msg);
        }
    }

    private Looper serviceLooper;
    private ServiceHandler serviceHandler;

    /**
     * These wrappers let the handler reach QtService's own versions, because the overrides below
     * only queue messages.
     */
    private void _onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
    }
    private void _onCreate() {
        super.onCreate();
    }
    /**
     * If the service is already running, this adds another onStartCommand call rather than a
     * second instance.
     */
    public static void start(Context context) {
        Intent startIntent = new Intent(context, LanHyperGateService.class);
        context.startService(startIntent);
    }
    @Override
    public void onCreate() {
        // Going foreground comes before the Qt startup so the service is foreground as early as
        // possible.
        sendNotification(TICKER, "LanHyperGate","Service is running");
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(this, serviceLooper);
        // Queued so that QtService.onCreate runs on the new thread, not on the main thread.
        serviceHandler.send(MSG_CREATE);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        serviceHandler.send(MSG_START, intent, flags, startId );
        // Returns at once, ignoring the superclass result; START_STICKY has the system recreate
        // the service after it is killed.
        return START_STICKY;
    }
    public void sendNotification(String Ticker, String Title, String Text){
        Intent notificationIntent = new Intent(this, LanHyperGateActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP with SINGLE_TOP brings an existing activity instance forward instead of
        // stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, updating
        // it each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder bld = new NotificationCompat.Builder(this);
        bld.setContentIntent(contentIntent)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.large))
                .setTicker(Ticker)
                .setContentTitle(Title)
                .setContentText(Text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false);
        Notification notification = null;
        // Platforms at API level 15 or below take the older getNotification call.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            notification = bld.getNotification();
        else
            notification = bld.build();
        // FLAG_NO_CLEAR keeps a clear-all action from removing the notification.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // The fixed ID means a later call replaces this notification instead of adding another.
        startForeground(NOTIFICATION_ID, notification);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
    @Override
    public void onDestroy(){
        // super.onDestroy() runs here at once; the queued stop runs later on the background
        // thread, then ends it.
        serviceHandler.send(MSG_STOP);
        super.onDestroy();
    }
    private final static int NOTIFICATION_ID = 1337;

}
