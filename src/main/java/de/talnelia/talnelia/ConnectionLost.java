/*
 * Error screen opened by ClassyView after a failed load. Both the back key and retry start
 * MainActivity, which forwards to welcome, so the user lands on the account selector.
 */
package de.talnelia.talnelia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class ConnectionLost extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_lost);


    }


    public void onBackPressed() {
        Intent i = new Intent( this, MainActivity.class);
        this.startActivity(i);
    }



    public void retry( View v)
    {
        Intent i = new Intent( this, MainActivity.class);
        this.startActivity(i);
    }
}
