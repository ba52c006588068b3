/*
 * Checks the first screen the app shows before and after a host is stored, launching MainActivity
 * under Robolectric with the work scheduler shadowed. Each test sets up its Host, builds the
 * activity, then calls host.run before reading views, so the expected visibilities must hold once
 * that call returns.
 */
package com.torlalor.macroon;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptWorkJobScheduler.class)
public class AppStartTest {
    @Test
    public void firstRunWithoutHostShowsHelpAndLink() {
        Host host = new Host();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run();
        TextView help = activity.findViewById(R.id.tv_help);
        assertEquals(activity.getString(R.string.help_no_host), help.getText().toString());
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_link).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_test_connection).getVisibility());
    }

    @Test
    public void storedHostOffersConnectionTest() {
        Host host = new Host();
        // Stored before the activity is built, so the very first layout already sees a host.
        host.server("127.0.0.1", 8090);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_test_connection).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_help).getVisibility());
    }
}
