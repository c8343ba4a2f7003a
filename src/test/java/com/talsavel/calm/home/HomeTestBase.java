/*
 * Shared setup and helpers for the home-screen tests. Each test starts from a fresh app state on
 * Wi-Fi, launches MainActivity through AppHost when it needs it, and reads results off fragments,
 * pagers, recycler views and dialogs. setUp saves the default locale and tearDown restores it and
 * resets the state again, so a test may switch locale or network freely. The helpers chain:
 * openSection returns a pager page, list finds its RecyclerView, and row and texts read its
 * laid-out rows. friendsOpenShareLink builds the share link's encrypted parameter and requests it
 * from the server behind the rule.
 */
package com.talsavel.calm.home;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsavel.calm.R;
import com.talsavel.calm.ServerRule;
import com.talsavel.calm.network.ApiConfig;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.util.AesEncryptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import relaxstub.AppHost;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the home tests share: the server stand-in, a clean main screen on Wi-Fi, sections, lists and the share link. */
abstract class HomeTestBase {

    /**
     * Runs around every test; tests set its answers through server.server before launching.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Null until launch is called; tests that build the activity themselves assign it directly.
     */
    MainActivity main;
    private Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        // Called before and after each test, so neither a leftover from an earlier test nor this
        // test's data carries over.
        fresh();
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        fresh();
    }

    void launch() throws Exception {
        main = AppHost.launch();
    }

    /** Lets a frame pass, so changed lists lay out their rows again. */
    static void frame() {
        // Advances the main looper clock by 100 ms and runs everything that falls due, which
        // covers pending layout passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps section i of a tab's section bar and gives the page its pager shows. */
    static Fragment openSection(Fragment tab, int i) {
        TabLayout bar = tab.getView().findViewById(R.id.tablayout);
        // The tab's custom view is not tapped itself; its parent, the view holding the tab, is
        // tapped.
        tap((View) bar.getTabAt(i).getCustomView().getParent());
        ViewPager pager = tab.getView().findViewById(R.id.viewpager);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.recycler_view);
    }

    static View row(RecyclerView list, int position) {
        // Only laid-out rows have a view holder; for a position off screen this gives null and
        // reading itemView throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of the views with this id in the list's rows, in order. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Walks the attached children in child order, so only rows currently laid out are read. A
        // row without this id is skipped, so the result can be shorter than the row count.
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    String smallPlayerTitle() {
        return ((TextView) main.findViewById(R.id.tv_smallplayer_title)).getText().toString();
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Stops at a match, so the children of a matching ViewGroup are not searched.
        if (type.isInstance(view)) found.add(type.cast(view));
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** Three friends open the user's share link, made as the share-code page makes it. */
    static void friendsOpenShareLink(String uid) throws Exception {
        // The plain text is the uid and 97 joined by a comma; it is encrypted with the key string
        // and then URL-encoded so it fits in the query string.
        String secret = URLEncoder.encode(AesEncryptor.encrypt(uid + "," + 97, "SHARE_SECRET_KEY"), "UTF-8");
        // Three separate requests, each of which must answer 200 for the test to go on.
        for (int i = 0; i < 3; i++) {
            HttpURLConnection link = (HttpURLConnection) new URL(ApiConfig.RELAX_SHARE_URL + "?secret=" + secret).openConnection();
            assertEquals(200, link.getResponseCode());
            link.disconnect();
        }
    }
}
