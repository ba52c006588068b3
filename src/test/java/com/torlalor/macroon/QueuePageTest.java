/*
 * Robolectric tests of the pager's second page, which is the play queue. They also cover the album
 * art colours and the one-time swipe hint. Each test starts the fake server through the base class
 * and picks an output. It then reaches the queue page with a simulated finger swipe and polls
 * until the UI state settles. The image cache and the last album-art key are static, so they are
 * reset before every test, because otherwise art from an earlier test would already be cached.
 */
package com.torlalor.macroon;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QueuePageTest extends AppTest {
    @Before
    public void forgetImages() {
        RoonExtService.imageCache.clear();
        MainActivity.lastAlbumArtKey = null;
    }

    /** A user's swipe across the pager, dx pixels (negative: towards the queue page). */
    private void swipe(float dx) {
        // The gesture is sent at the pager's centre as down, ten moves and up. Between moves the
        // main looper is advanced 10 ms, so the pager sees a drag with a real velocity rather than
        // a jump. host.run() then lets the settle animation and the posted work finish.
        View pager = activity.viewPager;
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
        host.run();
    }

    private QueueFragment queuePage() {
        // A drag of half the pager's width to the left is enough to settle on page 1. The await
        // waits for both the page index and the fragment, since the fragment may attach after the
        // index changes.
        swipe(-activity.viewPager.getWidth() / 2f);
        await("queue page", () -> activity.viewPager.getCurrentItem() == 1 && activity.findSecondaryFragment() != null);
        return activity.findSecondaryFragment();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Bitmap bitmap(ImageView view) {
        // Returns null for a view showing no drawable or a non-bitmap one, so callers can poll
        // with a null check.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /**
     * Parses colon-separated times of any length, for example "62:05" gives 62*60+5 = 3725 and
     * "01:02:05" gives 3725 too.
     */
    private static long seconds(TextView view) {
        long s = 0;
        for (String part : view.getText().toString().split(":")) s = s * 60 + Long.parseLong(part);
        return s;
    }

    @Test
    public void queuePageListsUpcomingTracksTicksAndRefetchesOnChange() throws Exception {
        // Each pair of arguments swaps a fragment of the server's replies. Here the first row's
        // length goes from 187 to 3725 s, which the row shows as "62:05".
        startServer("\"queue_item_id\": 102, \"length\": 187", "\"queue_item_id\": 102, \"length\": 3725");
        chooseOutput("Living Room Amp");
        QueueFragment q = queuePage();
        await("rows", () -> q.queueList.getChildCount() > 1);
        assertEquals("5 tracks remaining", q.tracksRemainingText.getText().toString());
        View row = q.queueList.getChildAt(0);
        assertEquals("1 Copper Sky|The Paper Lanterns - Harbour Lights|62:05", text(row, R.id.tv_number) + " "
                + text(row, R.id.tv_line1) + "|" + text(row, R.id.tv_line23) + "|" + text(row, R.id.tv_length));
        assertEquals("2 Slow Orbit 04:02", text(q.queueList.getChildAt(1), R.id.tv_number) + " "
                + text(q.queueList.getChildAt(1), R.id.tv_line1) + " " + text(q.queueList.getChildAt(1), R.id.tv_length));
        assertTrue(q.totalLengthText.getText().toString().matches("01:\\d\\d:\\d\\d"));
        long total = seconds(q.totalLengthText);
        // The total is read once, then polled until it drops, proving the queue time left counts
        // down on its own.
        await("the total time ticking", () -> seconds(q.totalLengthText) < total);

        // Skipping makes the server change the queue. The page must then issue a second get_queue,
        // which is counted below, and show the shorter list.
        q.nextButton.performClick();
        await("the changed queue", () -> q.queueList.getChildCount() > 0
                && "Slow Orbit".equals(text(q.queueList.getChildAt(0), R.id.tv_line1)));
        assertEquals("4 tracks remaining", q.tracksRemainingText.getText().toString());
        assertEquals(2, server.getReceived().stream().filter(m -> m.contains("\"get_queue\"")).count());
    }

    @Test
    public void queueArtIsRequestedThroughJobsAndLandsInTheRows() throws Exception {
        startServer("104, \"length\": 205, \"image_key\": \"img-geometry", "104, \"length\": 205, \"image_key\": \"img-lantern",
                "106, \"length\": 261, \"image_key\": \"img-smallhours", "106, \"length\": 261, \"image_key\": \"img-pulse");
        chooseOutput("Living Room Amp");
        QueueFragment q = queuePage();
        // three at first, one more as each arrives: all five keys of the queue
        await("five queue images", () -> server.getReceived().stream().filter(m -> m.contains("\"queue_image\"")
                && m.contains("\"image_size\":96")).count() == 5);
        // Expected top-left pixel of the art in the first three rows, in queue order.
        int[] colours = {0xff2e6b8f, 0xff6a3d9a, 0xffd9a441};
        await("art in the rows", () -> {
            for (int i = 0; i < colours.length; i++) {
                Bitmap art = bitmap(q.queueList.getChildAt(i).findViewById(R.id.iv_album_art_h));
                if (art == null || art.getPixel(0, 0) != colours[i]) return false;
            }
            return true;
        });
        View row = q.queueList.getChildAt(2);
        // The art is fetched at 96 px. Being wide, it goes to the horizontal image view while the
        // vertical one stays hidden.
        assertEquals(96, bitmap(row.findViewById(R.id.iv_album_art_h)).getWidth());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_album_art_h).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_album_art_v).getVisibility());
    }

    @Test
    public void playFromHereSendsTheRowsItemAndScrollsToTheTop() throws Exception {
        // The tail of the last queue item is replaced by itself plus eight more items numbered 107
        // to 114, so the list holds 13 rows.
        String tail = "Tram Home\", \"line2\": \"Quiet Engine\", \"line3\": \"Small Hours\" } }";
        StringBuilder more = new StringBuilder(tail);
        for (int i = 107; i <= 114; i++) {
            more.append(", { \"queue_item_id\": ").append(i).append(", \"length\": 100, \"image_key\": \"img-pulse\", "
                    + "\"three_line\": { \"line1\": \"Track ").append(i).append("\" } }");
        }
        startServer(tail, more.toString());
        chooseOutput("Living Room Amp");
        QueueFragment q = queuePage();
        await("rows", () -> q.queueList.getCount() == 13);
        // After scrolling, position 2 is the first visible row, so it is child 0 of the list.
        q.queueList.setSelection(2);
        await("scrolled", () -> q.queueList.getFirstVisiblePosition() == 2);
        View row = q.queueList.getChildAt(0);
        assertEquals("Glass Rivers", text(row, R.id.tv_line1));
        // Clicking a row opens its menu. "Play from here" must send that row's own queue_item_id,
        // 104, not the id of the visible child index.
        q.queueList.performItemClick(row, 2, q.queueList.getItemIdAtPosition(2));
        clickMenu("Play from here");
        assertTrue(server.getReceived().stream().anyMatch(m -> m.contains("\"play_from_here\"") && m.contains("\"queue_item_id\":104")));
        // The reply is a 10-item queue, and the list must jump back to its first row rather than
        // keep the old scroll offset.
        await("the new queue from its top", () -> q.queueList.getCount() == 10 && q.queueList.getFirstVisiblePosition() == 0
                && "Field Notes".equals(text(q.queueList.getChildAt(0), R.id.tv_line1)));
    }

    @Test
    public void albumArtColoursThePagesWindowAndNotification() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        NowPlayingFragment np = activity.findPrimaryFragment();
        // The now-playing art is requested with image_size 800 under the "main" tag, and the test
        // waits until the 800 px bitmap is shown.
        await("the 800 px art", () -> bitmap(np.albumArtHorizontal) != null && bitmap(np.albumArtHorizontal).getWidth() == 800);
        assertTrue(server.getReceived().stream().anyMatch(m -> m.contains("\"image_size\":800") && m.contains("\"main\"")));
        assertEquals(0xff2e6b8f, bitmap(np.albumArtHorizontal).getPixel(0, 0));
        await("notification art", () -> notificationArt() == 0xff2e6b8f);
        assertEquals(0xff10191f, activity.backgroundColor);
        assertEquals(0xffccf0ff, activity.textColor);
        assertEquals(activity.textColor, np.line1Text.getCurrentTextColor());
        // The window background is a small bitmap derived from the art. It is 128 px tall and
        // cropped to the screen's 320x470 aspect, so 128*320/470 gives a width of 87 px.
        Bitmap window = ((BitmapDrawable) activity.getWindow().getDecorView().getBackground()).getBitmap();
        assertEquals(128, window.getHeight());
        assertEquals(128 * 320 / 470, window.getWidth()); // cropped to the 320x470 screen
        int top = window.getPixel(40, 0); // darkened, and blurred with the darker lower quarter
        // The top pixel must be darker than the art's green 0x6b and blue 0x8f components, and
        // differ from the middle row at y 64.
        assertTrue(Color.green(top) < 0x6b && Color.blue(top) < 0x8f && top != window.getPixel(40, 64));
        QueueFragment q = queuePage();
        assertEquals(800, bitmap(q.albumArtHorizontal).getWidth());
        assertEquals(activity.textColor, q.line1Text.getCurrentTextColor());

        // Switching to a zone with nothing playing must undo every art-derived colour. That covers
        // the text colour, the hidden art, the window background taken from the nothing drawable,
        // and the empty-album image in the notification.
        activity.findViewById(R.id.btn_output).performClick();
        host.run();
        clickMenu("Study Receiver");
        int plain = activity.getResources().getColor(R.color.colorNothingPlayingText);
        await("plain colours", () -> activity.textColor == plain && q.line1Text.getCurrentTextColor() == plain);
        assertEquals(View.INVISIBLE, q.albumArtHorizontal.getVisibility());
        assertEquals(((BitmapDrawable) activity.getDrawable(R.drawable.nothing)).getBitmap().getPixel(0, 0),
                ((BitmapDrawable) activity.getWindow().getDecorView().getBackground()).getBitmap().getPixel(0, 0));
        int empty = BitmapFactory.decodeResource(activity.getResources(), R.drawable.emptyalbum).getPixel(0, 0);
        await("notification with the empty art", () -> notificationArt() == empty);
    }

    @Test
    public void swipeHintOnceThenUserSwipesAndTheLastPageIsRestored() throws Exception {
        startServer();
        chooseOutput("Living Room Amp");
        // The first session drags the pager to page 1 by itself as a hint, records swipe_shown,
        // then drags back to page 0.
        await("the hint's drag over", () -> activity.viewPager.getCurrentItem() == 1);
        assertTrue(DebugLog.getAppPreferences(activity).getBoolean("swipe_shown", false));
        await("the hint's drag back", () -> activity.viewPager.getCurrentItem() == 0);
        queuePage();
        // A relaunch must reopen on the page last shown, page 1. After the user swipes back to
        // page 0 and relaunches, no hint may move the pager within 3 s.
        controller.pause().stop().destroy();
        launch();
        assertEquals(1, activity.viewPager.getCurrentItem());
        swipe(activity.viewPager.getWidth() / 2f);
        await("the first page", () -> activity.viewPager.getCurrentItem() == 0);
        controller.pause().stop().destroy();
        launch();
        assertFalse("a second hint", host.waitFor(3000, () -> activity.viewPager.getCurrentItem() != 0));
    }

    @Test
    public void plusWhenTheServerSentAsManyItemsAsItHolds() throws Exception {
        // The item limit is cut from 100 to 5, so the server sends as many items as it may hold.
        // The count is then open-ended and shown with a plus.
        startServer("\"max_queue_items\": 100", "\"max_queue_items\": 5");
        chooseOutput("Living Room Amp");
        QueueFragment q = queuePage();
        await("4+ tracks", () -> "4+ tracks remaining".equals(q.tracksRemainingText.getText().toString()));
    }

    /** The queue page without a server: the output was chosen on an earlier run. */
    private QueueFragment queuePageOffline() {
        // commit() writes synchronously, so the launch that follows already sees an output as
        // chosen and opens the pager without any server.
        DebugLog.getAppPreferences(host.app).edit().putBoolean("output_selected", true).commit();
        launch();
        return queuePage();
    }

    @Test
    public void queuePageTimeFormats() {
        QueueFragment q = queuePageOffline();
        // seek position, track length, queue time left -> time left of the track, of the queue
        String[] expected = {"02:34 01:05", "01:02:05 01:02:05", "00:00 1:01:01:01", " 00:00"};
        // Inputs are {seek, length, queue seconds}. In the first, 214-60 = 154 s shows as "02:34"
        // and 65 s as "01:05". A seek past the length gives "00:00". 90061 s is 1 day, 1 h, 1 min
        // and 1 s. A zero length leaves the track time empty, and a negative queue time shows
        // "00:00".
        long[][] times = {{60, 214, 65}, {0, 3725, 3725}, {300, 200, 90061}, {10, 0, -5}};
        for (int i = 0; i < times.length; i++) {
            q.updateTimes(times[i][0], times[i][1], times[i][2]);
            assertEquals(expected[i], q.remainingText.getText() + " " + q.totalLengthText.getText());
        }
    }

    @Test
    public void tallQueueArtGoesToTheVerticalView() {
        QueueFragment q = queuePageOffline();
        // A 40x96 bitmap is taller than wide, so both rows must use the vertical image view.
        Bitmap tall = Bitmap.createBitmap(40, 96, Bitmap.Config.ARGB_8888);
        RoonExtService.imageCache.put("img-cached", tall);
        q.queueAdapter.items = new Gson().fromJson("[{\"image_key\": \"img-cached\", \"three_line\": {}},"
                + " {\"image_key\": \"img-late\", \"three_line\": {}}]", RoonObj.QueueItem[].class);
        // The first row finds its key already in the image cache when the view is built. The
        // second row gets its art only later, through itemEntries and the delayed update.
        View cached = q.queueAdapter.getView(0, null, q.queueList);
        View late = q.queueAdapter.getView(1, null, q.queueList);
        QueueFragment.AlbumArtEntry entry = new QueueFragment.AlbumArtEntry();
        entry.imageKey = "img-late";
        entry.bitmap = tall;
        q.itemEntries.add(entry); // as a set_image tagged queue_image does
        q.scheduleDelayedUpdate();
        // The always-false predicate only lets 100 ms pass so the delayed update runs.
        host.waitFor(100, () -> false);
        for (View row : new View[] {cached, late}) {
            assertEquals(tall, bitmap(row.findViewById(R.id.iv_album_art_v)));
            assertEquals(View.VISIBLE, row.findViewById(R.id.iv_album_art_v).getVisibility());
            assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_album_art_h).getVisibility());
        }
    }

    @Test
    public void colourRules() {
        launch();
        // Brightness is on a 0 to 255 scale: pure red measures about 76.7 and white 255.
        assertEquals(76.7f, activity.getColorBrightness(0xffff0000), 0.01f);
        assertEquals(255f, activity.getColorBrightness(0xffffffff), 0.01f);
        // darkened to the limit keeping the hue; a darker colour is left as it is
        assertEquals(0xff171717, activity.adjustColorLightness(0xff808080, 23f, true));
        assertEquals(0xff101010, activity.adjustColorLightness(0xff101010, 23f, true));
        // brightened: black becomes grey, saturated blue moves towards white; white is left
        assertEquals(0xffe0e0e0, activity.adjustColorLightness(0xff000000, 224f, false));
        assertEquals(0xffdedeff, activity.adjustColorLightness(0xff0000ff, 224f, false));
        assertEquals(0xffffffff, activity.adjustColorLightness(0xffffffff, 224f, false));
    }

    /** The pixel of the notification's large icon, or 0. */
    private int notificationArt() {
        // Looks up the app's notification by its id. It returns 0 when there is no notification or
        // no large icon yet, so an await on a colour keeps polling.
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(null, 13956);
        return n == null || n.getLargeIcon() == null ? 0
                : ((BitmapDrawable) n.getLargeIcon().loadDrawable(activity)).getBitmap().getPixel(0, 0);
    }
}
