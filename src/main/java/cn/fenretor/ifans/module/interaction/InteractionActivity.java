/*
 * Hosts two pages, ActivityFragment and CircleFragment, in a ViewPager, with two tab areas that
 * switch pages and two indicator images that mark the current one. The interest type arrives as
 * the "type" intent extra, defaulting to the first entry of TopicFragment.TYPES. It is kept in the
 * public field type, which CircleFragment reads by casting its host. Tab clicks set the page and
 * the indicators directly, and swiping updates the indicators through the page-change listener.
 */
package cn.fenretor.ifans.module.interaction;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.fenretor.ifans.R;
import cn.fenretor.ifans.module.topic.TopicFragment;

import java.util.ArrayList;

/**
 * 功能描述：兴趣互动
 *
 * @ClassName: InteractionActivity
 */
public class InteractionActivity extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = "InteractionActivity";

    private RelativeLayout rlBack;
    private RelativeLayout rlActivity;
    private RelativeLayout rlCircle;
    private ImageView ivActivityIndicator;
    private ImageView ivCircleIndicator;
    private ViewPager vpContent;

    private FragmentManager fragManager;
    private ActivityFragment fragActivity;
    private CircleFragment fragCircle;

    /**
     * Read by the child fragments on every request.
     */
    public int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_interaction);

        // Set before init and set, so the value is in place before the pager creates its
        // fragments.
        type = getIntent().getIntExtra("type", TopicFragment.TYPES[0]);

        init();
        set();
    }

    private void init() {

        fragManager = getSupportFragmentManager();
        fragActivity = new ActivityFragment();
        fragCircle = new CircleFragment();

        rlBack = (RelativeLayout) findViewById(R.id.rl_back);

        rlActivity = (RelativeLayout) findViewById(R.id.rl_activity);
        rlCircle = (RelativeLayout) findViewById(R.id.rl_circle);

        ivActivityIndicator = (ImageView) findViewById(R.id.iv_activity_indicator);
        ivCircleIndicator = (ImageView) findViewById(R.id.iv_circle_indicator);

        vpContent = (ViewPager) findViewById(R.id.vp_content);
    }

    private void set() {


        rlBack.setOnClickListener(this);
        rlActivity.setOnClickListener(this);
        rlCircle.setOnClickListener(this);

        // ViewPager raises values below 1 to 1, so the neighbouring page is still created and
        // kept.
        vpContent.setOffscreenPageLimit(0);
        vpContent.setOnPageChangeListener(new MyOnPageChangeListener());

        ArrayList<Fragment> list = new ArrayList<Fragment>();
        list.add(fragActivity);
        list.add(fragCircle);

        // Page 0 is ActivityFragment and page 1 is CircleFragment; onClick and onPageSelected
        // depend on this order.
        vpContent.setAdapter(new MyFragmentPagerAdapter(fragManager, list));

    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.rl_back:

                finish();
                break;

            case R.id.rl_activity:

                // setCurrentItem also fires onPageSelected when the page actually changes, which
                // sets the same indicator states.
                vpContent.setCurrentItem(0);
                ivActivityIndicator.setVisibility(View.VISIBLE);
                ivCircleIndicator.setVisibility(View.INVISIBLE);

                break;

            case R.id.rl_circle:

                vpContent.setCurrentItem(1);
                ivCircleIndicator.setVisibility(View.VISIBLE);
                ivActivityIndicator.setVisibility(View.INVISIBLE);

                break;

            default:
                break;

        }

    }

    /**
     * Serves fragments from the prebuilt list; FragmentPagerAdapter first looks for an existing
     * fragment by tag and calls getItem only when none is found.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> list;

        public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {

            super(fm);
            this.list = list;

        }

        @Override
        public Fragment getItem(int position) {

            return list.get(position);
        }

        @Override
        public int getCount() {

            return list.size();
        }
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {

            // Any position other than 0 counts as the circle page, which holds because there are
            // exactly two pages.
            if (position == 0) {

                ivActivityIndicator.setVisibility(View.VISIBLE);
                ivCircleIndicator.setVisibility(View.INVISIBLE);
            } else {

                ivCircleIndicator.setVisibility(View.VISIBLE);
                ivActivityIndicator.setVisibility(View.INVISIBLE);
            }

        }
    }
}
