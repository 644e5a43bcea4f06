/*
 * Tests of MainActivity's panels and drawer routing, the logging of button presses under
 * usuario/<uid>/presiona, and the older Main home with its timed slides. Each test starts a screen
 * either signed out or with a user made by signInUser, optionally marked admin. It checks routing
 * through the intent each button or drawer item starts, and visibility through the panels' view
 * states.
 */
package com.taltatix.quickvorcio.laimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The home screen, the button log and the legacy home. */
public class HomeTest extends AppTest {

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void assertDials(Activity from, String uri) {
        Intent dial = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse(uri), dial.getData());
    }

    @Test
    public void signedOutHomeShowsItsPanelsAndStartsTheService() {
        MainActivity main = start(MainActivity.class);
        // The home starts MyService on creation, even when signed out.
        assertEquals(MyService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // Holds 16 status names; key 16 maps to the status16 string.
        assertEquals(16, MainActivity.mapStatusToString.size());
        assertEquals(main.getString(R.string.status16), MainActivity.mapStatusToString.get(16));
        assertEquals(main.getString(R.string.app_name), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        assertNotNull(main.findViewById(R.id.chatNavBar));
        // The admin chat item is absent from the drawer when signed out.
        assertNull(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_admin_chat));
        assertEquals(View.VISIBLE, visibility(main, R.id.content_no_loged));

        click(main, R.id.to_chat_no_loged);
        assertEquals("Debes logearte", ShadowToast.getTextOfLatestToast());
        // Signed out, the chat button only shows a toast and opens nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        click(main, R.id.ingresar);
        assertEquals(View.VISIBLE, visibility(main, R.id.content_login));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, the first back press closes the drawer only and leaves the login
        // panel showing.
        main.onBackPressed();
        // Advancing the clock lets the drawer's closing animation run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll(); // the frame that ends the closing slide; Robolectric draws none
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(View.VISIBLE, visibility(main, R.id.content_login));
        // The second back press goes from the login panel back to the signed-out panel instead of
        // finishing the activity.
        main.onBackPressed();
        assertEquals(View.VISIBLE, visibility(main, R.id.content_no_loged));
        assertEquals(View.GONE, visibility(main, R.id.content_login));
        assertFalse(main.isFinishing());
    }

    @Test
    public void signedInAdminHomeShowsTheNameAndOpensEveryDrawerItem() {
        String uid = signInUser("diego@example.com", "nombre", "Diego");
        ref("admin/" + uid).setValue(true);
        MainActivity.inputName = "Diego"; // as SplashActivity loads it
        MainActivity main = start(MainActivity.class);
        assertEquals(View.VISIBLE, visibility(main, R.id.content_loged));
        assertEquals("Diego", ((TextView) main.findViewById(R.id.main_name)).getText().toString());

        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Drawer items and their expected screens are paired by index; the admin item is present
        // because admin/<uid> is set.
        int[] items = {R.id.nav_honorary, R.id.nav_start, R.id.nav_status, R.id.nav_modify, R.id.nav_admin_chat};
        Class<?>[] screens = {Honorary.class, Step1.class, StatusList.class, ProfileActivity.class, UserList.class};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction returns true only if the item was found and handled.
            assertTrue(menu.performIdentifierAction(items[i], 0));
            started(main, screens[i].asSubclass(Activity.class));
        }
        menu.performIdentifierAction(R.id.nav_call, 0);
        // The call item dials the number stored in the celu_de_diego string.
        assertDials(main, main.getString(R.string.celu_de_diego));
        click(main, R.id.to_chat_loged);
        started(main, Chat.class);
    }

    @Test
    public void buttonPressesAreLoggedOnlyWhenSignedIn() {
        Honorary fees = start(Honorary.class);
        click(fees, R.id.to_chat);
        // Signed out, a press writes nothing; not even the usuario node exists.
        assertFalse(read("usuario").exists());
        String uid = signInUser("ana@example.com");
        click(fees, R.id.to_chat);
        DataSnapshot presses = read("usuario/" + uid + "/presiona");
        DataSnapshot press = presses.getChildren().iterator().next();
        // Each press is stored as a child holding the button's id_boton and a positive tiempo.
        assertEquals("bt_chat_honarary", press.child("id_boton").getValue(String.class));
        assertTrue(press.child("tiempo").getValue(Long.class) > 0);
    }

    @Test
    public void legacyHomePlaysItsSlidesInPlaceThenRoutesItsButtons() {
        Main home = start(Main.class);
        // The first slide shows while the main content stays hidden.
        assertEquals(View.VISIBLE, visibility(home, R.id.slider_1));
        assertEquals(View.GONE, visibility(home, R.id.scrollView_main));
        // At 3 s the second slide shows; at 6 s the main content appears, with the login button
        // visible and the admin button hidden for a signed-out user.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, visibility(home, R.id.slider_2));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, visibility(home, R.id.scrollView_main));
        assertEquals(View.VISIBLE, visibility(home, R.id.login_show_msg));
        assertEquals(View.GONE, visibility(home, R.id.admin_chat));

        int[] buttons = {R.id.hono, R.id.start, R.id.chat, R.id.login_show_msg};
        // Signed out, both the chat button and the login message open Login.
        Class<?>[] screens = {Honorary.class, Step1.class, Login.class, Login.class};
        for (int i = 0; i < buttons.length; i++) {
            click(home, buttons[i]);
            started(home, screens[i].asSubclass(Activity.class));
        }
        click(home, R.id.call);
        // The legacy home dials a fixed number, not the string resource used by MainActivity.
        assertDials(home, "tel:5550000000");
    }

    @Test
    public void legacyHomeShowsTheAdminButtonOnlyToAdmins() {
        String uid = signInUser("diego@example.com");
        Main home = start(Main.class);
        // A signed-in user who is not an admin sees neither the admin button nor the login
        // message.
        assertEquals(View.GONE, visibility(home, R.id.admin_chat));
        assertEquals(View.GONE, visibility(home, R.id.login_show_msg));
        click(home, R.id.login_img);
        started(home, ProfileActivity.class);

        ref("admin/" + uid).setValue(true);
        // A fresh instance is started after admin/<uid> is set. It shows the admin button in place
        // of the chat button.
        home = start(Main.class);
        assertEquals(View.VISIBLE, visibility(home, R.id.admin_chat));
        assertEquals(View.GONE, visibility(home, R.id.chat));
        click(home, R.id.admin_chat);
        started(home, UserList.class);
    }
}
