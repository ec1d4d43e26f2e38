/*
 * Exercises MainActivity after a real login through the form. It covers the user's own counts of
 * starts, taps, seconds and likes kept in settings, and the periodic upload that brings back stats
 * of all users. It also covers the ad timers, the privacy link and offline behaviour. Activities
 * are only resumed, never made visible, and the main looper's clock moves only when a test calls
 * idleFor, so timers fire a known number of times. Server answers come back from background
 * threads, so await polls until they have been handled.
 */
package galderio.com.goodappsfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /** The login form confirmed, then the main screen that LoginActivity starts. */
    static ActivityController<MainActivity> logIn(String nick, String pass) throws Exception {
        assertTrue(confirm(nick, pass).isFinishing());
        // The intent taken here is the one LoginActivity used to open the main screen.
        return start(started());
    }

    /** Started up to onResume only: making it visible would let the clock, and so the timers, run on. */
    static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).create().start().resume();
    }

    static void idleFor(long ms) {
        // Advances the paused main looper's clock, running every posted task that falls due within
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the update timer post the user's stats and waits for the shared stats that come back. */
    static void update(MainActivity main) throws Exception {
        // Five seconds of clock fire the update timer once; tv_1_3, the user count of the shared
        // stats, is filled only when the answer arrives.
        idleFor(5000);
        await(() -> main.tv_1_3.length() > 0);
    }

    @Test
    public void ownStatsCountStartsAndTime() throws Exception {
        ActivityController<MainActivity> first = logIn("anna", "secret");
        MainActivity main = first.get();
        assertEquals("1", main.tv_0_1.getText().toString());
        assertEquals("anna", main.tv_stat_my_nick.getText().toString());

        // Two ticks of the clock add two to the saved time, shown as hours-minutes-seconds.
        idleFor(2000);
        assertEquals("0-0-2", main.tv_0_3.getText().toString());
        assertEquals(2, settings().getInt("time", 0));

        first.pause().stop().destroy();
        // 2 + 24 * 3600 = 86402 seconds shows as 24-0-2, so hours are not folded into days;
        // starting again from the saved settings raises starts from 1 to 2.
        settings().edit().putInt("time", 2 + 24 * 3600).commit();
        MainActivity later = start(new Intent(context(), MainActivity.class)).get();
        assertEquals("2", later.tv_0_1.getText().toString());
        assertEquals("24-0-2", later.tv_0_3.getText().toString());
    }

    @Test
    public void logInOfKnownNickTakesStatsFromServer() throws Exception {
        ActivityController<MainActivity> first = logIn("anna", "secret");
        // One tap, then an upload, leaves start 1 and tap 1 on the server for anna.
        first.get().LL1.performClick();
        update(first.get());
        first.pause().stop().destroy();

        // The second login clears settings and gets auth_ok; the counts are then taken from the
        // server and this start is added, so starts become 2 while taps stay 1.
        MainActivity main = logIn("anna", "secret").get();
        await(() -> main.tv_0_1.getText().toString().equals("2"));
        assertEquals("1", main.tv_0_2.getText().toString());
        assertEquals(2, settings().getInt("start", 0));
    }

    @Test
    public void tapsOnBothPanelsCount() throws Exception {
        MainActivity main = logIn("anna", "secret").get();
        // Both panels count as taps, each adding one to the on-screen counter, the stats row and
        // the saved tap count.
        main.LL1.performClick();
        main.LL3.performClick();

        assertEquals("2", main.tv_count_click.getText().toString());
        assertEquals("2", main.tv_0_2.getText().toString());
        assertEquals(2, settings().getInt("tap", 0));
    }

    @Test
    public void likeCountsOnceAndThenSaysItExists() throws Exception {
        MainActivity main = logIn("anna", "secret").get();
        // The first like counts a like and a tap; the second, through LL_like, gets the
        // like_exists toast but still counts a tap, so tap ends at 2 while like stays 1.
        main.btn_like.performClick();
        assertEquals(context().getString(R.string.like), ShadowToast.getTextOfLatestToast());
        assertEquals(1, settings().getInt("like", 0));

        main.LL_like.performClick();
        assertEquals(context().getString(R.string.like_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, settings().getInt("like", 0));
        assertEquals(2, settings().getInt("tap", 0));
    }

    @Test
    public void sharedStatsComeFromAllUsersWithServerIntervals() throws Exception {
        stopServer();
        // Restarted so that the shared stats report 7 and 9 seconds as the update and ads
        // intervals.
        startServer("18080", "7", "9");
        // A pass with & and + only survives if the app encodes form fields, since the server
        // splits the body on & and URL-decodes each value.
        ActivityController<MainActivity> first = logIn("anna", "p&ss+1");
        for (int i = 0; i < 3; i++)
            first.get().LL1.performClick();
        update(first.get());
        first.pause().stop().destroy();

        MainActivity main = logIn("boris", "b").get();
        main.btn_like.performClick();
        update(main);

        // Totals: starts 1+1=2, likes 1 from boris, users 2, taps 3+1=4 because the like also
        // counts a tap, and seconds 4+4=8; the averages divide each by 2. Ties in starts and
        // seconds go to anna, the first user registered, because only a strictly larger count
        // takes the lead.
        assertEquals("2", main.tv_1_1.getText().toString());
        assertEquals("1", main.tv_1_2.getText().toString());
        assertEquals("2", main.tv_1_3.getText().toString());
        assertEquals("4", main.tv_1_4.getText().toString());
        assertEquals("0-0-8", main.tv_1_5.getText().toString());
        assertEquals("anna- 1", main.tv_2_1.getText().toString());
        assertEquals("anna- 3", main.tv_2_2.getText().toString());
        assertEquals("anna- 0-0-4", main.tv_2_3.getText().toString());
        assertEquals("anna", main.tv_user_leader.getText().toString());
        assertEquals("1", main.tv_4_1.getText().toString());
        assertEquals("2", main.tv_4_2.getText().toString());
        assertEquals("0-0-4", main.tv_4_3.getText().toString());
        // These two intervals are the last two fields of the shared stats answer.
        assertEquals(7, main.update_timer_time);
        assertEquals(9, main.ads_big_banner_time);
    }

    @Test
    public void bannerLoadsInterstitialShowsAndTestNickGetsToast() throws Exception {
        ActivityController<MainActivity> first = logIn("anna", "secret");
        // The stub AdView turns grey only in loadAd, so grey shows that the banner was asked to
        // load.
        assertEquals(Color.GRAY, ((ColorDrawable) first.get().findViewById(R.id.adView).getBackground()).getColor());
        int[] shown = {0};
        first.get().mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                shown[0]++;
            }
        });
        // The interstitial must appear between 25 and 30 seconds; the stub closes it at once, so
        // onAdClosed counts each showing.
        idleFor(25_000);
        assertEquals(0, shown[0]);
        idleFor(5_000);
        assertEquals(1, shown[0]);
        first.pause().stop().destroy();

        // With the nick test_nick, a toast reporting that the big banner was shown is expected
        // once 30 seconds have passed.
        logIn("test_nick", "secret");
        idleFor(30_000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Большой баннер показан"));
    }

    @Test
    public void privacyPolicyOpensItsUrl() throws Exception {
        MainActivity main = logIn("anna", "secret").get();
        // The link is expected to start an ACTION_VIEW intent whose data is the privacy_policy
        // string.
        main.tv_privacyPolicy.performClick();

        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(context().getString(R.string.privacy_policy), view.getDataString());
    }

    @Test
    public void offlineUpdateSaysSoAndTapsStillCount() throws Exception {
        MainActivity main = logIn("anna", "secret").get();
        setOnline(false);
        // Offline, the update timer's run shows the no-connection toast.
        idleFor(5000);
        assertEquals(context().getString(R.string.ru_no_connection), ShadowToast.getTextOfLatestToast());

        // Reset so the count starts at zero: SHOW_MSG called off the main thread must return
        // within 2 seconds and still give exactly one toast.
        ShadowToast.reset();
        Thread task = new Thread(() -> main.SHOW_MSG(context().getString(R.string.ru_no_connection)));
        task.setDaemon(true);
        task.start();
        task.join(2000);
        assertFalse(task.isAlive());
        await(() -> ShadowToast.shownToastCount() == 1);

        // Taps still count locally while offline.
        main.LL1.performClick();
        assertEquals("1", main.tv_0_2.getText().toString());
    }
}
