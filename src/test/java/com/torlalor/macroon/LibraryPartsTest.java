/*
 * Tests the app's action bar base class and toolbar overflow without the rest of the UI. Bar is
 * the smallest concrete subclass: its presenter records maxItems whenever the base class refreshes
 * the menu, which exposes how many buttons the base class allows. One test adds a Bar to a live
 * activity and checks its height, its touch and hover handling, and its fade in and out. The other
 * rebuilds Bar under several screen sizes and compares height and button count against a table.
 */
package com.torlalor.macroon;

import android.content.Context;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.BaseMenuPresenter;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ui.AbstractActionBarView;
import ui.ActionRunnable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibraryPartsTest extends AppTest {
    /** The least a subclass must add; its presenter lays out as many buttons as the bar allows. */
    static final class Bar extends AbstractActionBarView {
        int buttonsLaidOut;

        Bar(Context context) {
            super(context, null);
            menuPresenter = new BaseMenuPresenter(context, 0, 0) {
                @Override
                public void bindItemView(MenuItemImpl item, MenuView.ItemView itemView) {
                }

                @Override
                public void updateMenuView(boolean cleared) {
                    // maxItems is set by the base class from the screen, so this records the
                    // button count for the tests to read.
                    buttonsLaidOut = maxItems;
                }

                @Override
                public Parcelable onSaveInstanceState() {
                    return null;
                }

                @Override
                public void onRestoreInstanceState(Parcelable state) {
                }
            };
        }

        /**
         * Nothing is placed, so the tests see only measured values, never positions.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, matching the bar's own dimension values, so the equality
        // checks hold on any density.
        return Math.round(value * host.app.getResources().getDisplayMetrics().density);
    }

    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void actionBarViewAndToolbarOverflow() {
        launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        Bar bar = new Bar(activity);
        content.addView(bar, new ViewGroup.LayoutParams(-1, dp(56)));
        bar.dispatchConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(dp(56), bar.getContentHeight());
        // The phone-sized activity screen allows two buttons.
        assertEquals(2, bar.buttonsLaidOut);
        // Both events return true, so the bar consumes them and they never reach the views behind
        // it.
        assertTrue(bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        assertTrue(bar.onHoverEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 5, 5, 0)));

        // The fade is under way until the next frames: the bar reports where it is going.
        bar.animateVisibility(View.GONE, 200);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, bar.getAnimatedVisibility());
        // 500 ms is well past the 200 ms fade, so the animation has ended and the real visibility
        // has changed.
        idle(500);
        assertEquals(View.GONE, bar.getVisibility());
        bar.animateVisibility(View.VISIBLE, 200);
        assertEquals(View.VISIBLE, bar.getAnimatedVisibility());
        idle(500);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // After fading back in, alpha is fully restored, not left at a value from the middle of
        // the fade.
        assertEquals(1f, bar.getAlpha(), 0f);

        Toolbar toolbar = new Toolbar(activity);
        toolbar.inflateMenu(R.menu.main_menu);
        content.addView(toolbar);
        // Lets the toolbar finish being attached and laid out before its overflow is asked to
        // open.
        host.run();
        new ActionRunnable(toolbar, 0).run();
        host.run();
        assertTrue(toolbar.isOverflowMenuShowing());
    }

    @Test
    public void contentHeightAndButtonCountFollowTheScreen() {
        // Each row holds qualifiers, the expected content height in dp, and the expected button
        // count.
        String[][] screens = {{"w411dp-h731dp", "56", "3"}, {"w533dp-h320dp", "48", "4"}, {"w731dp-h411dp", "48", "5"}, {"sw600dp-w960dp-h600dp", "64", "5"}};
        for (String[] screen : screens) {
            RuntimeEnvironment.setQualifiers(screen[0]);
            // The theme wrapper lets the bar resolve the activity theme's attributes without an
            // activity.
            Bar bar = new Bar(new ContextThemeWrapper(host.app, R.style.ActivityTheme));
            // The bar recomputes height and button count from the configuration it is given.
            bar.dispatchConfigurationChanged(host.app.getResources().getConfiguration());
            assertEquals(screen[0], dp(Integer.parseInt(screen[1])), bar.getContentHeight());
            assertEquals(screen[0], Integer.parseInt(screen[2]), bar.buttonsLaidOut);
        }
    }
}
