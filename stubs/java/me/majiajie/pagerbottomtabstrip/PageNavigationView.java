// Stand-in for PagerBottomTabStrip's PageNavigationView: a bottom bar of custom tab items, one checked at a time.
package me.majiajie.pagerbottomtabstrip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import me.majiajie.pagerbottomtabstrip.item.BaseTabItem;
import me.majiajie.pagerbottomtabstrip.listener.OnTabItemSelectedListener;

public class PageNavigationView extends LinearLayout {

    public PageNavigationView(Context context) {
        this(context, null);
    }

    public PageNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public CustomBuilder custom() {
        return new CustomBuilder();
    }

    public class CustomBuilder {

        private final List<BaseTabItem> items = new ArrayList<>();

        public CustomBuilder addItem(BaseTabItem item) {
            items.add(item);
            return this;
        }

        /** Lays the items out in equal widths, the first one checked. */
        public NavigationController build() {
            removeAllViews();
            NavigationController controller = new NavigationController(items);
            for (int i = 0; i < items.size(); i++) {
                BaseTabItem item = items.get(i);
                addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
                item.setChecked(i == 0);
                final int index = i;
                item.setOnClickListener(v -> controller.select(index));
            }
            return controller;
        }
    }

    public static class NavigationController {

        private final List<BaseTabItem> items;
        private final List<OnTabItemSelectedListener> listeners = new ArrayList<>();
        private int selected;

        NavigationController(List<BaseTabItem> items) {
            this.items = items;
        }

        public void addTabItemSelectedListener(OnTabItemSelectedListener listener) {
            listeners.add(listener);
        }

        /**
         * Package-private, so only taps reach it; the library's controller offers setSelect for
         * changing tabs from code.
         */
        void select(int index) {
            if (index == selected) {
                for (OnTabItemSelectedListener listener : listeners) {
                    listener.onRepeat(index);
                }
                return;
            }
            int old = selected;
            selected = index;
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setChecked(i == index);
            }
            for (OnTabItemSelectedListener listener : listeners) {
                listener.onSelected(index, old);
            }
        }
    }
}
