package app.smart.common.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports two Home presses close together. The system tells of a Home press with the
 * close-system-dialogs broadcast whose reason is "homekey".
 */
public class DoubleHomeDetector {

    public interface Listener {
        void onDetected();
    }

    public static final String EXTRA_REASON = "reason";
    public static final String REASON_HOME_KEY = "homekey";
    /** The second press must follow the first within this many milliseconds. */
    public static final long DOUBLE_PRESS_MS = 1000;

    public final Context context;
    public Listener listener;
    public long lastPressTime = 0;
    public boolean registered = false;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!REASON_HOME_KEY.equals(intent.getStringExtra(EXTRA_REASON))) {
                return;
            }
            long now = System.currentTimeMillis();
            if (now - lastPressTime <= DOUBLE_PRESS_MS) {
                // A third press starts a new pair rather than completing another one.
                lastPressTime = 0;
                if (listener != null) {
                    listener.onDetected();
                }
            } else {
                lastPressTime = now;
            }
        }
    };

    public DoubleHomeDetector(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        if (!registered) {
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            registered = true;
        }
    }

    public void stop() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
