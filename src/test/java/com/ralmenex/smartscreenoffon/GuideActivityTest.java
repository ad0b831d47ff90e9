/*
 * Robolectric tests for the six-page guide, a ViewPager whose pages are fragments showing one
 * function each with a title and a checkbox. Dots follow the current page, next moves one page on
 * or finishes on the last page, and skip finishes at once. Showing a page must leave saved
 * settings unchanged; ticking a checkbox saves its setting, and leaving the guide sends an update
 * action to ServiceControler.
 */
package com.ralmenex.smartscreenoffon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmenex.smartscreenoffon.activity.guide.GuideActivity;
import com.ralmenex.smartscreenoffon.services.ServiceControler;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.lock.Prefs;

public class GuideActivityTest extends AppTest {

    private int dot(ImageView dot) {
        // Returns the resource id the dot's drawable was made from, which is how the tests tell a
        // selected dot from an unselected one.
        return shadowOf(dot.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sixPagesWithDotsNextAndSkip() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertEquals(6, guide.pager.getAdapter().getCount());
        // Page 0 is current at start, so only the first dot is selected.
        assertEquals(R.drawable.circle_select, dot(guide.countDot1));
        assertEquals(R.drawable.circle_un_select, dot(guide.countDot2));

        guide.nextButton.performClick();
        assertEquals(1, guide.currentPage);
        assertEquals(R.drawable.circle_un_select, dot(guide.countDot1));
        assertEquals(R.drawable.circle_select, dot(guide.countDot2));

        guide.pager.setCurrentItem(GuideActivity.PAGE_SIXTH);
        assertEquals(R.drawable.circle_select, dot(guide.countDot6));
        // On the sixth page skip is hidden, and next finishes the activity instead of moving on.
        assertEquals(View.INVISIBLE, guide.skipButton.getVisibility());
        assertFalse(guide.isFinishing());
        guide.nextButton.performClick();
        assertTrue(guide.isFinishing());

        GuideActivity skipped = Robolectric.buildActivity(GuideActivity.class).setup().get();
        skipped.skipButton.performClick();
        assertTrue(skipped.isFinishing());
    }

    private View showPage(GuideActivity guide, int page) {
        // No smooth scroll, and idleMain lets the page fragment attach. The tag
        // "android:switcher:<pager id>:<position>" is the one FragmentPagerAdapter gives its
        // fragments.
        guide.pager.setCurrentItem(page, false);
        idleMain();
        return guide.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerGuide + ":" + page).getView();
    }

    @Test
    public void showingEveryPageLeavesTheSavedSettingsAsTheyWere() {
        // Every function is switched on with non-default levels and times, so a page that wrote
        // its checkbox state back while being bound would show up in the checks below.
        Prefs.setOpenFirst(app, true);
        Prefs.setNotificationTurnOff(app, true);
        Prefs.setDoubleHome(app, true);
        Prefs.setVolume(app, true);
        Prefs.saveLacSettings(app, new Prefs.LacSettings(true, 2));
        Prefs.saveDoubleUnlock(app, new Prefs.DoubleUnlockSettings(true, app.getString(R.string.time_30)));
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        for (int page = 0; page < 6; page++) {
            showPage(guide, page);
        }
        assertEquals(2, Prefs.getLacSettings(app).getLevel());
        assertEquals(app.getString(R.string.time_30), Prefs.getDoubleUnlockSettings(app).getTime());
        // No service start means binding the pages did not apply any settings either.
        assertTrue(startedServices().isEmpty());
    }

    @Test
    public void aTickOnDoubleHomeTakesEffect() {
        Prefs.setOpenFirst(app, true);
        grantAdmin();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ((CheckBox) showPage(guide, GuideActivity.PAGE_THIRD).findViewById(R.id.cboGuide)).performClick();
        guide.skipButton.performClick();
        // Skipping applies the ticks by starting ServiceControler with UPDATE_SERVICE_ACTION;
        // running that same intent through the service arms double home, and two home presses then
        // lock.
        Intent apply = shadowApp().getNextStartedService();
        assertEquals(ServiceControler.UPDATE_SERVICE_ACTION, apply.getAction());
        Robolectric.buildService(ServiceControler.class, apply).create().startCommand(0, 1);
        pressHome();
        pressHome();
        assertTrue(locked());
    }

    @Test
    public void eachPageShowsItsFunctionAndItsCheckboxSavesIt() {
        Prefs.setOpenFirst(app, true);
        Prefs.saveLacSettings(app, new Prefs.LacSettings(false, 2));
        Prefs.saveDoubleUnlock(app, new Prefs.DoubleUnlockSettings(false, app.getString(R.string.time_30)));
        // Titles are indexed by page position, 0 to 5.
        int[] titles = {R.string.khoa_may_1_cham_titel, R.string.khoa_may_thong_bao_titel, R.string.nhan_home_titel,
                R.string.mo_am_luong_titel, R.string.lac_mo_may_titel, R.string.cham_2_lan_titel};
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        for (int page = 0; page < 6; page++) {
            View pageView = showPage(guide, page);
            assertEquals(app.getString(titles[page]), ((TextView) pageView.findViewById(R.id.tvGuideTitel)).getText().toString());
            // Page 0's checkbox is left alone; ticking pages 1 to 5 switches on notification,
            // double home, volume, shake and double unlock in that order.
            if (page > 0) {
                ((CheckBox) pageView.findViewById(R.id.cboGuide)).performClick();
            }
        }
        assertTrue(Prefs.isNotificationTurnOff(app));
        assertTrue(Prefs.isDoubleHome(app));
        assertTrue(Prefs.isVolumeOn(app));
        assertTrue(Prefs.getLacSettings(app).isEnabled());
        // Ticking keeps the saved shake level 2 and the time_30 option, so a checkbox changes only
        // the on or off state.
        assertEquals(2, Prefs.getLacSettings(app).getLevel());
        assertTrue(Prefs.getDoubleUnlockSettings(app).getEnabled());
        assertEquals(app.getString(R.string.time_30), Prefs.getDoubleUnlockSettings(app).getTime());
    }
}
