/*
 * Edits the stored account list in private SharedPreferences. It keeps a string set under "users"
 * that holds lowercased names, plus one string entry per name that holds its password. It opens
 * empty to add a user, or with welcome.USER_SELECTED to change one. Save and delete both end by
 * starting MainActivity, which leads back to welcome.
 */
package de.talnelia.talnelia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * Activity for editing and saving the user credentials
 */
public class saveCredentials extends AppCompatActivity {




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_save_credentials);

        Intent i = getIntent();
        // Null when started from addUser or FirstStart, so the form stays blank for a new user.
        String userToChange = i.getStringExtra( welcome.USER_SELECTED);

        if ( userToChange != null )
        {
            // disable username for editing
            EditText u = findViewById( R.id.username );
            u.setText( userToChange );
            // The name is the key of the password entry, so it is locked here and saving only
            // replaces that user's password.
            u.setFocusable( false );

            // change activity title
            TextView t = findViewById( R.id.saveCredentialTitle);
            t.setText( getString( R.string.changeCredentials) );

            // an existing user can be deleted
            Button b = findViewById( R.id.delete);
            b.setVisibility(View.VISIBLE);
        }

    }

    public void onChangeUserName( View v)
    {

    }
    /**
     * Abort editing and saving the user credentials and go back to welcome activity
     */
    public void abort( View v)
    {
        Intent i = new Intent( this, welcome.class);
        this.startActivity(i);

    }

    /**
     * Saves the user credentials and goes back to the main activity
     */
    public void saveUserCredentials( View v ) {

        SharedPreferences preferences = this.getSharedPreferences(this.getString(R.string.users), Context.MODE_PRIVATE);
        Set<String> users = preferences.getStringSet("users", new HashSet<String>());

        EditText et = findViewById( R.id.username );
        // Trimming and lowercasing give one key per account; for example, " Bob " and "bob" are
        // both stored under "bob".
        String username = et.getText().toString().trim().toLowerCase();
        et = findViewById( R.id.password);
        String password = et.getText().toString();

        // An empty name returns without writing or leaving the screen; an empty password is stored
        // as it is.
        if ( username.isEmpty() )
        {
            return;
        }


        SharedPreferences.Editor prefEditor = preferences.edit();
        // The set changes only for a new name; a known name just has its password overwritten
        // below.
        if (!users.contains(username)) {
            users.add(username);
            prefEditor.putStringSet("users", users);
        }
        prefEditor.putString(username, password);
        prefEditor.apply();


        // Start Talnelia
        Intent i = new Intent( this, MainActivity.class);
        this.startActivity(i);
    }

    /**
     * Deletes the saved user credentials and goes back to the main activity
     */
    public void deleteUserCredentials( View v )
    {
        SharedPreferences preferences = this.getSharedPreferences(this.getString(R.string.users), Context.MODE_PRIVATE);
        Set<String> users = preferences.getStringSet("users", new HashSet<String>());

        EditText et = findViewById( R.id.username );
        // Lowercased as on save, so the removal matches the stored key. Removing a name that is
        // not stored leaves both the set and the entries unchanged.
        String username = et.getText().toString().toLowerCase() ;

        users.remove( username );
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putStringSet("users", users);
        prefEditor.remove( username);
        prefEditor.apply();


        // Start Talnelia
        Intent i = new Intent( this, MainActivity.class);
        this.startActivity(i);
    }
}
