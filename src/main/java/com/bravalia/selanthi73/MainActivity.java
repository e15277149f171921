/*
 * Builds a ViewPager with one page per entry of the category name array. Each page is a fresh
 * MainPageFragment given its index through the "position" argument, and the array entry becomes
 * the page title. The options menu holds a single entry that opens PreviousOrder.
 */
package com.bravalia.selanthi73;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Pages through the categories, one MainPageFragment per category.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The item id that onOptionsItemSelected checks for.
     */
    public static final int MENU_PREVIOUS_ORDERS = Menu.FIRST;

    String[] categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Read before the adapter is set, because getCount and getPageTitle index into it.
        categories = getResources().getStringArray(MarketStringImageList.categoryStrResID);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new CategoryPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_PREVIOUS_ORDERS, Menu.NONE, "Previous orders");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_PREVIOUS_ORDERS) {
            startActivity(new Intent(MainActivity.this, PreviousOrder.class));
            return true;
        }
        // Any other item is left to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private class CategoryPagerAdapter extends FragmentStatePagerAdapter {

        CategoryPagerAdapter(FragmentManager fm) {
            // Only the visible page's fragment is resumed; off-screen pages keep their saved state
            // rather than live fragments.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new MainPageFragment();
            Bundle args = new Bundle();
            // The position doubles as the category index.
            args.putInt("position", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return categories.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categories[position];
        }
    }
}
