/*
 * Robolectric tests for the floating lock widget, a single overlay view held in the static
 * FloatingWidget.widget that FloatingLockService shows when the floating setting is on and the
 * overlay right is granted. A tap on the widget locks the device, a long press drags it, and after
 * the chosen time it fades to its saved level. An intent with REMOVE_VIEW_ACTION removes it. The
 * tests drive it through saved Prefs, the service controller, the main screen's switch and touches
 * sent straight to the static widget.
 */
package com.ralmenex.smartscreenoffon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.ralmenex.smartscreenoffon.activity.MainActivity;
import com.ralmenex.smartscreenoffon.services.FloatingLockService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import app.lock.FloatingWidget;
import app.lock.Prefs;

public class FloatingLockTest extends AppTest {

    /**
     * Grants the overlay right first because the service shows nothing without it, then saves the
     * given time label and level and starts the service once.
     */
    private ServiceController<FloatingLockService> show(String time, int level) {
        ShadowSettings.setCanDrawOverlays(true);
        Prefs.saveFloatingSettings(app, new Prefs.FloatingSettings(true, time, level));
        return Robolectric.buildService(FloatingLockService.class).create().startCommand(0, 1);
    }

    private List<View> overlays() {
        // The shadow window manager keeps the views added to it; whether FloatingWidget.widget is
        // in that list tells whether the overlay is shown.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both now with meta state 0, so each call is a separate
        // single event at the given point.
        long now = SystemClock.uptimeMillis();
        FloatingWidget.widget.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void mainSwitchShowsTheWidgetWhoseTapLocks() {
        Prefs.setOpenFirst(app, true);
        ShadowSettings.setCanDrawOverlays(true);
        // The setting starts off with level 3 and the five-time option, so the switch click has to
        // turn it on while keeping both values.
        Prefs.saveFloatingSettings(app, new Prefs.FloatingSettings(false, app.getString(R.string.time_5), 3));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.floatingSwitch.performClick();
        assertTrue(Prefs.getFloatingSettings(app).isEnabled());
        assertEquals(app.getString(R.string.time_5), Prefs.getFloatingSettings(app).getTime());
        assertEquals(3, Prefs.getFloatingSettings(app).getLevel());
        assertTrue(startedServices().contains(FloatingLockService.class.getName()));

        ServiceController<FloatingLockService> service = Robolectric.buildService(FloatingLockService.class).create().startCommand(0, 1);
        assertTrue(overlays().contains(FloatingWidget.widget));
        grantAdmin();
        // The pause flag is set before the tap so the test can show that a tap lock clears it, as
        // the lock-now path does.
        Prefs.setPauseDoubleScreen(app, true);
        // A down and an up at the same point with no wait count as a click and lock the device.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertTrue(locked());
        assertFalse(Prefs.isPauseDoubleScreen(app));

        // REMOVE_VIEW_ACTION takes the widget out of the window manager; the next switch click
        // turns the feature off and still keeps level 3.
        service.withIntent(new Intent().setAction(FloatingLockService.REMOVE_VIEW_ACTION)).startCommand(0, 2);
        assertFalse(overlays().contains(FloatingWidget.widget));
        activity.floatingSwitch.performClick();
        assertEquals(3, Prefs.getFloatingSettings(app).getLevel());
    }

    @Test
    public void aLongPressDragsTheWidgetWithoutLocking() throws InterruptedException {
        grantAdmin();
        show(app.getString(R.string.time_alway), 6);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) FloatingWidget.widget.getLayoutParams();
        int x = params.x;
        int y = params.y;
        // The finger moves by 40 and 60 between down and move, and the widget's layout position
        // has to follow by the same amounts.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 140, 160);
        // Waiting the full click threshold makes the press too long to be a click, so the up that
        // follows ends a drag and does not lock.
        Thread.sleep(FloatingWidget.CLICK_THRESHOLD_MS);
        touch(MotionEvent.ACTION_UP, 140, 160);
        assertEquals(x + 40, params.x);
        assertEquals(y + 60, params.y);
        assertFalse(locked());
    }

    @Test
    public void afterTheChosenTimeTheWidgetFadesToItsLevel() throws InterruptedException {
        show(app.getString(R.string.time_alway), 6);
        // The "always" option maps to a timeout of 0 seconds and "1 second" maps to 1.
        assertEquals(0, FloatingWidget.getTimeoutSeconds());
        show("1 second", 4);
        assertEquals(1, FloatingWidget.getTimeoutSeconds());
        // Polls up to 60 times at 50 ms, idling the main looper each time so the alpha change
        // posted there is applied, until the background alpha leaves full 255.
        for (int i = 0; i < 60 && FloatingWidget.widget.icon.getBackground().getAlpha() == 255; i++) {
            Thread.sleep(50);
            idleMain();
        }
        // Level 4 gives alpha 4 × 25 = 100, so each level step is 25 out of 255.
        assertEquals(4 * 25, FloatingWidget.widget.icon.getBackground().getAlpha());
    }

    @Test
    public void turningTheWidgetOffAndOnKeepsOneFadeThread() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            // Three show and remove cycles, then one more show, would pile up fade threads if
            // removing did not end them.
            show(app.getString(R.string.time_alway), 6).withIntent(new Intent().setAction(FloatingLockService.REMOVE_VIEW_ACTION)).startCommand(0, 2);
        }
        show(app.getString(R.string.time_alway), 6);
        Thread.sleep(300);
        // Counts live threads whose class is nested in FloatingWidget; exactly one must remain
        // after 300 ms.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.isAlive() && thread.getClass().getEnclosingClass() == FloatingWidget.class).count());
    }

    @Test
    public void grantingTheOverlayRightAfterTurningTheSwitchOnSavesAndShowsTheWidget() {
        Prefs.setOpenFirst(app, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the overlay right the switch click asks for it and does not enable the feature
        // yet.
        activity.floatingSwitch.performClick();
        // This bare call is made only for its effect on the recorded starts, so the later check
        // sees a start caused by the overlay result.
        startedServices();
        ShadowSettings.setCanDrawOverlays(true);
        // Request code 7 is the overlay request, as the rights test in MainActivityTest shows; an
        // OK result with the right now granted saves the setting and starts the service.
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        assertTrue(Prefs.getFloatingSettings(app).isEnabled());
        assertTrue(startedServices().contains(FloatingLockService.class.getName()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutTheOverlayRightNothingIsShown() {
        Prefs.setOpenFirst(app, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.floatingSwitch.performClick();
        assertFalse(Prefs.getFloatingSettings(app).isEnabled());
        // The click leaves the setting off and asks for the overlay right through a request for
        // result.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        Prefs.saveFloatingSettings(app, new Prefs.FloatingSettings(true, "", 6));
        // Even with the setting saved as on, the service adds no overlay while the right is
        // missing.
        Robolectric.buildService(FloatingLockService.class).create().startCommand(0, 1);
        assertFalse(overlays().contains(FloatingWidget.widget));
    }
}
