/*
 * Pages through a fixed list of fragments supplied by the caller; the page position is the list
 * index and the page count is the list size.
 */
package cn.jalvonex.YaYaLive.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 会议列表 ViewPager 的 adapter：正在进行 / 即将开始 / 已结束三个 fragment
 */
public class VPadapter extends FragmentPagerAdapter {

    /**
     * Stores the caller's list reference without copying it, so later changes to that list change
     * what getItem and getCount return.
     */
    private ArrayList<Fragment> fms;

    public VPadapter(FragmentManager fm, ArrayList<Fragment> fms) {
        super(fm);
        this.fms = fms;
    }

    @Override
    public Fragment getItem(int position) {
        return fms.get(position);
    }

    @Override
    public int getCount() {
        return fms.size();
    }
}
