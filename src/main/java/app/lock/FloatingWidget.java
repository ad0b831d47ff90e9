/*
 * Shows a draggable overlay button that locks the screen when tapped and fades after an idle
 * period. showWidget reads the timeout and fade level from Prefs and adds the shared static view
 * to the window manager once. It also starts a background polling thread, which hideWidget ends,
 * and attaches a touch listener. Touch and timer share state through shownTime: a nonzero value is
 * the moment the idle countdown began, and zero pauses it. The fade thread lowers the icon's
 * background alpha on the main thread, and a touch restores it to full.
 */
package app.lock;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.common.config.service.LockServiceState;

import com.ralmenex.smartscreenoffon.R;
import com.ralmenex.smartscreenoffon.activity.HomeActivity;
import com.ralmenex.smartscreenoffon.receivers.LockNowReceiver;
import com.ralmenex.smartscreenoffon.services.ServiceControler;

public class FloatingWidget {

    // Luu thoi gian cham lan gan nhat cua widget
    public static long lastTouchTime = -1;
    // Thoi gian de click la 0.2s
    public static final int CLICK_THRESHOLD_MS = 200;
    /**
     * One view shared by all FloatingWidget instances, created on the first show and kept after
     * hiding so it can be added again.
     */
    public static WidgetView widget;
    /**
     * Start of the idle countdown in milliseconds; 0 means no countdown is running, so the fade
     * thread does nothing.
     */
    public volatile long shownTime = 0;
    public long dragStartTime = 0;

    // Luu context
    public Context context;
    public FloatingWidget(Context context) {
        this.context = context;
    }

    public static int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public static int getAlphaLevel() {
        return alphaLevel;
    }

    /** The one running fade thread; a thread ends once hideWidget clears it or a show replaces it. */
    public static volatile Thread fadeThread;

