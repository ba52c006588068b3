/*
 * Checks the layouts after rotation. Once an output is chosen, plain landscape shows now playing
 * and the queue side by side without the pager, and the large landscape layout splits the artist
 * and album across two lines.
 */
package com.torlalor.macroon;

import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class LandscapeTest extends AppTest {
    /** Turns the device as the qualifiers say: the activity is made anew and shown. */
    private void rotate(String qualifiers) {
        // Qualifiers starting with "+" add to the current ones, while a full set such as
        // "large-land" replaces them.
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange();
        controller.visible(); // Robolectric's recreate leaves the new window unattached
        activity = controller.get();
        // Lets the recreated activity's posted work and the service's updates finish before the
        // assertions run.
        host.run();
    }

    private boolean shows(int pane, String text) {
        return find(activity.findViewById(pane), text) != null;
    }

    @Test
    public void afterChoosingAnOutputLandscapeShowsNowPlayingBesideTheQueue() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        rotate("+land");
        assertNull(activity.findViewById(R.id.viewpager));
        assertNull(activity.findViewById(R.id.mainview_horizontal_large));
        await("now playing beside the queue", () -> shows(R.id.container_f0, "Morning Tide")
                && shows(R.id.container_f1, "Copper Sky"));
        // On plain landscape there is no third line, so the second line joins artist and album
        // with " - ".
        assertNull(activity.findViewById(R.id.tv_line3));
        assertEquals("The Paper Lanterns - Harbour Lights", text(R.id.tv_line2));
        assertEquals("Living Room Amp", text(R.id.tv_output));

        rotate("large-land");
        assertNotNull(activity.findViewById(R.id.mainview_horizontal_large));
        await("large panes", () -> shows(R.id.container_f0, "Morning Tide") && shows(R.id.container_f1, "Copper Sky"));
        assertEquals("The Paper Lanterns", text(R.id.tv_line2));
        assertEquals("Harbour Lights", text(R.id.tv_line3));
    }
}
