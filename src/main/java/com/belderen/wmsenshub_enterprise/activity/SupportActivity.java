/*
 * Support screen that shows a terms fragment and an FAQ fragment in a ViewPager linked to a
 * TabLayout with custom tab views. onCreate must attach the adapter before setupWithViewPager
 * creates the tabs. setupTabIcons runs last because it reads tabs 0 and 1, which exist only after
 * that link.
 */
package com.belderen.wmsenshub_enterprise.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.adapters.TabPagerAdapter;
import app.fragment.FaqFragment;
import app.fragment.TermsFragment;

import com.google.android.material.tabs.TabLayout;
import com.belderen.wmsenshub_enterprise.R;

public class SupportActivity extends SessionActivity {
    private TabLayout tabLayout;
    /**
     * 0 opens Terms and 1 opens FAQ, matching the order of the addFragment calls.
     */
    private int selectedTab;

    /**
     * Each tab gets an inflated TextView with its icon in the top drawable slot, so the icon sits
     * above the label.
     */
    private void setupTabIcons() {
        TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.tablayout, null);
        tabOne.setText(R.string.tnc_t);
        tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_question_answer_black_24dp, 0, 0);
        // getTabAt(0) and getTabAt(1) rely on the two tabs created by setupWithViewPager in
        // onCreate.
        this.tabLayout.getTabAt(0).setCustomView(tabOne);
        TextView tabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.tablayout, null);
        tabTwo.setText(R.string.faq_t);
        tabTwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_help_outline_black_24dp, 0, 0);
        this.tabLayout.getTabAt(1).setCustomView(tabTwo);
    }

    private void setupViewPager(ViewPager viewPager) {
        // Only a "tagname" extra equal to "faq" in any case, such as "FAQ", opens tab 1; missing
        // extras or any other value open Terms.
        if (getIntent().getExtras() == null || !getIntent().getExtras().getString("tagname", "").equalsIgnoreCase("faq")) {
            this.selectedTab = 0;
        } else {
            this.selectedTab = 1;
        }
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new TermsFragment(), "Terms");
        adapter.addFragment(new FaqFragment(), "FAQ");
        viewPager.setAdapter(adapter);
        // Passing false jumps to the page without a scroll animation.
        viewPager.setCurrentItem(this.selectedTab, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Supports");
        }
        ViewPager viewPager = findViewById(R.id.support_pager);
        setupViewPager(viewPager);
        this.tabLayout = findViewById(R.id.support_layout);
        this.tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();
    }
}
