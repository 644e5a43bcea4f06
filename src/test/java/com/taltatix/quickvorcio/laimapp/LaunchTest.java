/*
 * Runs the app's launch routing under Robolectric, using helpers inherited from AppTest. The first
 * test checks which activities answer the launcher intent. It then walks the first run from
 * SplashActivity through both slides, back to SplashActivity and on to MainActivity's signed-out
 * view, and prints the visible text it reaches. The other tests set the is_started preference to
 * skip that first run. They check what SplashActivity does with a signed-in user, with a user who
 * has no profile yet, and with no user, before it hands over to MainActivity.
 */
package com.taltatix.quickvorcio.laimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Launch routing from the launcher activity. */
public class LaunchTest extends AppTest {

    /** The README's start command: from the launcher intent to the screen it reaches, printed. */
    @Test
    public void startsFromLauncher() {
        // setPackage limits the query to this app, so only its own entry points are compared.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> entries = new ArrayList<>();
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            entries.add(entry.activityInfo.name);
        }
        // SplashActivity, and the lawyer registration as its own entry.
        assertEquals(new HashSet<>(Arrays.asList(SplashActivity.class.getName(), NewLawerActivity.class.getName())),
                new HashSet<>(entries));
        // The launcher intent is reused with its class set, so SplashActivity starts as it would
        // from the home screen.
        SplashActivity splash = start(SplashActivity.class, launcher.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
        Slide_1 slide1 = follow(splash, Slide_1.class);
        // Advances the main looper's clock by five seconds, so anything the slide posts with a
        // shorter delay has run before the next screen is followed.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Slide_2 slide2 = follow(slide1, Slide_2.class);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        SplashActivity again = follow(slide2, SplashActivity.class);
        MainActivity main = follow(again, MainActivity.class);
        // No user is signed in here, so the first run has to end on the signed-out home view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.content_no_loged).getVisibility());
        StringBuilder screen = new StringBuilder("Screen reached: " + main.getClass().getSimpleName() + "\n");
        describe(main.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    /**
     * Depth-first walk that appends the text of each visible, non-empty TextView, buttons
     * included; returning early on a hidden view also skips its whole subtree.
     */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(view.getClass().getSimpleName()).append("] ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static SplashActivity laterLaunch() {
        // commit writes the flag synchronously, so it is already set when the start call creates
        // SplashActivity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.is_started), true).commit();
        return start(SplashActivity.class);
    }

    @Test
    public void laterLaunchLoadsTheProfileIntoMainActivity() {
        signInUser("ana@example.com", "nombre", "Ana", "apellido", "Paz", "dni", "123");
        // inputName is static and may hold a value from an earlier test; clearing it makes the
        // next assertion prove that SplashActivity set it.
        MainActivity.inputName = null;
        Activity splash = laterLaunch();
        assertEquals("Ana", MainActivity.inputName);
        assertEquals("Paz", MainActivity.inputLastName);
        assertEquals("123", MainActivity.inputDNI);
        assertTrue(splash.isFinishing());
        started(splash, MainActivity.class);
    }

    @Test
    public void newUserGetsProfileFromAccountAndWelcomeMessage() {
        String uid = signInUser("new@example.com");
        Activity splash = laterLaunch();
        DataSnapshot user = read("usuario/" + uid);
        assertEquals("new@example.com", user.child("email").getValue(String.class));
        // The message key is generated, so the single expected message is taken as the first
        // child.
        DataSnapshot message = user.child("mensaje").getChildren().iterator().next();
        assertEquals(splash.getString(R.string.first_message), message.child("texto").getValue(String.class));
        assertEquals(false, message.child("autor").getValue(Boolean.class));
        assertEquals(false, message.child("leido").getValue(Boolean.class));
        assertTrue(message.child("escrito_en").getValue(Long.class) > 0);
        started(splash, MainActivity.class);
    }

    @Test
    public void signedOutLaterLaunchGoesStraightToMainActivity() {
        Activity splash = laterLaunch();
        started(splash, MainActivity.class);
        assertFalse(read("usuario").exists());
    }
}
