/*
 * Checks under Robolectric that whatever activity the manifest declares as launcher opens on the
 * login form, with email, password and login button visible and loading hidden.
 */
package com.jalmebex.sympla;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;


import br.com.jalmebex.sympla.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherActivityShowsTheLoginForm() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the package's launch intent, not from a fixed name, so the test
        // follows the manifest's launcher entry.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        // setup() runs create, start and resume before any view is checked.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLoginInfo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtEmail).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtPassword).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
        // The loading layout must be GONE at start, not merely INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutLoading).getVisibility());
    }
}
