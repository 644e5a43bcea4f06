/*
 * Exercises the app's sign-in flows under Robolectric against the in-memory Firebase stubs, using
 * AppTest's helpers for starting activities, typing, clicking and reading the database. Each test
 * reaches a form the way the app does and fills it through the field-id arrays. It then checks the
 * account FirebaseAuth holds, the user node under usuario/<uid>, the toasts, and the services and
 * activities started or finished. The private assertions hold the checks that recur: the single
 * welcome message, MyService being stopped or started, and the static MainActivity fields cleared
 * on sign-out. eachRequired drives the required-field rule for all three forms.
 */
package com.taltatix.quickvorcio.laimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Anonymous, Google and email sign-in, sign-up, password reset, sign-out, profile edit. */
public class SignInTest extends AppTest {

    /**
     * Required fields of the anonymous form, in the order fill takes its values; the age field is
     * left out because it is optional.
     */
    private static final int[] ANONIMUS = {R.id.anonimus_name, R.id.anonimus_last_name, R.id.anonimus_dni,
            R.id.anonimus_state, R.id.anonimus_email, R.id.anonimus_phone};
    private static final int[] SIGN_UP = {R.id.name, R.id.last_name, R.id.phone, R.id.state, R.id.email, R.id.password};
    /**
     * Profile fields in the same order as the shown values listed in the profile-edit test.
     */
    private static final int[] PROFILE = {R.id.name, R.id.last_name, R.id.phone, R.id.state, R.id.dni, R.id.yaers_old};

    /** Login as the app opens it: the home's login button, once the first-run slides are over. */
    private static Login login() {
        Main main = start(Main.class);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        click(main, R.id.login_show_msg);
        return follow(main, Login.class);
    }

