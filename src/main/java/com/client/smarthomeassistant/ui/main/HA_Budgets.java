package com.client.smarthomeassistant.ui.main;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.client.smarthomeassistant.services.EventResponse;

import java.util.ArrayList;

/**
 * Tabs of lovelace views. Each fragment gets its own item id, so a tab created after a removal never
 * reattaches an old fragment by tag; a page no longer in the list is removed from the FragmentManager.
 */
public class HA_Budgets extends FragmentPagerAdapter {

    private static long Next_Item_Id = 0;
    private final FragmentManager Manager;
    private final ArrayList<HA_Lovelace_Fragment> Fragments = new ArrayList<>();
    private final ArrayList<String> Titles = new ArrayList<>();
    private final ArrayList<Long> Item_Ids = new ArrayList<>();

    public HA_Budgets(FragmentManager fm) {
        // Only the shown tab is resumed, so only its cameras stream.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        Manager = fm;
    }

    public void addFragment(HA_Lovelace_Fragment fragment, String title, int position) {
        Fragments.add(position, fragment);
        Titles.add(position, title);
        Item_Ids.add(position, Next_Item_Id++);
    }

    public void removeFragment(int i) {
        Fragments.remove(i);
        Titles.remove(i);
        Item_Ids.remove(i);
    }

    public void updateFragmentItems(int i, EventResponse.Event event) {
        Fragments.get(i).UpdateFragmentItems(event);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return Fragments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return Item_Ids.get(position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        int i = Fragments.indexOf(object);
        return i < 0 ? POSITION_NONE : i;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        if (!Fragments.contains(object))
            Manager.beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
    }

    @Override
    public int getCount() {
        return Fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Titles.get(position);
    }
}
