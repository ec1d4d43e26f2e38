/*
 * Shows a full-screen portrait sign-in screen that either re-checks stored credentials or takes a
 * nickname and password, posts them to a server script, and opens MainActivity on success. At
 * startup onCreate reads "nick" and "pass" from the "settings" preferences: if a nick is stored
 * and the device is online it hides the form and runs check_pass, otherwise it shows the form or
 * the offline panel. The confirm button resets usage counters and runs login, whose reply decides
 * whether the typed values are saved and MainActivity started. Both tasks share ByPostMethod and
 * ConvertStreamToString, and their results come back on the UI thread to toggle the same views.
 */
package galderio.com.goodappsfy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LoginActivity extends Activity {

    /**
     * nick and pass hold the credentials read from preferences in onCreate; the retry button
     * reuses them, so they are not updated by what the user types afterwards.
     */
    String script_url, nick = "", pass = "";

    Button confirm, btn_try_again;
    EditText et_pass, et_nick;
    LinearLayout BG_LOG, LL_no_inet;
    SharedPreferences SP;
    SharedPreferences.Editor editor;
    AnimationDrawable anim;

    ImageView img_no_inet;
    TextView tv_no_inet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        Typeface tfc = Typeface.createFromAsset(getAssets(), "fonts/12009.ttf");
        BG_LOG = findViewById(R.id.BG_LOG);
        // The cast requires the BG_LOG background in the layout to be an AnimationDrawable; the
        // fade durations set here apply once onStart starts it.
        anim = (AnimationDrawable) BG_LOG.getBackground();
        anim.setEnterFadeDuration(5000);
        anim.setExitFadeDuration(7000);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        et_nick = findViewById(R.id.et_nick);
        et_nick.setHintTextColor(Color.WHITE);
        et_pass = findViewById(R.id.et_pass);
        et_pass.setHintTextColor(Color.WHITE);
        confirm = findViewById(R.id.btn_confirm);

        et_nick.setTypeface(tfc);
        et_pass.setTypeface(tfc);
        confirm.setTypeface(tfc);

        et_nick.setHint(R.string.ru_enternick);
        et_pass.setHint(R.string.ru_enterpass);
        confirm.setText(R.string.ru_confirm);

        LL_no_inet = findViewById(R.id.LL_no_inet);
        btn_try_again = findViewById(R.id.btn_try_again);
        img_no_inet = findViewById(R.id.img_no_inet);
        // The rotation starts at creation and keeps running even while the LL_no_inet panel
        // holding this image is hidden.
        Animation rotate_indefinitely = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_indefinitely);
        img_no_inet.startAnimation(rotate_indefinitely);
        tv_no_inet = findViewById(R.id.tv_no_inet);
        tv_no_inet.setTypeface(tfc);

        // The same endpoint serves both requests, which are told apart by the action field in the
        // form-encoded body.
        script_url = getResources().getString(R.string.script_url);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    // The counters are zeroed before the reply arrives, so they are reset even if
                    // sign-in then fails.
                    NULL_USER_STAT();
                    // Each value goes through form_encode so characters such as & or = cannot
                    // split the body into extra fields; a nick of "a&b" is sent as a%26b.
                    new login().execute(script_url, "action=reg_log&nick=" + form_encode(et_nick.getText().toString()) + "&pass=" + form_encode(et_pass.getText().toString()) + "&device_id=" + form_encode(get_device_id()));
                } else {
                    show_el_no_inet();
                }
            }
        });

        btn_try_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry repeats the stored-credential check rather than the form submission, using
                // the nick and pass loaded at creation.
                if (isOnline()) {
                    hide_el();
                    // Because this runs after hide_el and makes the fields visible again, only the
                    // offline panel disappears while check_pass runs.
                    hide_el_no_inet();
                    new check_pass().execute(script_url, "action=check_pass&nick=" + form_encode(nick) + "&pass=" + form_encode(pass));
                } else {
                    show_el_no_inet();
                }
            }
        });

        // NULL_USER_STAT and the login task write through this shared editor; both only run from
        // clicks, which arrive after onCreate has set it.
        SP = getSharedPreferences("settings", MODE_PRIVATE);
        editor = SP.edit();

        nick = SP.getString("nick", "none");
        pass = SP.getString("pass", "none");
        // A missing key yields the default "none", and an empty stored nick is also treated as not
        // signed in.
        if (nick.equals("none") || nick.length() == 0 || !SP.contains("nick")) {
            show_el();
        } else {
            if (isOnline()) {
                hide_el();
                new check_pass().execute(script_url, "action=check_pass&nick=" + form_encode(nick) + "&pass=" + form_encode(pass));
            } else {
                show_el_no_inet();
            }
        }

    }

    /**
     * The platform always supports UTF-8, so the checked exception is only rethrown unchecked.
     */
    private static String form_encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    void NULL_USER_STAT() {
        editor.putInt("start", 0);
        editor.putInt("tap", 0);
        editor.putInt("time", 0);
        editor.putInt("like", 0);
        editor.apply();
    }

    public void show_el() {
        et_nick.setVisibility(View.VISIBLE);
        et_pass.setVisibility(View.VISIBLE);
        confirm.setVisibility(View.VISIBLE);
    }

    public void hide_el() {
        et_nick.setVisibility(View.INVISIBLE);
        et_pass.setVisibility(View.INVISIBLE);
        confirm.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the no-connection toast and swaps the form for the retry panel; hide_el_no_inet
     * reverses exactly these visibility changes.
     */
    public void show_el_no_inet() {
        SHOW_MSG(getResources().getString(R.string.ru_no_connection));
        et_nick.setVisibility(View.INVISIBLE);
        et_pass.setVisibility(View.INVISIBLE);
        LL_no_inet.setVisibility(View.VISIBLE);
        confirm.setVisibility(View.INVISIBLE);
    }

    public void hide_el_no_inet() {
        et_nick.setVisibility(View.VISIBLE);
        et_pass.setVisibility(View.VISIBLE);
        LL_no_inet.setVisibility(View.INVISIBLE);
        confirm.setVisibility(View.VISIBLE);
    }

    /**
     * Builds "35" followed by thirteen digits, each a Build field's length modulo 10, so the
     * result is always 15 characters; a MANUFACTURER of length 7 adds 7 and a MODEL of length 12
     * adds 2. Devices whose fields have matching lengths produce the same value.
     */
    public String get_device_id() {
        return "35" +
                (Build.BOARD.length() % 10) +
                (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) +
                (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) +
                (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) +
                (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10) +
                (Build.TAGS.length() % 10) +
                (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10);
    }

    /**
     * Saves the text currently in the fields, which check_pass sends on later launches, so this
     * must run while the form still holds the submitted values.
     */
    void regokauthok() {
        SharedPreferences.Editor savepref = getSharedPreferences("settings", MODE_PRIVATE).edit();
        savepref.putString("nick", et_nick.getText().toString());
        savepref.putString("pass", et_pass.getText().toString());
        savepref.apply();

        Intent go = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(go);
        // finish removes the sign-in screen from the back stack once MainActivity is started.
        finish();
    }

    /**
     * Writes par as the UTF-8 request body with 5-second connect and read timeouts and returns the
     * response stream only for HTTP 200; any other status or any exception gives null, which
     * callers turn into their default error string.
     */
    InputStream ByPostMethod(String url, String par) {
        InputStream inStream = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            OutputStream dos = urlConnection.getOutputStream();
            dos.write(par.getBytes("UTF-8"));
            dos.close();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inStream = urlConnection.getInputStream();
            }
        } catch (final Exception ex) {

        }
        return inStream;
    }

    /**
     * Decodes as UTF-8 and joins lines without separators, so a reply of "ok\n" becomes "ok" and
     * matches the equals checks in the tasks; the stream is closed in finally whatever happens
     * while reading.
     */
    String ConvertStreamToString(InputStream stream) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception ex) {
        } finally {
            try {
                stream.close();
            } catch (Exception ex) {
            }
        }

        return sb.toString();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The background animation runs only while the activity is visible and is stopped again in
        // onStop.
        if (anim != null && !anim.isRunning())
            anim.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (anim != null && anim.isRunning())
            anim.stop();
    }

    /**
     * Returns true as soon as any network reported by getAllNetworkInfo is CONNECTED; it returns
     * false when the service or the list is unavailable or when none are connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo[] = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == android.net.NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shows a long toast from a string resource id; SHOW_MSG below does the same for plain text.
     */
    public void SHOW_MSG_res(int r_id) {
        try {
            Toast.makeText(getApplicationContext(), r_id, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Looper.prepare();
            Toast.makeText(getApplicationContext(), r_id, Toast.LENGTH_LONG).show();
            Looper.loop();
        }
    }

    public void SHOW_MSG(String msg) {
        try {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Looper.prepare();
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            Looper.loop();
        }
    }

    /**
     * Sends action=check_pass: a body of "ok" opens MainActivity, "not_ok" reshows the form with
     * an incorrect-credentials toast, and any other reply reshows the form silently.
     */
    private class check_pass extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Kept when ByPostMethod returns null, so a failed request takes the silent branch in
            // onPostExecute.
            String response = "error_check_pass";
            InputStream is = ByPostMethod(params[0], params[1]);
            if (is != null) response = ConvertStreamToString(is);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("ok")) {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else if (result.equals("not_ok")) {
                show_el();
                SHOW_MSG_res(R.string.ru_log_pass_incorrect);
            } else {
                show_el();
            }
        }
    }

    /**
     * Sends action=reg_log, which the server answers with "reg_ok" for a new account or "auth_ok"
     * for an existing one; either one saves the typed credentials and proceeds, and any other
     * reply is shown to the user.
     */
    private class login extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Kept when the request fails, so the user sees "error_login" as the toast text.
            String response = "error_login";
            InputStream is = ByPostMethod(params[0], params[1]);
            if (is != null) response = ConvertStreamToString(is);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("reg_ok")) {
                // Exactly one of reg_ok and auth_ok is set to 1 in preferences, recording which
                // kind of success occurred.
                editor.putInt("reg_ok", 1);
                editor.putInt("auth_ok", 0);
                editor.apply();

                regokauthok();
            } else if (result.equals("auth_ok")) {
                editor.putInt("reg_ok", 0);
                editor.putInt("auth_ok", 1);
                editor.apply();

                regokauthok();
            } else {
                // Both flags are cleared on failure so a stale success from an earlier attempt
                // does not remain stored.
                editor.putInt("reg_ok", 0);
                editor.putInt("auth_ok", 0);
                editor.apply();
                show_el();
                SHOW_MSG(result);
            }
        }
    }

}
