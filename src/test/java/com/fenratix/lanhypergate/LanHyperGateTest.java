/*
 * Robolectric tests that check how the app starts and runs its service. The launcher activity and
 * the boot broadcast must each start the service. The service must run in the foreground with a
 * fixed notification and pass the Qt lifecycle calls to a thread named ServiceStartArguments. When
 * destroyed, it must end that thread and stop itself. The helpers check which service was started,
 * run that thread's queued work, and read the last foreground notification the service posted.
 */
package com.fenratix.lanhypergate;

import static android.app.Notification.FLAG_AUTO_CANCEL;
import static android.app.Notification.FLAG_NO_CLEAR;
import static android.app.Notification.FLAG_ONGOING_EVENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LanHyperGateTest {

    /**
     * JUnit makes a new test object for each test, so every test gets its own controller, and no
     * service state carries over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<LanHyperGateService> controller =
            Robolectric.buildService(LanHyperGateService.class);

    /**
     * Reads the next entry in the app's queue of started services, so each call uses up one start
     * request.
     */
    private void assertServiceStarted() {
        assertEquals(LanHyperGateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Work that the service queues only runs when this looper is idled, so Qt log lines show up
     * only after this call. Threads with other names are left alone.
     */
    private static void idleServiceThread() {
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().getName().equals("ServiceStartArguments"))
                shadowOf(looper).idle();
    }

    private Notification notification(String ticker, String title, String text) {
        // Every foreground notification in these tests must use id 1337.
        assertEquals(1337, shadowOf(controller.get()).getLastForegroundNotificationId());
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(ticker, n.tickerText.toString());
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return n;
    }

    @Test
    public void launcherOpensActivityWhichStartsService() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LanHyperGateActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(LanHyperGateActivity.class, launch).setup();
        assertServiceStarted();
    }

    @Test
    public void bootBroadcastStartsService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertServiceStarted();
    }

    @Test
    public void serviceRunsInForegroundAndHandsQtItsCallsOnBackgroundThread() {
        LanHyperGateService service = controller.create().get();
        Notification n = notification("LanHyperGateService", "LanHyperGate", "Service is running");
        // The mask keeps three flags, and the result must hold only ongoing and no-clear. If
        // auto-cancel were set, its bit would remain and the values would differ.
        assertEquals(FLAG_ONGOING_EVENT | FLAG_NO_CLEAR,
                n.flags & (FLAG_ONGOING_EVENT | FLAG_NO_CLEAR | FLAG_AUTO_CANCEL));
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon().getBitmap());

        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        // A null intent, as when the system restarts a sticky service, must be accepted and still
        // return START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        idleServiceThread();
        String onThread = " on ServiceStartArguments";
        // Three lines, all logged on the background thread: one onCreate and one onStartCommand
        // for each of the two calls above.
        assertEquals(Arrays.asList("onCreate" + onThread, "onStartCommand" + onThread, "onStartCommand" + onThread),
                ShadowLog.getLogsForTag("Qt").stream().map(log -> log.msg).collect(Collectors.toList()));
    }

    @Test
    public void sendNotificationReplacesForegroundTexts() {
        controller.create().get().sendNotification("Ticker", "Title", "Text");
        notification("Ticker", "Title", "Text");
    }

    @Test
    public void notificationTapBringsBackActivity() {
        controller.create();
        Notification n = notification("LanHyperGateService", "LanHyperGate", "Service is running");
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LanHyperGateActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, tap.getAction());
        assertTrue(tap.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
    }

    @Test
    public void destroyStopsServiceFromBackgroundThreadAndEndsIt() throws InterruptedException {
        // Copies the looper list before create, so the only new looper after create belongs to the
        // service's thread.
        List<Looper> before = new ArrayList<>(ShadowLooper.getAllLoopers());
        controller.create();
        Thread thread = ShadowLooper.getAllLoopers().stream().filter(looper -> !before.contains(looper))
                .findFirst().get().getThread();
        controller.destroy();
        // Waits at most five seconds. If the thread is still running after that, the isAlive check
        // fails instead of the test hanging.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
