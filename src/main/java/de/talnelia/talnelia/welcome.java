/*
 * Account selector shown at start. It lists the names stored by saveCredentials and sends the user
 * to FirstStart when there are none. It logs in by posting the chosen name and password to the
 * login form in a WebView placed in this activity. ClassyView watches that WebView and, on the
 * failure page, restarts this activity with ClassyView.CREDENTIALS_FAIL, which onCreate turns into
 * a message naming lastUser. Downloads go to the system DownloadManager once storage write
 * permission is granted.
 */
package de.talnelia.talnelia;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

public class welcome extends AppCompatActivity {

    static public final String USER_SELECTED = "de.talnelia.talnelia.userSelected";
    /**
     * Static so the name chosen in startTalnelia can still be read by the new welcome instance
     * started after a failed login.
     */
    static public String lastUser = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_welcome);

        TextView error = findViewById( R.id.tips);
        error.setVisibility( View.INVISIBLE );

        SharedPreferences preferences = this.getSharedPreferences(this.getString(R.string.users), Context.MODE_PRIVATE);
        Set<String> users = preferences.getStringSet("users", new HashSet<String>());

        // Starting FirstStart does not end this onCreate; the rest still runs and fills an empty
        // spinner.
        if ( users.size() == 0 )
        {
            // No usernames set -> show first page
            Intent i = new Intent(this, FirstStart.class);
            this.startActivity(i);
        }


        Spinner usersSpinner = findViewById(R.id.usersSpinner);
        // Spinner entries follow the set's iteration order.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, users.toArray(new String[users.size()]));
        usersSpinner.setAdapter(arrayAdapter);

        // Login failed
        Intent intent = getIntent();
        String credentialsFail = intent.getStringExtra( ClassyView.CREDENTIALS_FAIL);

        // Only ClassyView sets this extra, when the login page reports a failure; the tip then
        // shows the failure text followed by lastUser.
        if ( credentialsFail != null)
        {
            error.setText(getString( R.string.loginFail) + lastUser );
            error.setVisibility( View.VISIBLE );
        }

    }


    /**
     * Start activity to add a new user
     */
    public void addUser( View v )
    {
        Intent i = new Intent( this, saveCredentials.class);

        this.startActivity(i);
    }

    /**
     * Start activity to edit an exiting user
     */
    public void editUser( View v )
    {
        Intent i = new Intent( this, saveCredentials.class);
        Spinner usersSpinner = findViewById( R.id.usersSpinner  );
        String selectedUser = usersSpinner.getSelectedItem().toString();
        // The selected name makes saveCredentials lock the name field and show the delete button.
        i.putExtra( USER_SELECTED, selectedUser  );

        this.startActivity(i);

    }

    /**
     * Load the registration page to create a new user account
     */
    public void createUser(  View v )
    {


        setContentView(   R.layout.activity_main );

        WebView myWebView = findViewById( R.id.talneliaWeb) ;
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient( new ClassyView( this, findViewById( R.id.talneliaWeb),findViewById( R.id.imageView)));
        myWebView.loadUrl("https://www.talnelia.de/app/register");
    }

    /**
     * Login to Talnelia and start browsing through Talnelia
     */
    public void startTalnelia( View v) {


        Spinner usersSpinner = findViewById( R.id.usersSpinner  );

        String selectedUser = usersSpinner.getSelectedItem().toString();

        ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // save user for situations when login fails
        lastUser = selectedUser;


        SharedPreferences preferences = this.getSharedPreferences(this.getString(R.string.users), Context.MODE_PRIVATE);
        // The password is looked up with the name itself as key, matching how saveCredentials
        // writes it.
        String password = preferences.getString( selectedUser, null);

        // The login runs in this activity's own WebView, so the WebView and spinner image found
        // next come from activity_main.
        setContentView(R.layout.activity_main);

        WebView myWebView = findViewById(R.id.talneliaWeb);
        myWebView.getSettings().setJavaScriptEnabled(true);
        ClassyView wc = new ClassyView(this, findViewById(R.id.talneliaWeb), findViewById(R.id.imageView));
        setDownloadListener( myWebView, this );
        myWebView.setWebViewClient(wc);
        // Both values in the form body are percent-encoded, so "a&b", for example, is sent as
        // "a%26b" and cannot split the fields.
        myWebView.postUrl("https://www.talnelia.de/app/login?nofx=0&submitCredentials=1", ("mail=" + Uri.encode(selectedUser) + "&passwort=" + Uri.encode(password)).getBytes());
    }



    /**
     * Back rebuilds the web page with the download listener and loads the start page instead of
     * leaving the activity.
     */
    public void onBackPressed() {
        setContentView(   R.layout.activity_main );

        WebView myWebView = findViewById( R.id.talneliaWeb) ;
        myWebView.getSettings().setJavaScriptEnabled(true);
        ClassyView wc = new ClassyView( this, findViewById( R.id.talneliaWeb),findViewById( R.id.imageView));
        setDownloadListener( myWebView, this );
        myWebView.setWebViewClient(wc );

        myWebView.loadUrl("https://www.talnelia.de/app");
    }

    /**
     * Keeps the part after the last slash or backslash, so "docs/a.pdf" gives "a.pdf". With
     * neither present, max(-1,-1)+1 = 0 keeps the whole name. An empty result, "." or ".." falls
     * back to a name guessed from the URL and MIME type.
     */
    private static String downloadFileName(String name, String url, String mimetype) {
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            base = URLUtil.guessFileName(url, null, mimetype);
        }
        return base;
    }

    private void setDownloadListener(final WebView myWebView, final AppCompatActivity caller ) {
        myWebView.setDownloadListener(new DownloadListener() {
                @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {

            // requestPermissions returns before the user answers, so the check below passes only
            // if the permission was already granted. The toast asks the user to start the download
            // again.
            if(ActivityCompat.checkSelfPermission(caller, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText( getApplicationContext(), "Download bitte erneut starten!", Toast.LENGTH_LONG).show();
                requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },1024);
            }

            if(ActivityCompat.checkSelfPermission(caller, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(url));

                request.setMimeType(mimetype);
                String cookies = CookieManager.getInstance().getCookie(url);
                // The start index skips the '=' and the opening quote, and the end index drops two
                // trailing characters. For attachment; filename="a.pdf"; the start lands on 'a'
                // and the result is a.pdf. Without an '=', nameStart is 1 and the range check
                // yields an empty name.
                int nameStart = contentDisposition.indexOf("=") + 2;
                String fileName = downloadFileName(
                        nameStart > 1 && nameStart <= contentDisposition.length()-2 ? contentDisposition.substring(nameStart, contentDisposition.length()-2) : "",
                        url, mimetype);

                // The WebView's cookies and user agent are copied so that the download request
                // carries the logged-in session.
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Talnelia Download...");
                request.setTitle(fileName);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                // The file is saved under the public Downloads directory with the derived name.
                // The system service then shows progress and a completion notification.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Talnelia Download...",
                        Toast.LENGTH_LONG).show();
            }


        }
    });
}


}
