/*
 * Starts the app in its host here, Robolectric (the app needs an Android device or emulator, which
 * this machine lacks): the server stand-in on a free loopback port, RelaxApplication, SplashActivity
 * from the launcher intent, then MainActivity once the splash timer has run and the catalogue has
 * come from the server. It prints what the screen shows and ends. Run by the README's start command.
 */
package relaxstub;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsavel.calm.R;
import com.talsavel.calm.bean.SpecialTab;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.ui.activity.SplashActivity;
import com.talsavel.calm.ui.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        RelaxServer server = RelaxServer.start(0);
        server.useAsProxy();
        try {
            System.out.println(describe(launch()));
        } finally {
            server.stop();
        }
    }

    /** Opens the app from the launcher intent and returns MainActivity once the catalogue is in. */
    public static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity(), 10000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> MusicStore.getAllMusics(main), 10000);
        idle();
        return main;
    }

    /** Runs the main looper until the call answers something other than null or false. */
    public static <T> T waitFor(Callable<T> call, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            T value = call.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bottom tabs, then for each tab with sections: its sections and the albums on show. */
    public static String describe(MainActivity main) {
        StringBuilder out = new StringBuilder("Tabs:");
        ViewGroup bar = main.findViewById(R.id.tab);
        for (SpecialTab tab : children(bar, SpecialTab.class)) out.append(" [").append(tab.getTitle()).append(']');
        out.append("\nHome daily picks: [").append(((TextView) main.findViewById(R.id.tv_name1)).getText())
                .append("] [").append(((TextView) main.findViewById(R.id.tv_name2)).getText()).append(']');
        for (SpecialTab tab : children(bar, SpecialTab.class)) {
            tab.getChildAt(0).performClick();
            idle();
            TabLayout sections = visible(main.findViewById(R.id.container), TabLayout.class);
            if (sections == null) continue;
            out.append("\n").append(tab.getTitle()).append(" sections:");
            for (int i = 0; i < sections.getTabCount(); i++) {
                View custom = sections.getTabAt(i).getCustomView();
                out.append(" [").append(((TextView) custom.findViewById(R.id.item_tab_tv)).getText()).append(']');
            }
            ViewGroup page = (ViewGroup) ((View) sections.getParent()).findViewById(R.id.viewpager);
            RecyclerView albums = visible(page, RecyclerView.class);
            out.append("\n  albums:");
            for (int i = 0; albums != null && i < albums.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder holder = albums.getAdapter().createViewHolder(albums, albums.getAdapter().getItemViewType(i));
                albums.getAdapter().bindViewHolder(holder, i);
                View title = holder.itemView.findViewById(R.id.tv_title);
                if (title instanceof TextView) out.append(" [").append(((TextView) title).getText()).append(']');
            }
        }
        return out.toString();
    }

    private static <T extends View> java.util.List<T> children(ViewGroup group, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) found.add(type.cast(child));
            else if (child instanceof ViewGroup) found.addAll(children((ViewGroup) child, type));
        }
        return found;
    }

    /** The first view of the type that is shown, under the group. */
    private static <T extends View> T visible(View view, Class<T> type) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = visible(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
