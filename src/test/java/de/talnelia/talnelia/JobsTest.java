/*
 * Drives the app's activities under Robolectric and checks what each user action leads to: logins
 * stored in the users preferences, the next activity started, what the WebView loads or posts, and
 * the download requests it queues. The helpers open activities through full setup, drain the
 * application's queue of started intents so each check sees only the newest one, and reach the
 * WebView and its ClassyView client. Tests that need a stored login call save() first, which goes
 * through the saveCredentials screen and expects MainActivity next. The PostingWebView shadow is
 * active only in logIn, through its @Config.
 */
package de.talnelia.talnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

/** Each job of the app, started from its screen as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Base address that every expected load, post and download in these tests is built on; the
     * register, login, forum and download paths are appended to it.
     */
    private static final String APP = "https://www.talnelia.de/app";

    /**
     * setup() takes the activity through create, start, resume and visible, so its click listeners
     * and WebView are in place before a test touches its views.
     */
    private static <T extends Activity> T open(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static <T extends Activity> T open(Class<T> activity) {
        return open(activity, new Intent());
    }

    /** The last activity started since the previous call, or null. */
    private static Intent started() {
        // getNextStartedActivity removes each intent it returns, so looping until null keeps only
        // the newest and clears the queue; a later assertNull(started()) therefore means nothing
        // was started since the previous call.
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    private static void assertStarted(Class<?> activity) {
        Intent i = started();
        assertNotNull(i);
        // Explicit intents name their target by component, so comparing class names identifies the
        // activity without opening it.
        assertEquals(activity.getName(), i.getComponent().getClassName());
    }

    private static SharedPreferences users() {
        Context c = RuntimeEnvironment.getApplication();
        // Same file the app writes: the set of names sits under the key "users" and each password
        // under its stored name, as saveNewLogins checks.
        return c.getSharedPreferences(c.getString(R.string.users), Context.MODE_PRIVATE);
    }

    /** Types the fields of saveCredentials (a null leaves one as it is) and presses a button. */
    private static void fill(saveCredentials s, String user, String password, int button) {
        // The password is always typed before the click; a null user is for the edit screen, where
        // the name field is locked and keeps its text.
        if (user != null) ((EditText) s.findViewById(R.id.username)).setText(user);
        ((EditText) s.findViewById(R.id.password)).setText(password);
        s.findViewById(button).performClick();
    }

    private static void save(String user, String password) {
        fill(open(saveCredentials.class), user, password, R.id.save);
        // Each save must lead to MainActivity; asserting it also drains the started queue before
        // the next step.
        assertStarted(MainActivity.class);
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.talneliaWeb);
    }

    private static ClassyView client(Activity a) {
        // Throws ClassCastException if the activity set another client; assertLoads checks the
        // same type.
        return (ClassyView) shadowOf(web(a)).getWebViewClient();
    }

    private static void assertLoads(Activity a, String url) {
        WebView v = web(a);
        // With a null url this asserts that nothing went through loadUrl, which logIn uses since
        // its page is posted instead.
        assertEquals(url, shadowOf(v).getLastLoadedUrl());
        assertTrue(v.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(v).getWebViewClient() instanceof ClassyView);
    }

    private static WebResourceRequest request(String url) {
        // A dynamic proxy: getUrl answers the parsed url and every other call answers false, so
        // flags such as isForMainFrame read as false for the client.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : false);
    }

    /** Keeps what a WebView posts, which Robolectric's shadow drops. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Overwritten on each post, so they hold only the last one.
         */
        String postedUrl;
        byte[] postData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postData = data;
        }
    }

    @Test
    public void saveNewLogins() {
        open(FirstStart.class).findViewById(R.id.enterCredentials).performClick();
        assertStarted(saveCredentials.class);
        saveCredentials s = open(saveCredentials.class);
        assertEquals("", ((TextView) s.findViewById(R.id.username)).getText().toString());
        assertEquals(View.GONE, s.findViewById(R.id.delete).getVisibility());
        fill(s, "  Anna@Example.DE ", "geheim", R.id.save);
        assertStarted(MainActivity.class);
        assertEquals(Set.of("anna@example.de"), users().getStringSet("users", null));
        assertEquals("geheim", users().getString("anna@example.de", null));

        open(welcome.class).findViewById(R.id.add).performClick();
        assertStarted(saveCredentials.class);
        save("bernd", "pw2");
        Spinner spinner = open(welcome.class).findViewById(R.id.usersSpinner);
        assertEquals(2, spinner.getCount());
        assertEquals(Set.of("anna@example.de", "bernd"),
                Set.of(spinner.getItemAtPosition(0), spinner.getItemAtPosition(1)));
    }

    @Test
    public void emptyNameOrAbortSavesNothing() {
        saveCredentials s = open(saveCredentials.class);
        fill(s, "   ", "geheim", R.id.save);
        assertNull(started());
        fill(s, "anna", "geheim", R.id.abort);
        assertStarted(welcome.class);
        assertTrue(users().getAll().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void changeAndDeleteLogin() {
        save("anna", "pw1");
        save("bernd", "pw2");
        welcome w = open(welcome.class);
        Spinner spinner = w.findViewById(R.id.usersSpinner);
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition("bernd"));
        w.findViewById(R.id.edit).performClick();
        Intent edit = started();
        assertEquals("bernd", edit.getStringExtra(welcome.USER_SELECTED));

        saveCredentials s = open(saveCredentials.class, edit);
        EditText name = s.findViewById(R.id.username);
        assertEquals("bernd", name.getText().toString());
        assertFalse(name.isFocusable());
        assertEquals(s.getString(R.string.changeCredentials),
                ((TextView) s.findViewById(R.id.saveCredentialTitle)).getText().toString());
        assertEquals(View.VISIBLE, s.findViewById(R.id.delete).getVisibility());
        fill(s, null, "neu", R.id.save);
        assertStarted(MainActivity.class);
        assertEquals("neu", users().getString("bernd", null));

        open(saveCredentials.class, edit).findViewById(R.id.delete).performClick();
        assertStarted(MainActivity.class);
        assertEquals(Set.of("anna"), users().getStringSet("users", null));
        assertFalse(users().contains("bernd"));
    }

    @Test
    public void registerNewAccount() {
        welcome w = open(welcome.class);
        w.findViewById(R.id.create).performClick();
        assertLoads(w, APP + "/register");
        FirstStart f = open(FirstStart.class);
        f.findViewById(R.id.createAccount).performClick();
        assertLoads(f, APP + "/register");
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void logIn() {
        save("a&b@x.de", "p@ss&1");
        welcome w = open(welcome.class);
        w.findViewById(R.id.login).performClick();
        PostingWebView posted = Shadow.extract(web(w));
        assertEquals(APP + "/login?nofx=0&submitCredentials=1", posted.postedUrl);
        assertEquals("mail=a%26b%40x.de&passwort=p%40ss%261", new String(posted.postData));
        assertLoads(w, null); // the credentials stay out of every URL
        assertNotNull(shadowOf(web(w)).getDownloadListener());

        client(w).onPageStarted(web(w), APP + "/login?fail=1", null);
        Intent fail = started();
        assertNotNull(fail.getStringExtra(ClassyView.CREDENTIALS_FAIL));
        TextView tips = open(welcome.class, fail).findViewById(R.id.tips);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals(w.getString(R.string.loginFail) + "a&b@x.de", tips.getText().toString());

        client(w).onPageStarted(web(w), APP + "/login", null);
        assertStarted(MainActivity.class);
        client(w).onPageStarted(web(w), APP + "/login?logout", null);
        assertStarted(MainActivity.class);
    }

    @Test
    public void browseTalnelia() {
        welcome w = open(welcome.class);
        w.onBackPressed();
        assertLoads(w, APP);
        FirstStart f = open(FirstStart.class);
        f.onBackPressed();
        assertLoads(f, APP);
        MainActivity m = open(MainActivity.class);
        m.onBackPressed();
        assertLoads(m, APP);
        // Drains the intents from the back presses so the next checks start from an empty queue.
        started();

        WebView v = web(m);
        View image = m.findViewById(R.id.imageView);
        assertTrue(client(m).shouldOverrideUrlLoading(v, request(APP + "/forum")));
        assertEquals(APP + "/forum", shadowOf(v).getLastLoadedUrl());
        assertTrue(client(m).shouldOverrideUrlLoading(v, request("https://example.org/x")));
        Intent other = started();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals(Uri.parse("https://example.org/x"), other.getData());

        client(m).onPageStarted(v, APP + "/forum", null);
        assertEquals(View.GONE, v.getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(Animation.INFINITE, image.getAnimation().getRepeatCount());
        assertNull(started());
        client(m).onPageFinished(v, APP + "/forum");
        assertEquals(View.VISIBLE, v.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
        assertNull(image.getAnimation());
    }

    @Test
    public void connectionLost() {
        MainActivity m = open(MainActivity.class);
        m.onBackPressed();
        started();
        WebView v = web(m);
        ClassyView c = client(m);
        c.onPageStarted(v, APP + "/forum", null);
        c.onReceivedError(v, request(APP + "/forum"), null);
        assertStarted(ConnectionLost.class);
        assertEquals(View.GONE, m.findViewById(R.id.imageView).getVisibility());
        c.onPageFinished(v, APP + "/forum");
        assertEquals(View.GONE, v.getVisibility());

        c.onReceivedHttpError(v, request(APP + "/favicon.ico"), null);
        assertNull(started());
        c.onReceivedHttpError(v, request(APP + "/forum"), null);
        assertStarted(ConnectionLost.class);

        ConnectionLost lost = open(ConnectionLost.class);
        lost.findViewById(R.id.retry).performClick();
        assertStarted(MainActivity.class);
        lost.onBackPressed();
        assertStarted(MainActivity.class);
    }

    @Test
    public void downloadFile() {
        save("anna", "pw1");
        welcome w = open(welcome.class);
        w.findViewById(R.id.login).performClick();
        DownloadListener listener = shadowOf(web(w)).getDownloadListener();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) w.getSystemService(Context.DOWNLOAD_SERVICE));
        String url = APP + "/download?id=7";
        String disposition = "attachment; filename=\"../docs/report.pdf\";";

        listener.onDownloadStart(url, "TestAgent/1", disposition, "application/pdf", 10);
        assertEquals("Download bitte erneut starten!", ShadowToast.getTextOfLatestToast());
        assertTrue(Arrays.asList(shadowOf(w).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(0, downloads.getRequestCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CookieManager.getInstance().setCookie(url, "sid=42");
        listener.onDownloadStart(url, "TestAgent/1", disposition, "application/pdf", 10);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertTrue(request.getRequestHeaders().contains(Pair.create("cookie", "sid=42")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent/1")));
        assertEquals("report.pdf", request.getTitle().toString());
        assertEquals(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
                .buildUpon().appendPath("report.pdf").build(), request.getDestination());

        // With an empty disposition, the title becomes "download.pdf" for a PDF.
        listener.onDownloadStart(url, "TestAgent/1", "", "application/pdf", 10);
        assertEquals("download.pdf", shadowOf(downloads.getRequest(1)).getTitle().toString());
    }
}
