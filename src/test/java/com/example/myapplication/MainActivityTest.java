/*
 * Robolectric tests that drive MainActivity's login screen and check what it shows, stores and
 * starts. Most tests start a local HTTP server on a fresh loopback port, type the three fields and
 * tap login. They then poll the main looper until WebViewActivity is started for a result or a
 * toast appears, and check the toast, the "serverInfo" preferences and the intent's extras. Logout
 * tests run WebViewActivity with that same intent and feed its result back, after which the login
 * page must show again.
 */
package com.example.myapplication;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import stubs.ManagementServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both values pass the field patterns, as the field test checks, so a login with them gets
     * past validation.
     */
    private static final String ACCOUNT = "admin@company.com";
    private static final String PASSWORD = "Passw0rd/#";
    // SHA-256 of PASSWORD, as the stand-in computes it, and the Basic credentials of ACCOUNT:PASSWORD
    private static final String ENCRYPTED = "f33f23440035915991a2e90c1828b3852ca8cff9b72561d9d4fd6d37decc60c6";
    private static final String BASIC = "YWRtaW5AY29tcGFueS5jb206UGFzc3cwcmQvIw==";
    private static int nextPort = 8100;

    @Test
    public void loginScreenOpensInTheStoredLanguage() {
        // Putting a null Language removes it, so the first case checks the default label, in
        // Simplified Chinese. Each case commits before a fresh activity starts, so that activity
        // reads the new value.
        String[][] cases = {{null, "登录"}, {"zh-TW", "登入"}, {"en", "Login"}};
        for (String[] c : cases) {
            prefs().edit().putString("Language", c[0]).commit();
            Button login = start(null).findViewById(R.id.login);
            assertEquals(c[1], login.getText().toString());
        }
    }

    @Test
    public void eachFieldShowsItsErrorWhileItsPatternFailsAndItsEmptyTextWhileBlank() {
        MainActivity a = start(null);
        int[][] views = {{R.id.etServer, R.id.errorServer, R.id.emptyServer},
                {R.id.etAccount, R.id.errorAccount, R.id.emptyAccount},
                {R.id.etPassword, R.id.errorPassword, R.id.emptyPassword}};
        String[][] values = {{"http://localhost:8080", "http://127.0.0.1:8080"},
                {"admin@company.example", ACCOUNT}, {"Passw0rd", PASSWORD}};
        for (int i = 0; i < 3; i++) {
            EditText field = a.findViewById(views[i][0]);
            // Calls the blur listener directly instead of moving focus; a blank field must then
            // show its empty text.
            field.getOnFocusChangeListener().onFocusChange(field, false);
            assertEquals(VISIBLE, a.findViewById(views[i][2]).getVisibility());
            // From here on only setText drives the views, so the checks must run as the text
            // changes, not on blur.
            field.setText(values[i][0]);
            assertEquals(VISIBLE, a.findViewById(views[i][1]).getVisibility());
            assertEquals(GONE, a.findViewById(views[i][2]).getVisibility());
            field.setText(values[i][1]);
            assertEquals(GONE, a.findViewById(views[i][1]).getVisibility());
            field.setText("");
            assertEquals(GONE, a.findViewById(views[i][1]).getVisibility());
            assertEquals(VISIBLE, a.findViewById(views[i][2]).getVisibility());
        }
    }

    @Test
    public void anInvalidFieldToastsAndSendsNoRequest() {
        MainActivity a = start(null);
        fill(a, "http://127.0.0.1:8080", "password");
        a.findViewById(R.id.login).performClick();
        assertEquals(a.getString(R.string.validateError), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void goodCredentialsAreStoredAndOpenThePortal() throws Exception {
        String server = managementServer(ACCOUNT + ":" + PASSWORD);
        MainActivity a = start(null);
        IntentForResult web = login(a, server, PASSWORD);
        SharedPreferences p = prefs();
        assertEquals(server, p.getString("Server", null));
        assertEquals(ACCOUNT, p.getString("Account", null));
        assertEquals(PASSWORD, p.getString("Password", null));
        assertEquals(ENCRYPTED, p.getString("EncryptPassword", null));
        // The spinner was created and then dismissed once the requests finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MainActivity.FUNC_LOGIN, web.requestCode);
        assertEquals(WebViewActivity.class.getName(), web.intent.getComponent().getClassName());
        Bundle extras = web.intent.getExtras();
        // WebViewActivity reads only server and base64Encode; the other three are checked as
        // MainActivity passes them.
        String[] expected = {server, ACCOUNT, PASSWORD, ENCRYPTED, BASIC};
        String[] keys = {"server", "account", "password", "encryptPassword", "base64Encode"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(expected[i], extras.getString(keys[i]));
        }
    }

    @Test
    public void anAccountThatNeedsTwoFactorSignInGetsThrough() throws Exception {
        // The leading + makes the server answer the login with 401 and a two-factor header, and
        // this must still end in WebViewActivity.
        String server = managementServer("+" + ACCOUNT + ":" + PASSWORD);
        IntentForResult web = login(start(null), server, PASSWORD);
        assertEquals(ENCRYPTED, web.intent.getStringExtra("encryptPassword"));
    }

    @Test
    public void longCredentialsStillSignIn() throws Exception {
        // PASSWORD is 10 characters, so this one is 60. account:password is then 78 bytes, which
        // Base64 turns into 104 characters.
        String password = PASSWORD + "0123456789".repeat(5);
        assertNotNull(login(start(null), managementServer(ACCOUNT + ":" + password), password));
    }

    @Test
    public void aWrongPasswordToastsAndStoresNothing() throws Exception {
        String server = managementServer(ACCOUNT + ":" + PASSWORD);
        MainActivity a = start(null);
        assertNull(login(a, server, "Wr0ngPassword!"));
        assertEquals(a.getString(R.string.inputError), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("Account"));
    }

    @Test
    public void aFailingEncryptPasswordCallToasts() throws Exception {
        int port = freePort();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Paths ending in /login get 200 and all others get 500, so the login step succeeds and
        // the following request fails. The length 2 matches the body {}.
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/login") ? 200 : 500, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        http.start();
        MainActivity a = start(null);
        assertNull(login(a, "http://127.0.0.1:" + port, PASSWORD));
        assertEquals(a.getString(R.string.encryptError), ShadowToast.getTextOfLatestToast());
        http.stop(0);
    }

    @Test
    public void aQrLinkLogsInAtOnceAndALogoutShowsTheLoginPage() throws Exception {
        String server = managementServer(ACCOUNT + ":" + PASSWORD);
        // The query names are server, username and password, and start hands this ACTION_VIEW
        // intent to MainActivity as its launch intent.
        Uri link = Uri.parse("myapplication://login").buildUpon().appendQueryParameter("server", server)
                .appendQueryParameter("username", ACCOUNT).appendQueryParameter("password", PASSWORD).build();
        MainActivity a = start(new Intent(Intent.ACTION_VIEW, link));
        // No tap happens: the link alone must lead to WebViewActivity.
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        logout(a, shadowOf(a).getNextStartedActivityForResult());
        assertLoginPage(a, server);
    }

    @Test
    public void aRememberedLoginOpensThePortalSignedInUntilLogout() {
        // With all four values stored, setup alone must start WebViewActivity, which is read back
        // below without waiting.
        prefs().edit().putString("Server", "http://127.0.0.1:8080").putString("Account", ACCOUNT)
                .putString("Password", PASSWORD).putString("EncryptPassword", ENCRYPTED).commit();
        MainActivity a = start(null);
        WebView portal = logout(a, shadowOf(a).getNextStartedActivityForResult());
        // Robolectric's WebView only records the URL and headers, so nothing needs to listen on
        // port 8080.
        assertEquals("http://127.0.0.1:8080", shadowOf(portal).getLastLoadedUrl());
        assertEquals("Basic " + BASIC, shadowOf(portal).getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals("http://127.0.0.1:8080", prefs().getString("Server", null));
        assertFalse(prefs().contains("Account") || prefs().contains("Password") || prefs().contains("EncryptPassword"));
        assertLoginPage(a, "http://127.0.0.1:8080");
    }

    // opens WebViewActivity as MainActivity asked, chooses its Logout action and hands its result back
    private static WebView logout(MainActivity a, IntentForResult web) {
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, web.intent).setup().get();
        // Index 0 is the only item WebViewActivity adds: its logout action.
        shadowOf(w).clickMenuItem(0);
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        // receiveResult matches the sent intent to its request code and calls MainActivity's
        // onActivityResult with it.
        shadowOf(a).receiveResult(web.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        return (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void assertLoginPage(MainActivity a, String server) {
        assertEquals(server, ((EditText) a.findViewById(R.id.etServer)).getText().toString());
        assertEquals("", ((EditText) a.findViewById(R.id.etAccount)).getText().toString());
        assertEquals("", ((EditText) a.findViewById(R.id.etPassword)).getText().toString());
        // MainActivity must not open the portal again after the logout result.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    // types the fields, taps login and waits for WebViewActivity or a toast; null when no activity is started
    private static IntentForResult login(MainActivity a, String server, String password) throws Exception {
        fill(a, server, password);
        a.findViewById(R.id.login).performClick();
        // Any toast also ends the wait, so a failing login returns as soon as the toast appears
        // rather than after the full timeout.
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private static void fill(MainActivity a, String server, String password) {
        ((EditText) a.findViewById(R.id.etServer)).setText(server);
        ((EditText) a.findViewById(R.id.etAccount)).setText(ACCOUNT);
        ((EditText) a.findViewById(R.id.etPassword)).setText(password);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after about 10 seconds (400 times 25 ms) without failing, so the caller's
        // assertions catch the timeout. Idling the main looper runs the callbacks that Volley
        // posts there.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static MainActivity start(Intent intent) {
        // setup takes the activity through create, start, resume and visible, as a real launch
        // would.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static SharedPreferences prefs() {
        // The same preference file that WebViewActivity clears on logout.
        return RuntimeEnvironment.getApplication().getSharedPreferences("serverInfo", Context.MODE_PRIVATE);
    }

    // the Server field takes only a four-digit port
    private static int freePort() throws Exception {
        while (true) {
            // The socket closes on leaving the try, which frees the port for the caller to bind. A
            // port in use throws, and the loop moves on to the next number.
            try (ServerSocket socket = new ServerSocket(nextPort++, 50, InetAddress.getLoopbackAddress())) {
                return socket.getLocalPort();
            } catch (java.io.IOException inUse) {
                // try the next one
            }
        }
    }

    private static String managementServer(String account) throws Exception {
        int port = freePort();
        // Starts the server in this JVM. Its accept loop runs on its own thread, so it answers the
        // app's requests while the test waits.
        ManagementServer.main(new String[] {String.valueOf(port), account});
        return "http://127.0.0.1:" + port;
    }
}
