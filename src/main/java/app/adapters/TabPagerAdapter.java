/*
 * Backs a tab pager with two parallel lists, fragments and titles, both filled by addFragment. The
 * page count is the number of fragments, and position n gives the nth fragment and the nth title.
 */
package app.adapters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(@NonNull FragmentManager fm){
        super(fm);
    }

    @Override
    public int getCount(){
        return fragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position){
        return titles.get(position);
    }

    @NonNull
    @Override
    public Fragment getItem(int position){
        return fragments.get(position);
    }

    /**
     * Adds to both lists in one step so their indices stay aligned; the order of calls sets page
     * positions, so the third call fills position 2.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
}
