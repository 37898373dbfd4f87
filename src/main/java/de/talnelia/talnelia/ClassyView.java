/*
 * WebViewClient that keeps app pages inside the WebView, hands other links to outside apps, shows
 * a spinning image while a page loads, and moves to other activities on errors or on reaching the
 * login page. The error field links the callbacks. onPageStarted clears it. Each error callback
 * opens ConnectionLost and then sets it. onPageFinished shows the WebView only while it is still
 * 0. Visibility is switched directly on the WebView and image passed to the constructor.
 */
package de.talnelia.talnelia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class ClassyView extends   WebViewClient {

    private Context context;
    private WebView webView;
    private ImageView imageView;
    private Animation rotation;

    private int error;
	
    /**
     * Intent extra key that tells welcome the login failed; welcome checks only that it is
     * present.
     */
    public final static String CREDENTIALS_FAIL = "de.talnelia.talnelia.ClassyView.credentialsFail";
	
    public ClassyView( Context context,
                       WebView webView,
                       ImageView imageView )
    {
        this.context = context;
        this.webView = webView;
        this.imageView = imageView;
        error = 0;
        this.rotation = AnimationUtils.loadAnimation(context, R.anim.spinner);
    }
	
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		
        // This is a substring match on the whole URL, so any address containing the app path loads
        // in place. Returning true below stops the WebView from loading on its own, which is why
        // loadUrl is called here.
        if ( request.getUrl().toString().contains( "talnelia.de/app/" ))
        {
            view.loadUrl(request.getUrl().toString());
        }
        else    // open other links in an external app
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // no app opens this link: stay on the page
            }
        }

        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // There is no main-frame check, so a failed subresource also hides the page and opens
        // ConnectionLost. Setting error to 1 keeps onPageFinished from showing the page again.
        this.webView.setVisibility(View.GONE);
        imageView.clearAnimation();
        imageView.setVisibility(View.GONE);
        Intent i = new Intent( this.context, ConnectionLost.class);
        this.context.startActivity(i);
        this.error = 1;
        super.onReceivedError(view, request, error);
    }

	
    @Override
    public void onPageStarted(
            WebView view,
            String url,
            Bitmap favicon ) {

        this.webView.setVisibility( View.GONE );
        imageView.setVisibility( View.VISIBLE);
        imageView.startAnimation(rotation);
        // Reset so that a new load after an earlier error is shown when it finishes.
        this.error = 0;

        // Both sides are lowercased, so the match ignores case but must be exact. The login page
        // or its logout variant returns to MainActivity, which opens welcome again.
        if ( (url.toLowerCase().equals("https://www.talnelia.de/app/login".toLowerCase())) ||
                (url.toLowerCase().equals("https://www.talnelia.de/app/login?logout".toLowerCase())))
        {
            // go back to MainActivity
            Intent i = new Intent(this.context, MainActivity.class);
            this.context.startActivity(i);
        }
        else if ( (url.toLowerCase().equals("https://www.talnelia.de/app/login?fail=1".toLowerCase())))
        {
            // go back to welcome with credentialsFail
            Intent i = new Intent( this.context, welcome.class);
            i.putExtra( ClassyView.CREDENTIALS_FAIL,"fail");

            this.context.startActivity(i);
        }
        else {
            super.onPageStarted( view, url, favicon );
        }

    }

    @Override
    public void onPageFinished(WebView view, String url) {	
    	
        super.onPageFinished( view, url );

        if ( error == 0){
            this.webView.setVisibility( View.VISIBLE );
            imageView.clearAnimation();
            imageView.setVisibility( View.GONE);
        }
    
    }

    @Override
    public void onReceivedHttpError(
            WebView view,
            WebResourceRequest request,
            WebResourceResponse errorResponse) {

        // Failed favicon requests are ignored so that a missing icon does not abort the page.
        if(!request.getUrl().getPath().contains("favicon"))
        {
            this.webView.setVisibility( View.GONE );
            imageView.clearAnimation();
            imageView.setVisibility( View.GONE);
            Intent i = new Intent( this.context, ConnectionLost.class);
            this.context.startActivity(i);
            this.error = 1;
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }
}
