/*
 * First-run screen that welcome opens when no user is stored. It offers registration in a WebView,
 * entry of existing credentials through saveCredentials, or, on back, the start page in a WebView.
 */
package de.talnelia.talnelia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

public class FirstStart extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_start  );

    }

    public void createAccount( View v)
    {
        // Switching to the activity_main layout provides the WebView and spinner image that
        // ClassyView toggles, so both must be looked up after this call.
        setContentView(   R.layout.activity_main );

        WebView myWebView = findViewById( R.id.talneliaWeb) ;
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient( new ClassyView( this, findViewById( R.id.talneliaWeb),findViewById( R.id.imageView)));
        myWebView.loadUrl("https://www.talnelia.de/app/register");
    }

    public void enterCredentials( View v )
    {
        Intent i = new Intent( this, saveCredentials.class);
        startActivity(i);

    }

    public void onBackPressed() {
        setContentView(   R.layout.activity_main );

        WebView myWebView = findViewById( R.id.talneliaWeb) ;
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient( new ClassyView( this, findViewById( R.id.talneliaWeb),findViewById( R.id.imageView)));
        myWebView.loadUrl("https://www.talnelia.de/app");
    }

}
