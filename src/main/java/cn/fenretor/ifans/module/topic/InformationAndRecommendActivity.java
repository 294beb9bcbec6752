/*
 * Builds a two-tab screen in which a ViewPager holds an information fragment at page 0 and a
 * recommendation fragment at page 1. onCreate reads the "type" extra and then runs init, which
 * creates the fragments and finds the views, before set, which wires listeners and the adapter.
 * The page order in set's list is the index contract that onClick and onPageSelected both rely on.
 * Tab clicks and swipes both update the same pair of indicator images, so the visible indicator
 * always follows the current page.
 */
package cn.fenretor.ifans.module.topic;

import android.content.Intent;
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
import cn.fenretor.ifans.util.DD;

import java.util.ArrayList;

/**
 * 资讯和推荐界面
 */
public class InformationAndRecommendActivity extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = "InformationAndRecommendActivity";

    private RelativeLayout rlBack;
    private RelativeLayout rlInformation, rlRecommend;
    private ImageView ivInformationIndicator;
    private ImageView ivRecommendIndicator;

    private ViewPager vpContent;
    private Fragment fragInformationSub;
    private Fragment fragRecommendSub;
    private FragmentManager fragManager;
    /**
     * Public, so code outside this class can read which type the screen was opened with.
     */
    public int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_information_and_recommend);
        Intent intent = getIntent();
        // When the intent has no "type" extra, the first entry of TopicFragment.TYPES is used.
        type = intent.getIntExtra("type", TopicFragment.TYPES[0]);

        // init must run first: set dereferences the views and fragments that init assigns.
        init();
        set();

    }

    private void init() {
        fragManager = getSupportFragmentManager();
        fragInformationSub = new InformationSubFragment();
        fragRecommendSub = new RecommendSubFragment();
        rlBack = (RelativeLayout) findViewById(R.id.rl_top_left);
        rlInformation = (RelativeLayout) findViewById(R.id.rl_information);
        rlRecommend = (RelativeLayout) findViewById(R.id.rl_recommend);
        ivInformationIndicator = (ImageView) findViewById(R.id.iv_information_indicator);
        ivRecommendIndicator = (ImageView) findViewById(R.id.iv_recommend_indicator);
        vpContent = (ViewPager) findViewById(R.id.vp_content);
    }


    private void set() {

        rlBack.setOnClickListener(this);
        rlInformation.setOnClickListener(this);
        rlRecommend.setOnClickListener(this);
        // ViewPager raises limits below 1 to 1, so the neighbouring page is still created and
        // kept.
        vpContent.setOffscreenPageLimit(0);

        vpContent.setOnPageChangeListener(new MyOnPageChangeListener());

        // The order here fixes the page indices: 0 is information and 1 is recommend, matching
        // onClick and onPageSelected.
        ArrayList<Fragment> list = new ArrayList<>();
        list.add(fragInformationSub);
        list.add(fragRecommendSub);
        vpContent.setAdapter(new MyFragmentPagerAdapter(fragManager,list));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_top_left:
                finish();
                break;
            case R.id.rl_information:
                // The indicators are set directly as well, because setCurrentItem on the page
                // already shown does not call onPageSelected.
                vpContent.setCurrentItem(0);
                ivInformationIndicator.setVisibility(View.VISIBLE);
                ivRecommendIndicator.setVisibility(View.INVISIBLE);
                break;
            case R.id.rl_recommend:
                vpContent.setCurrentItem(1);
                ivRecommendIndicator.setVisibility(View.VISIBLE);
                ivInformationIndicator.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Logs each fragment's user-visible hint to trace which page the pager reports as
            // shown.
            DD.d(TAG, "e: " + fragInformationSub.getUserVisibleHint());
            DD.d(TAG, "f: " + fragRecommendSub.getUserVisibleHint());
            // Every position other than 0 is treated as the recommend tab, since the adapter holds
            // exactly two pages.
            if (position == 0){
                ivInformationIndicator.setVisibility(View.VISIBLE);
                ivRecommendIndicator.setVisibility(View.INVISIBLE);
            }else{
                ivRecommendIndicator.setVisibility(View.VISIBLE);
                ivInformationIndicator.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            DD.d(TAG,"a: "  + fragInformationSub.getUserVisibleHint());
            DD.d(TAG,"b: "  + fragRecommendSub.getUserVisibleHint());
        }
    }

    /**
     * Serves the two pre-built fragments by index. FragmentPagerAdapter keeps them attached
     * through the FragmentManager rather than recreating them.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter{

        private ArrayList<Fragment> list;

        public MyFragmentPagerAdapter(FragmentManager fragmentManager, ArrayList<Fragment> list) {
            super(fragmentManager);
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
}