    /** ProfileActivity as the signed-in home opens it. */
    private static ProfileActivity profile() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.profile);
        return follow(main, ProfileActivity.class);
    }

    /**
     * Pairs ids with values by position: extra values are ignored, and fewer values than ids throw
     * ArrayIndexOutOfBoundsException.
     */
    private static void fill(Activity activity, int[] ids, String... values) {
        for (int i = 0; i < ids.length; i++) type(activity, ids[i], values[i]);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static FirebaseUser user() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * pairs alternates key and expected value, so "nombre", "Ana" checks that child nombre equals
     * Ana; the key is also the failure message, and an odd count throws at the missing value.
     */
    private static void assertFields(DataSnapshot node, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            assertEquals(pairs[i], pairs[i + 1], node.child(pairs[i]).getValue(String.class));
        }
    }

    /**
     * Fails if there is no message (next throws NoSuchElementException) or more than one; the
     * message must carry the app's first_message text, with autor and leido both false.
     */
    private static void assertWelcome(Activity activity, DataSnapshot user) {
        Iterator<DataSnapshot> messages = user.child("mensaje").getChildren().iterator();
        DataSnapshot message = messages.next();
        assertFalse("one welcome message only", messages.hasNext());
        assertEquals(activity.getString(R.string.first_message), message.child("texto").getValue(String.class));
        assertEquals(false, message.child("autor").getValue(Boolean.class));
        assertEquals(false, message.child("leido").getValue(Boolean.class));
    }

    private static void assertService(Intent intent) {
        assertEquals(MyService.class.getName(), intent.getComponent().getClassName());
    }

    /** Each field left empty alone is flagged "Necesario" and the form is not sent. */
    private static void eachRequired(Activity form, int send, int... ids) {
        for (int empty : ids) {
            for (int id : ids) type(form, id, id == empty ? "" : "x");
            click(form, send);
            assertEquals("Necesario", String.valueOf(((EditText) form.findViewById(empty)).getError()));
            assertFalse(form.isFinishing());
        }
    }

    @Test
    public void anonymousSignInWritesProfileAndWelcome() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.ingresar);
        fill(main, ANONIMUS, "Ana", "Paz", "123", "Salta", "ana@example.com", "555");
        // Age is typed apart from the ANONIMUS fields, yet it is still expected as edad.
        type(main, R.id.anonimus_years_old, "30");
        click(main, R.id.iniciarAnonimamente);
        DataSnapshot node = read("usuario/" + user().getUid());
        assertFields(node, "nombre", "Ana", "apellido", "Paz", "dni", "123", "provincia", "Salta",
                "email", "ana@example.com", "telefono", "555", "edad", "30");
        assertWelcome(main, node);
    }

    @Test
    public void googleSignInStartsSplashAsNewTaskAndFailureToasts() throws Exception {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.ingresar);
        click(main, R.id.sig_in_google);
        // Request code 1 is what the activity uses for Google sign-in; the results below are fed
        // back with it.
        assertEquals(1, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // Play services' part: first a failed sign-in, then a successful one.
        main.onActivityResult(1, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED)));
        // idle lets the task listeners, which the stubs run on the main thread, deliver the toast
        // and the user before the checks.
        idle();
        assertEquals("Fallo al iniciar sesión.", ShadowToast.getTextOfLatestToast());
        assertNull(user());
        // An ID token shaped like a JWT: its middle part is unpadded URL-safe base64 of the
        // claims, which the stub GoogleAuthProvider reads for the user's email and name.
        String claims = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"email\":\"ana@gmail.com\",\"name\":\"Ana Paz\"}".getBytes(StandardCharsets.UTF_8));
        // expirationTime is in seconds: the current time in milliseconds divided by 1000, plus
        // 3600 for one hour.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "g1")
                .put("tokenId", "h." + claims + ".s").put("email", "ana@gmail.com").put("displayName", "Ana Paz")
                .put("expirationTime", System.currentTimeMillis() / 1000 + 3600).put("obfuscatedIdentifier", "g1")
                .put("grantedScopes", new JSONArray().put("email")).toString());
        main.onActivityResult(1, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS).putExtra("googleSignInAccount", account));
        idle();
        assertEquals(Collections.singletonList("google.com"), user().getProviders());
        assertEquals("ana@gmail.com", MainActivity.inputEmail);
        assertEquals("Ana Paz", MainActivity.inputName);
        // Masking makes other flags irrelevant while still requiring both NEW_TASK and CLEAR_TASK.
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newTask, started(main, SplashActivity.class).getFlags() & newTask);
    }

    @Test
    public void emailSignUpWritesUserRestartsServiceAndFormReturnsOnUsedEmail() {
        signInUser("used@example.com");
        FirebaseAuth.getInstance().signOut();
        Login login = login();
        click(login, R.id.sig_up);
        fill(login, SIGN_UP, "Ana", "Paz", "555", "Salta", "used@example.com", "secret1");
        click(login, R.id.really_sig_up);
        assertEquals("Fallo al crear cuenta", ShadowToast.getTextOfLatestToast());
        assertNull(user());
        // After the failed sign-up the form is back with what was typed, so only the email and
        // password need changing.
        assertEquals("Ana", text(login, R.id.name));
        assertEquals("Salta", text(login, R.id.state));
        type(login, R.id.email, "ana@example.com");
        type(login, R.id.password, "secret2");
        // Clears the services started so far, so the stop-then-start pair checked below belongs to
        // this sign-up.
        shadowOf(login).clearStartedServices();
        click(login, R.id.really_sig_up);
        assertEquals("ana@example.com", user().getEmail());
        DataSnapshot node = read("usuario/" + user().getUid());
        assertFields(node, "nombre", "Ana", "apellido", "Paz", "telefono", "555", "provincia", "Salta",
                "email", "ana@example.com");
        // timestamp only has to be a positive number, as a write time would be.
        assertTrue(node.child("timestamp").getValue(Long.class) > 0);
        assertWelcome(login, node);
        assertService(shadowOf(login).getNextStoppedService());
        assertService(shadowOf(login).getNextStartedService());
        assertTrue(login.isFinishing());
    }

    @Test
    public void emailSignInFinishesAndWrongPasswordBringsFormBack() {
        signInUser("ana@example.com");
        FirebaseAuth.getInstance().signOut();
        Login login = login();
        click(login, R.id.sig_in);
        type(login, R.id.email, "ana@example.com");
        type(login, R.id.password, "wrong");
        click(login, R.id.really_sig_in);
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertNull(user());
        assertFalse(login.isFinishing());
        type(login, R.id.email, "ana@example.com");
        type(login, R.id.password, "secret1");
        click(login, R.id.really_sig_in);
        assertEquals("ana@example.com", user().getEmail());
        assertTrue(login.isFinishing());
    }

    @Test
    public void passwordResetFromProfile() {
        signInUser("ana@example.com", "nombre", "Ana");
        ProfileActivity profile = profile();
        click(profile, R.id.sig_forgot);
        Login login = follow(profile, Login.class);
        type(login, R.id.email, "nobody@example.com");
        click(login, R.id.really_sig_forgot);
        assertEquals("Error en el email", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        type(login, R.id.email, "ana@example.com");
        click(login, R.id.really_sig_forgot);
        assertEquals("Email enviado", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    /**
     * Sign-out must leave no user, stop MyService, reset all eight static input fields to the
     * empty string rather than null, and restart at SplashActivity.
     */
    private static void assertSignedOut(Activity from) {
        assertNull(user());
        assertService(shadowOf(from).getNextStoppedService());
        for (String value : new String[] {MainActivity.inputEmail, MainActivity.inputName, MainActivity.inputLastName,
                MainActivity.inputPhone, MainActivity.inputState, MainActivity.inputPassword, MainActivity.inputDNI,
                MainActivity.inputYearsOld}) {
            assertEquals("", value);
        }
        started(from, SplashActivity.class);
        assertTrue(from.isFinishing());
    }

    @Test
    public void signOutFromHomeAndFromProfile() {
        signInUser("ana@example.com", "nombre", "Ana");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.sig_out);
        assertSignedOut(main);
        // A second account is signed in, so the profile screen's sign-out is checked from a fresh
        // signed-in state.
        signInUser("bea@example.com", "nombre", "Bea");
        ProfileActivity profile = profile();
        click(profile, R.id.sig_out);
        assertSignedOut(profile);
    }

    @Test
    public void profileEditSavesSixFieldsAndAccountEmail() {
        // The slash path nests a message under the user; it is read back after saving to show that
        // the save did not replace the whole user node and wipe the message.
        String uid = signInUser("ana@example.com", "nombre", "Ana", "apellido", "Paz", "telefono", "555",
                "provincia", "Salta", "dni", "123", "edad", "30", "mensaje/m1/texto", "Hola");
        ProfileActivity profile = profile();
        String[] shown = {"Ana", "Paz", "555", "Salta", "123", "30"};
        for (int i = 0; i < PROFILE.length; i++) assertEquals(shown[i], text(profile, PROFILE[i]));
        type(profile, R.id.name, "Bea");
        click(profile, R.id.save_profile);
        // email is not a profile field; its expected value comes from the signed-in account.
        assertFields(read("usuario/" + uid), "nombre", "Bea", "apellido", "Paz", "telefono", "555",
                "provincia", "Salta", "dni", "123", "edad", "30", "email", "ana@example.com");
        assertEquals("Hola", read("usuario/" + uid + "/mensaje/m1/texto").getValue(String.class));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void anonymousFormNeedsSixFieldsButNotAge() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.ingresar);
        // eachRequired ends with anonimus_phone blank and the other five set to x, so typing the
        // phone alone completes the form while age stays empty.
        eachRequired(main, R.id.iniciarAnonimamente, ANONIMUS);
        assertNull(user());
        // None of the refused attempts wrote anything to the database.
        assertFalse(read("usuario").exists());
        type(main, R.id.anonimus_phone, "x");
        click(main, R.id.iniciarAnonimamente);
        assertNotNull(user());
    }

    @Test
    public void signUpNeedsAllSixFields() {
        Login login = login();
        click(login, R.id.sig_up);
        eachRequired(login, R.id.really_sig_up, SIGN_UP);
        assertNull(user());
    }

    @Test
    public void profileNeedsAllSixFields() {
        String uid = signInUser("ana@example.com", "nombre", "Ana");
        eachRequired(profile(), R.id.save_profile, PROFILE);
        // The refused saves left the stored name unchanged.
        assertEquals("Ana", read("usuario/" + uid + "/nombre").getValue(String.class));
    }
}
