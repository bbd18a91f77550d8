package com.belderen.wmsenshub_enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belderen.wmsenshub_enterprise.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Host;
import standin.HostRunner;
import standin.Session;
import standin.server.StandInServer;

@RunWith(HostRunner.class)
public class SupportActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server object.
     */
    private final StandInServer server = new StandInServer();

    @Before
    public void startServer() throws Exception {
        server.start(0, StandInServer.DEFAULT_SEED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The text of the page that the pager shows. */
    private static String page(SupportActivity support) {
        ViewPager pager = support.findViewById(R.id.support_pager);
        // For a fragment pager, instantiateItem at the current index hands back the fragment
        // already attached there. The helper then reads the first child of that fragment's root
        // view as a TextView, so it only works while each support page's layout begins with its
        // text.
        Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return ((TextView) ((android.view.ViewGroup) shown.getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void theFaqEntryOfSettingsOpensTheFaqTabAndTheTermsTabShowsTheTerms() {
        MainActivity home = (MainActivity) Session.signIn(server, "ana@example.com", "ana-pass-1");
        ((NavigationView) home.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.settings, 0);
        SettingsActivity settings = Host.next(home, SettingsActivity.class);
        settings.findViewById(R.id.text_faq).performClick();
        SupportActivity support = Host.next(settings, SupportActivity.class);

        assertTrue(Host.visibleTexts(support).containsAll(java.util.List.of("Terms", "FAQ")));
        assertTrue(page(support).startsWith("Why can I not operate a lock?"));
        ((TabLayout) support.findViewById(R.id.support_layout)).getTabAt(0).view.performClick();
        // The page change after the tab click is not immediate, so the test polls until the terms
        // text shows instead of asserting at once.
        Session.await(() -> page(support).startsWith("Terms and conditions"));
        assertEquals(0, ((ViewPager) support.findViewById(R.id.support_pager)).getCurrentItem());
    }
}
