/*
 * Supplies the guide pager's pages by position, making a new fragment each time a position is
 * asked for; getCount limits the pager to positions 0 to 5.
 */
package app.ui.guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The six guide pages, in the order of their pictures hd1 to hd7.
 */
public class GuidePagerAdapter extends FragmentPagerAdapter {

    public GuidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new OneTapLockGuideFragment();
            case 1:
                return new NotificationLockGuideFragment();
            case 2:
                return new HomeGuideFragment();
            case 3:
                return new VolumeGuideFragment();
            case 4:
                return new ShakeGuideFragment();
            // Only position 5 reaches this branch while getCount returns 6, and it gives the
            // two-tap page.
            default:
                return new TwoTapGuideFragment();
        }
    }

    @Override
    public int getCount() {
        return 6;
    }
}