    private void startFadeThread () {
        // Start a new thread to fade the widget
        fadeThread = new Thread() {
            @Override
            public void run() {
                super.run();
                // Polls every 100 ms while it is the current fade thread. It fades only when a
                // countdown is running, a timeout is set and more than timeoutSeconds*1000 ms have
                // passed. Example: with timeout 5 and shownTime t, the fade happens on the first
                // poll after t+5000. The fade resets shownTime to 0, so it happens once per
                // countdown.
                while (fadeThread == this) {
                    long shown = shownTime;
                    if (shown != 0 && getTimeoutSeconds() != 0 && System.currentTimeMillis() - shown > getTimeoutSeconds()*1000) {

                        // View changes must run on the main thread, so the alpha change is posted
                        // to the main Looper rather than made on this thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Touches run on this thread too; one since the check wins.
                                if (shownTime != shown) return;
                                // Level times 25 gives the alpha out of 255: the default level 6
                                // gives 150, and level 10 gives 250.
                                widget.icon.getBackground().setAlpha(getAlphaLevel()*25);
                                shownTime = 0;
                            }
                        });
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        fadeThread.start();
    }

    /**
     * Static, written by loadSettings and read by the fade thread; a timeout of 0 turns fading
     * off.
     */
    public static  int timeoutSeconds, alphaLevel;

    private void loadSettings() {
        // Doc setting
        Prefs.FloatingSettings floatingSettings = Prefs.getFloatingSettings(context);
        // Only the first space-separated token is parsed, so a stored "5 ..." gives 5. The empty
        // default splits into one empty token, whose parse fails and leaves the timeout at 0.
        String[] timeParts = floatingSettings.getTime().split(" ");

        try {
            timeoutSeconds = Integer.parseInt(timeParts[0].trim());
        } catch (Exception ex) {
            // Co the nguoi dung chon "Khong tu dong an"
            // Khi do set timeoutSeconds = 0
            timeoutSeconds = 0;
        }

        alphaLevel = floatingSettings.getLevel();
    }

    /**
     * Removes the view only while it is attached; the shared view object is kept for the next
     * showWidget.
     */
    public void hideWidget () {
        if (widget != null) {
            if (widget.getContext() != null && widget.isShown()) {
                // Remove Widget
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // Xoa widget
                windowManager.removeViewImmediate(widget);
                fadeThread = null;
            }
        }
    }

    /**
     * Settings are reloaded on every call, but the view is added and the thread and listener are
     * set up only when the shared view is not already shown.
     */
    public void showWidget () {

        // Load cai dat
        loadSettings();

        // Khoi tao widget
        if (widget == null) {
            widget = new WidgetView(context);
        }

        WindowManager.LayoutParams layoutParams;
        // From O on, overlays must use TYPE_APPLICATION_OVERLAY, while older versions use
        // TYPE_PHONE; FLAG_NOT_FOCUSABLE lets key input go to the window beneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }

        layoutParams.setTitle("");

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // isShown is false while the view is detached; adding a view that is already attached
        // would throw, so this check guards addView.
        if (!widget.isShown()) {
            // Starts fully opaque; fading happens only after the idle timeout.
            widget.icon.getBackground().setAlpha(255);
            windowManager.addView(widget, layoutParams);
            startFadeThread();
            shownTime = System.currentTimeMillis();
            widget.setOnTouchListener(new View.OnTouchListener() {
                private int startParamX;
                private int startParamY;
                private float downRawX;
                private float downRawY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // On press: remember where the window and the finger started for dragging,
                        // record the press time, restore full opacity and pause the countdown.
                        case MotionEvent.ACTION_DOWN:
                            startParamX = layoutParams.x;
                            startParamY = layoutParams.y;
                            downRawX = event.getRawX();
                            downRawY = event.getRawY();
                            lastTouchTime = System.currentTimeMillis();
                            widget.icon.getBackground().setAlpha(255);
                            shownTime = 0;
                            break;
                        case MotionEvent.ACTION_UP:
                            // A release less than 200 ms after the press counts as a tap; longer
                            // presses, drags included, only restart the countdown.
                            if (System.currentTimeMillis() - lastTouchTime < CLICK_THRESHOLD_MS) {
                                ComponentName cn = new ComponentName(context, LockNowReceiver.class);
                                DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                                boolean isAdmin = AdminHelper.isAdminActive(mDPM, cn);
                                // Without an active admin for LockNowReceiver the tap does
                                // nothing. The state is updated before lockNow so it is already
                                // stored when the screen turns off.
                                if (isAdmin) {
                                    ServiceControler.lockNowTriggered = true;
                                    LockServiceState.setEnabled(context, false);
                                    Prefs.setPauseDoubleScreen(context, false);
                                    HomeActivity.applySettings(context);
                                    mDPM.lockNow(); // Khoa man hinh
                                }
                            }
                            // Re-read the settings so changes made while the widget is shown take
                            // effect, then start a new countdown from now.
                            loadSettings();
                            shownTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The window moves by the finger's raw offset from the press: start x
                            // 100, press at raw 300 and finger now at 340 give x 140.
                            layoutParams.x = startParamX + (int) (event.getRawX() - downRawX);
                            layoutParams.y = startParamY + (int) (event.getRawY() - downRawY);
                            windowManager.updateViewLayout(widget, layoutParams);
                            break;
                    }
                    // Returning false leaves the event unconsumed.
                    return false;
                }
            });
        }
    }

    /**
     * The overlay view. Inflating with this as root attaches the layout and returns this, so
     * container is the view itself.
     */
    public static class WidgetView extends LinearLayout {

        public View container;
        public ImageView icon;

        public WidgetView(Context context) {
            super(context);

            container = LayoutInflater.from(context).inflate(R.layout.view_widget, this);
            // The icon must have a background drawable, since both the fade and touches set its
            // alpha.
            icon = container.findViewById(R.id.viewWidget);
        }
    }
}
