/*
 * Starts the app as the launcher does, with no saved user, and follows each activity it opens: the
 * launch activity opens welcome, which opens FirstStart. Welcome's tips stay invisible, and
 * FirstStart shows both its buttons.
 */
package de.talnelia.talnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does, with no user saved. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLeadsThroughWelcomeToFirstStart() throws Exception {
        // The launch activity is read from the package's manifest, not named here, so the test
        // follows whichever activity is declared as launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(welcome.class.getName(), next.getComponent().getClassName());
        welcome w = Robolectric.buildActivity(welcome.class, next).setup().get();
        // INVISIBLE rather than GONE: without the failure extra that logIn passes, the tips keep
        // their space but show nothing.
        assertEquals(View.INVISIBLE, w.findViewById(R.id.tips).getVisibility());

        next = shadowOf(w).getNextStartedActivity();
        assertEquals(FirstStart.class.getName(), next.getComponent().getClassName());
        FirstStart first = Robolectric.buildActivity(FirstStart.class, next).setup().get();
        Button create = first.findViewById(R.id.createAccount);
        Button enter = first.findViewById(R.id.enterCredentials);
        assertNotNull(create);
        assertNotNull(enter);
        assertEquals(View.VISIBLE, create.getVisibility());
        assertEquals(View.VISIBLE, enter.getVisibility());
    }
}
