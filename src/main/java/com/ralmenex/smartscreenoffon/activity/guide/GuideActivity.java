/*
 * Shows a six-page walkthrough in a ViewPager, with six dot images marking the current page, a
 * skip text and a next arrow. onCreate inflates the layout, and initViews looks up the views and
 * then calls setupPager. setupPager attaches GuidePagerAdapter, links a hidden TabLayout to the
 * pager and listens for page changes. That listener keeps currentPage in step and redraws the
 * dots. The next button uses currentPage to move one page at a time, and on the last page it
 * leaves through onBackPressed, the same exit skip uses.
 */
package com.ralmenex.smartscreenoffon.activity.guide;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.guide.GuidePagerAdapter;

import com.ralmenex.smartscreenoffon.R;
import com.ralmenex.smartscreenoffon.ads.MyBaseActivityWithAds;

public class GuideActivity extends MyBaseActivityWithAds {


    /**
     * These are consecutive indices 0 to 5 that match pager positions and the switch cases below;
     * PAGE_SIXTH (5) is the last page and the bound the next button checks.
     */
    public final static int PAGE_FIRST = 0;
    public final static int PAGE_SECOND = PAGE_FIRST + 1;
    public final static int PAGE_THIRD = PAGE_FIRST + 2;
    public final static int PAGE_FOURTH = PAGE_FIRST + 3;
    public final static int PAGE_FIFTH = PAGE_FIRST + 4;
    public final static int PAGE_SIXTH = PAGE_FIRST + 5;

    public TextView skipButton;
    public ImageView nextButton;

    public ImageView countDot1, countDot2, countDot3, countDot4, countDot5, countDot6;
    public ViewPager pager;
    public TabLayout tabLayout;


    /**
     * Set only in onPageSelected. It starts at PAGE_FIRST because the pager opens at position 0.
     */
    public int currentPage = PAGE_FIRST;


    private void setupPager() {


        GuidePagerAdapter adapter = new GuidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // The tab layout follows the pager but is set to GONE in initViews, so the dot images act
        // as the visible page indicator.
        tabLayout.setupWithViewPager(pager);

        // This extra listener moves the pager when a tab is selected, keeping tab and page in step
        // in that direction as well.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));

        // The first dot is marked by hand because onPageSelected is not called for the page shown
        // at start.
        countDot1.setImageResource(R.drawable.circle_select);
        countDot2.setImageResource(R.drawable.circle_un_select);
        countDot3.setImageResource(R.drawable.circle_un_select);
        countDot4.setImageResource(R.drawable.circle_un_select);
        countDot5.setImageResource(R.drawable.circle_un_select);
        countDot6.setImageResource(R.drawable.circle_un_select);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPage = position;

                // Each case marks exactly one dot and unmarks the other five. A position outside 0
                // to 5 matches no case, so the dots stay unchanged while currentPage still
                // updates.
                switch (position) {
                    case PAGE_FIRST:

                        countDot1.setImageResource(R.drawable.circle_select);
                        countDot2.setImageResource(R.drawable.circle_un_select);
                        countDot3.setImageResource(R.drawable.circle_un_select);
                        countDot4.setImageResource(R.drawable.circle_un_select);
                        countDot5.setImageResource(R.drawable.circle_un_select);
                        countDot6.setImageResource(R.drawable.circle_un_select);
                        skipButton.setVisibility(View.VISIBLE);

                        break;

                    case PAGE_SECOND:

                        countDot1.setImageResource(R.drawable.circle_un_select);
                        countDot2.setImageResource(R.drawable.circle_select);
                        countDot3.setImageResource(R.drawable.circle_un_select);
                        countDot4.setImageResource(R.drawable.circle_un_select);
                        countDot5.setImageResource(R.drawable.circle_un_select);
                        countDot6.setImageResource(R.drawable.circle_un_select);
                        skipButton.setVisibility(View.VISIBLE);

                        break;

                    case PAGE_THIRD:

                        countDot1.setImageResource(R.drawable.circle_un_select);
                        countDot2.setImageResource(R.drawable.circle_un_select);
                        countDot3.setImageResource(R.drawable.circle_select);
                        countDot4.setImageResource(R.drawable.circle_un_select);
                        countDot5.setImageResource(R.drawable.circle_un_select);
                        countDot6.setImageResource(R.drawable.circle_un_select);
                        skipButton.setVisibility(View.VISIBLE);
                        break;
                    case PAGE_FOURTH:

                        countDot1.setImageResource(R.drawable.circle_un_select);
                        countDot2.setImageResource(R.drawable.circle_un_select);
                        countDot3.setImageResource(R.drawable.circle_un_select);
                        countDot4.setImageResource(R.drawable.circle_select);
                        countDot5.setImageResource(R.drawable.circle_un_select);
                        countDot6.setImageResource(R.drawable.circle_un_select);
                        skipButton.setVisibility(View.VISIBLE);
                        break;

                    case PAGE_FIFTH:

                        countDot1.setImageResource(R.drawable.circle_un_select);
                        countDot2.setImageResource(R.drawable.circle_un_select);
                        countDot3.setImageResource(R.drawable.circle_un_select);
                        countDot4.setImageResource(R.drawable.circle_un_select);
                        countDot5.setImageResource(R.drawable.circle_select);
                        countDot6.setImageResource(R.drawable.circle_un_select);
                        skipButton.setVisibility(View.VISIBLE);
                        break;
                    case PAGE_SIXTH:

                        countDot1.setImageResource(R.drawable.circle_un_select);
                        countDot2.setImageResource(R.drawable.circle_un_select);
                        countDot3.setImageResource(R.drawable.circle_un_select);
                        countDot4.setImageResource(R.drawable.circle_un_select);
                        countDot5.setImageResource(R.drawable.circle_un_select);
                        countDot6.setImageResource(R.drawable.circle_select);

                        // On the last page the next arrow already exits, so skip is hidden.
                        // INVISIBLE rather than GONE keeps its space, so the layout does not
                        // shift.
                        skipButton.setVisibility(View.INVISIBLE);

                        break;


                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


    }

    private void initViews() {
        skipButton = findViewById(R.id.btnSkipGuide);
        nextButton = findViewById(R.id.btnNextGuide);


        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip leaves through onBackPressed, the same path as the system back key.
                onBackPressed();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: on page 2, setCurrentItem(3) fires onPageSelected(3), which sets
                // currentPage to 3. On page 5, the else branch exits instead.
                if (currentPage < PAGE_SIXTH) {
                    pager.setCurrentItem(currentPage + 1);
                } else {

                    onBackPressed();
                }
            }
        });


        countDot1 = findViewById(R.id.imgCount1);
        countDot2 = findViewById(R.id.imgCount2);
        countDot3 = findViewById(R.id.imgCount3);
        countDot4 = findViewById(R.id.imgCount4);
        countDot5 = findViewById(R.id.imgCount5);
        countDot6 = findViewById(R.id.imgCount6);

        pager = findViewById(R.id.pagerGuide);


        tabLayout = findViewById(R.id.tabLoutGuide);

        // Hidden before setupPager so the tab strip never shows, even though it stays linked to
        // the pager.
        tabLayout.setVisibility(View.GONE);
        // Called last, because setupPager uses pager, tabLayout and all six dot fields, which must
        // already be assigned.
        setupPager();


    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before initViews so its findViewById calls find the guide views.
        setContentView(R.layout.activity_guide);
        initViews();


    }
}
