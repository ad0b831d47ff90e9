/*
 * Base class for the Robolectric tests. Before each test it resets the app's static fields, gives
 * AdManager a fresh main-looper handler, and registers the bundled sound with the media player
 * shadow. Its helpers let tests grant device admin, check the lock, press Home, run the main
 * looper, and read which services were started or stopped.
 */
package com.ralmenex.smartscreenoffon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ralmenex.smartscreenoffon.receivers.LockNowReceiver;
import com.ralmenex.smartscreenoffon.services.DoubleTapService;
import com.ralmenex.smartscreenoffon.services.ServiceControler;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import app.ads.AdManager;
import app.brightness.AppState;
import app.calls.CallStateReceiver;
import app.core.MotionDetector;
import app.lock.FloatingWidget;
import app.lock.PowerHelper;
import app.smart.common.home.DoubleHomeDetector;

/**
 * Base of the tests: the app's static state back to a fresh process, and what the tests look at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        // Static fields keep their values between tests in the same JVM, so each one is reset here
        // before every test.
        ServiceControler.lockNowTriggered = false;
        ServiceControler.lastWakeTime = 0;
        AppState.inCall = AppState.delayStopped = AppState.active = AppState.serviceRunning = false;
        CallStateReceiver.lastState = TelephonyManager.CALL_STATE_IDLE;
        CallStateReceiver.isIncoming = false;
        MotionDetector.threshold = 500;
        FloatingWidget.widget = null;
        FloatingWidget.timeoutSeconds = 0;
        PowerHelper.powerManager = null;
        DoubleTapService.initialized = DoubleTapService.proximityLockEnabled = false;
        // release runs before the handler is replaced, so it acts on whatever the previous test
        // left behind.
        AdManager.release();
        AdManager.handler = new Handler(Looper.getMainLooper());
        AdManager.interstitialAd = null;
        AdManager.facebookInterstitial = null;
        AdManager.checker = null;
        AdManager.useAdMob = true;
        // Gives res/raw/sound a 1000 ms length and no preparation delay, so the media player
        // shadow can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.sound),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    protected ShadowApplication shadowApp() {
        return shadowOf(app);
    }

    protected DevicePolicyManager policyManager() {
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    protected void grantAdmin() {
        // Marks LockNowReceiver as an active admin in the DevicePolicyManager shadow, so admin
        // checks pass.
        shadowOf(policyManager()).setActiveAdmin(new ComponentName(app, LockNowReceiver.class));
    }

    /** Whether DevicePolicyManager.lockNow was reached. */
    protected boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked();
    }

    protected void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void pressHome() {
        // Sends the broadcast a Home press produces, with reason homekey, then idles the looper so
        // registered receivers run.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra(DoubleHomeDetector.EXTRA_REASON, DoubleHomeDetector.REASON_HOME_KEY));
        idleMain();
    }

    /** The started services' class names, oldest first, taken off the list. */
    protected List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Each getNextStartedService call removes one intent, so a later call returns only
        // services started since. A name with an action carries it after '#', for example
        // ServiceControler's class name, then '#', then UPDATE_SERVICE_ACTION.
        for (Intent intent; (intent = shadowApp().getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName() + (intent.getAction() != null ? "#" + intent.getAction() : ""));
        }
        return names;
    }

    protected List<String> stoppedServices() {
        List<String> names = new ArrayList<>();
        // Drains the stopped list the same way, keeping class names only.
        for (Intent intent; (intent = shadowApp().getNextStoppedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    protected boolean toasted(int stringId) {
        // Matches the string resource's text against any toast shown during the test, not only the
        // latest one.
        return ShadowToast.showedToast(app.getString(stringId));
    }
}
