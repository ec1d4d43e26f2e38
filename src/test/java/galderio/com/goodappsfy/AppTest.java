/*
 * Base for the Robolectric tests. Before each test it launches StatServer.java in a separate JVM
 * on port 18080 and kills it afterwards, so every test meets a server with no users. The static
 * helpers read the app's "settings" preferences and pump the main looper until a condition holds.
 * They also take the next started activity, switch every network on or off, and fill in and
 * confirm a first-start login form.
 */
package galderio.com.goodappsfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Each test talks to its own statistics server stand-in, started as the README starts it. */
public abstract class AppTest {
    /**
     * Each startServer call replaces this, so a caller that wants other arguments must stop the
     * running process first.
     */
    Process server;

    @Before
    public void startServer() throws Exception {
        startServer("18080");
    }

    @After
    public void stopServer() throws Exception {
        server.destroy();
        // Waiting for the process to exit frees port 18080 before the next test's server binds it.
        server.waitFor();
    }

    void startServer(String... args) throws Exception {
        // Runs the source file directly on the same JVM as the tests; the extra args are the port,
        // then optionally the update and ads seconds.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/server/StatServer.java"));
        command.addAll(Arrays.asList(args));
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Blocking on the first line means no request goes out before the server listens; with
        // stderr merged, a startup error becomes the assertion message.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line.startsWith("StatServer listening"));
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences settings() {
        return context().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until done holds: the app's tasks post to the server on background threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 polls 25 ms apart, about 10 seconds in all, idling the main looper each time
        // so results posted from background threads get handled.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The next activity that the app started. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void assertStartedMain() {
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo())
            shadowOf(info).setConnectionStatus(online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** A first start on this device: the login form, filled in and confirmed, until the server has answered. */
    static LoginActivity confirm(String nick, String pass) throws InterruptedException {
        // With settings cleared LoginActivity acts as on a first start and shows the form rather
        // than checking a saved nick.
        settings().edit().clear().commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.et_nick.setText(nick);
        login.et_pass.setText(pass);
        // Counting toasts first lets the wait end on either outcome: the activity finishing after
        // success, or a new toast after a refusal.
        int toasts = ShadowToast.shownToastCount();
        login.confirm.performClick();
        await(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
        return login;
    }
}
