/*
 * Base class for Robolectric tests of the app's screens and its Firebase data. Before each test it
 * resets the database, the auth state and the static fields that screens share, so nothing carries
 * over from one test to the next. Screens are taken through their full start-up and then the main
 * looper is drained, so listeners and posted work have run before a test asserts anything. started
 * and follow check which screen an activity opened and launch it with that same intent, chaining
 * screens as the system would. ref, read and signInUser write and inspect database paths directly.
 */
package com.taltatix.quickvorcio.laimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps: a clean database and auth per test, starting screens as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void cleanState() {
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
        // UserList, Chat, AdminChat and MainActivity keep static fields that outlive any one
        // activity. They are cleared here, or a list filled or an input set by one test would
        // still be there in the next.
        UserList.items.clear();
        UserList.userSelected = null;
        Chat.active = false;
        AdminChat.active = false;
        MainActivity.inputEmail = MainActivity.inputName = MainActivity.inputLastName = null;
        MainActivity.inputPhone = MainActivity.inputState = MainActivity.inputPassword = null;
        MainActivity.inputDNI = MainActivity.inputYearsOld = null;
    }

    static void idle() {
        // Runs every task already queued on the main looper. read depends on this to have its
        // callback delivered, and the other helpers call it so that work set off by a start or a
        // click is finished when they return.
        ShadowLooper.idleMainLooper();
    }

    static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible. Draining
        // the looper afterwards lets listeners attached during those steps deliver their first
        // data.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The intent that from started last, checked to open type. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        // getNextStartedActivity removes the intent it returns, so each started intent can be
        // checked only once, and a later call yields the next one or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Starts the screen that from opened, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Starting the target with the recorded intent keeps its extras and flags, for example the
        // uid extra that AdminChat is opened with.
        return start(type, started(from, type));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The click may post work or trigger database writes; draining afterwards makes their
        // effects visible to the assertion that follows.
        idle();
    }

    static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** What the database holds at path, read as the app reads it. */
    static DataSnapshot read(String path) {
        // A one-element array lets the anonymous listener hand the snapshot out. If no callback
        // has fired by the end of idle(), the method returns null.
        final DataSnapshot[] result = new DataSnapshot[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return result[0];
    }

    /** Signs in a new email user whose profile node holds the given fields, pairs of key, value. */
    static String signInUser(String email, String... profile) {
        // The call is not awaited, so the next line depends on the created user already being the
        // current user. The password is fixed because no test signs in by password again.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // profile is read as key, value pairs: ("nombre", "Ana") writes usuario/<uid>/nombre =
        // "Ana". An odd number of arguments fails with an index error on the last key.
        for (int i = 0; i < profile.length; i += 2) {
            ref("usuario/" + uid + "/" + profile[i]).setValue(profile[i + 1]);
        }
        idle();
        return uid;
    }
}
