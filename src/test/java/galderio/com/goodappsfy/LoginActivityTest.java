/*
 * Drives LoginActivity against the live server process. It covers the launcher entry and its form,
 * registration and login of a nick with the values saved in settings, and refusals that keep the
 * form. It also covers the background check of a saved nick and pass on later starts, and the
 * offline panel with its retry button.
 */
package galderio.com.goodappsfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {

    @Test
    public void launcherShowsLoginForm() {
        // Checks that the manifest's launcher intent names LoginActivity, then starts the form
        // from that same intent.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        assertEquals(View.VISIBLE, login.et_nick.getVisibility());
        assertEquals(context().getString(R.string.ru_enternick), login.et_nick.getHint().toString());
        assertEquals(context().getString(R.string.ru_enterpass), login.et_pass.getHint().toString());
        assertEquals(context().getString(R.string.ru_confirm), login.confirm.getText().toString());
        assertEquals(View.INVISIBLE, login.LL_no_inet.getVisibility());
        assertTrue(login.anim.isRunning());
    }

    @Test
    public void registeringNewNickSavesItAndOpensMain() throws Exception {
        // A fresh server has no users, so this nick is new and the answer is reg_ok, which the
        // test expects to be stored as reg_ok 1 along with the nick and pass.
        LoginActivity login = confirm("anna", "secret");

        assertTrue(login.isFinishing());
        assertStartedMain();
        assertEquals("anna", settings().getString("nick", null));
        assertEquals("secret", settings().getString("pass", null));
        assertEquals(1, settings().getInt("reg_ok", 0));
    }

    @Test
    public void knownNickLogsInAndRefusalsKeepTheForm() throws Exception {
        confirm("anna", "secret");
        assertStartedMain();

        // Confirming the same pair again gets auth_ok from the server; the saved flags then read
        // auth_ok 1 and reg_ok 0.
        assertTrue(confirm("anna", "secret").isFinishing());
        assertStartedMain();
        assertEquals(1, settings().getInt("auth_ok", 0));
        assertEquals(0, settings().getInt("reg_ok", 1));

        // A wrong pass for an existing nick: the server's refusal text is shown as a toast and the
        // form stays visible.
        LoginActivity wrong = confirm("anna", "wrong");
        assertFalse(wrong.isFinishing());
        assertEquals("Неверный пароль для этого ника", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, wrong.et_nick.getVisibility());

        // An empty nick is refused with the server's own message; started() is null because the
        // earlier main-screen intents were already taken and nothing new was started.
        assertFalse(confirm("", "secret").isFinishing());
        assertEquals("Введите ник и пароль", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void laterStartChecksSavedNickAndPass() throws Exception {
        confirm("anna", "secret");
        assertStartedMain();

        // With a saved nick the form stays hidden while the saved pair is checked in the
        // background, and the activity finishes on success.
        LoginActivity later = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.INVISIBLE, later.et_nick.getVisibility());
        await(later::isFinishing);
        assertStartedMain();

        // Changing the saved pass makes that check fail, after which the form is shown again along
        // with the incorrect-login toast.
        settings().edit().putString("pass", "changed").commit();
        LoginActivity refused = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(() -> refused.et_nick.getVisibility() == View.VISIBLE);
        assertEquals(context().getString(R.string.ru_log_pass_incorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isFinishing());
    }

    @Test
    public void offlineShowsPanelAndTryAgainRechecks() throws Exception {
        confirm("anna", "secret");
        assertStartedMain();
        // Going offline after a successful login means the next start, which has a saved nick,
        // finds no connection and shows the panel.
        setOnline(false);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(context().getString(R.string.ru_no_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.LL_no_inet.getVisibility());

        // Back online, the retry button runs the check again, which now reaches the server and
        // opens the main screen.
        setOnline(true);
        login.btn_try_again.performClick();
        await(login::isFinishing);
        assertStartedMain();
    }
}
