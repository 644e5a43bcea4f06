/*
 * Tests of messaging and status: the signed-in user's chat, the admin's user list, chat and status
 * editor, the user's status list, and the notifications raised by MyService. Each test seeds nodes
 * under usuario/<uid> (mensaje, estado) straight into the database. It reaches screens the way a
 * user would: home button, drawer item, list tap or notification intent. It then reads results
 * from the views' children and back from the database. bubbles reduces each rendered message to
 * its layout kind and text, so order, side and read mark can be compared as plain strings.
 */
package com.taltatix.quickvorcio.laimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/** The user's chat, the admin's list, chat and status editor, the status list, notifications. */
public class ChatTest extends AppTest {

    /** Writes a node of key, value pairs at path. */
    private static void put(String path, Object... pairs) {
        // The whole node goes in with one setValue, which replaces everything at that path. A
        // parent such as usuario/u1 must therefore be put before its mensaje or estado children,
        // or it would wipe them.
        Map<String, Object> node = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) node.put((String) pairs[i], pairs[i + 1]);
        ref(path).setValue(node);
        idle();
    }

    private static <T extends Activity> T drawer(MainActivity main, int item, Class<T> type) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the activity's drawer handler directly with the real menu item, then checks that
        // the expected screen was started and launches it.
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
        return follow(main, type);
    }

    /** Signs in an admin (admin/<uid> exists) and opens the user list from the admin drawer. */
    private static UserList userList() {
        // A user counts as admin when admin/<uid> holds true. This admin has no profile fields, so
        // its own usuario node appears in the list only through what the app writes for it.
        String uid = signInUser("admin@example.com");
        ref("admin/" + uid).setValue(true);
        idle();
        return drawer(start(MainActivity.class), R.id.nav_admin_chat, UserList.class);
    }

    private static AdminChat tap(UserList list, int row) {
        // The view passed is null; the position and the id are both the row index, which is what
        // the tests tap.
        list.listView.performItemClick(null, row, row);
        return follow(list, AdminChat.class);
    }

    private static List<String> rows(UserList list) {
        List<String> rows = new ArrayList<>();
        // Each row's toString() is the text being compared: a "Last, First " label followed by the
        // stars the list adds for unread messages.
        for (int i = 0; i < list.listView.getCount(); i++) rows.add(list.listView.getItemAtPosition(i).toString());
        return rows;
    }

    /** Each bubble as layout:text; colored (text_colored), photo (text_white_wphoto) or white (text_white). */
    private static List<String> bubbles(Activity chat) {
        ViewGroup messages = chat.findViewById(R.id.linearLayoutMessages);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < messages.getChildCount(); i++) {
            ViewGroup frame = (ViewGroup) messages.getChildAt(i);
            ViewGroup inner = (ViewGroup) frame.getChildAt(0);
            // A frame with three children is a colored bubble. Otherwise, an ImageView as the
            // inner layout's first child marks a photo bubble, and anything else is white. The
            // message text is always read from the inner layout's last child.
            String kind = frame.getChildCount() == 3 ? "colored" : inner.getChildAt(0) instanceof ImageView ? "photo" : "white";
            if (frame.getChildCount() == 3) {
                Drawable check = ((ImageView) frame.getChildAt(2)).getDrawable();
                // The resource the check image was made from separates the two-check mark from any
                // other image. A colored bubble with no drawable gets no suffix.
                if (check != null) kind += shadowOf(check).getCreatedFromResId() == R.mipmap.twocheck ? "+twocheck" : "+other";
            }
            out.add(kind + ":" + ((TextView) inner.getChildAt(inner.getChildCount() - 1)).getText());
        }
        return out;
    }

    private static View extraButton(AdminChat chat) {
        ViewGroup title = chat.findViewById(R.id.title_linear_layout);
        // The title bar's last child is the button that opens the status editor, as the editor
        // tests start it.
        return title.getChildAt(title.getChildCount() - 1);
    }

    /** The intent the call button started: ACTION_DIAL with its data. */
    private static Uri dialed(Activity chat) {
        click(chat, R.id.call);
        // The dial intent must be the next started activity; anything started earlier and not yet
        // consumed would be returned here instead.
        Intent dial = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        return dial.getData();
    }

    private static int count(String path) {
        int count = 0;
        for (DataSnapshot ignored : read(path).getChildren()) count++;
        return count;
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> notifications() {
        return shadowOf(manager()).getAllNotifications();
    }

    private static Intent opens(Notification notification) {
        // The shadow's saved intent is what a tap on the notification would deliver, so its
        // component and uid extra show which screen and chat it opens.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void chatShowsMessagesInOrderSendsMarksReadAndDials() {
        String uid = signInUser("ana@example.com", "nombre", "Ana");
        String box = "usuario/" + uid + "/mensaje";
        // The messages are keyed a, b, c with times 2000, 1000 and 3000. The expected bubble order
        // b, a, c shows that Chat sorts by escrito_en, not by key. autor false (the firm) renders
        // as a photo bubble, and b's leidoPorAdmin true adds the two-check mark.
        put(box + "/a", "texto", "firm", "autor", false, "escrito_en", 2000L, "leido", false);
        put(box + "/b", "texto", "seen", "autor", true, "escrito_en", 1000L, "leido", false, "leidoPorAdmin", true);
        put(box + "/c", "texto", "unseen", "autor", true, "escrito_en", 3000L, "leido", false);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.to_chat_loged);
        Chat chat = follow(main, Chat.class);
        assertEquals(Arrays.asList("colored+twocheck:seen", "photo:firm", "colored:unseen"), bubbles(chat));

        click(chat, R.id.send_button); // empty: nothing is sent
        assertEquals(3, count(box));
        type(chat, R.id.message_area, "hola");
        click(chat, R.id.send_button);
        DataSnapshot sent = read(box).getChildren().iterator().next(); // push keys sort before a, b, c
        assertEquals("hola", sent.child("texto").getValue(String.class));
        assertEquals(true, sent.child("autor").getValue(Boolean.class));
        long at = sent.child("escrito_en").getValue(Long.class);
        // The node's ultimo_mensaje must be at least the sent message's time, and that time must
        // be a real positive timestamp.
        assertTrue(read("usuario/" + uid + "/ultimo_mensaje").getValue(Long.class) >= at && at > 0);
        assertEquals("colored:hola", bubbles(chat).get(3));
        assertEquals("", ((TextView) chat.findViewById(R.id.message_area)).getText().toString());
        // An open chat sets leido on every message, including the one just sent and the user's
        // own.
        for (DataSnapshot message : read(box).getChildren()) {
            assertEquals(true, message.child("leido").getValue(Boolean.class));
        }
        assertEquals(Uri.parse(chat.getString(R.string.celu_de_diego)), dialed(chat));
    }

    @Test
    public void signedOutChatAndStatusListCloseWithToast() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.chatNavBar);
        // Signed out, each screen finishes right away. The toast count going from 1 to 2 shows
        // that each screen shows its own toast rather than reusing one.
        assertTrue(follow(main, Chat.class).isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Debes iniciar sesion", ShadowToast.getTextOfLatestToast());
        assertTrue(drawer(main, R.id.nav_status, StatusList.class).isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Debes iniciar sesion", ShadowToast.getTextOfLatestToast());
    }

    /** Also the end-to-end path: a message sent in Chat reaches the admin's list and AdminChat. */
    @Test
    public void userListShowsNewestFirstWithUnreadMarksAndOpensAdminChat() {
        // Expected stars appear to count messages with no leidoPorAdmin, whoever wrote them: b and
        // c under "old" give two, and the single sent message gives one.
        put("usuario/old", "nombre", "Bo", "apellido", "Ruiz", "ultimo_mensaje", 1000L);
        put("usuario/old/mensaje/a", "texto", "x", "autor", true, "leidoPorAdmin", true);
        put("usuario/old/mensaje/b", "texto", "y", "autor", true);
        put("usuario/old/mensaje/c", "texto", "z", "autor", false);
        signInUser("ana@example.com", "nombre", "Ana", "apellido", "Paz");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.to_chat_loged);
        Chat chat = follow(main, Chat.class);
        type(chat, R.id.message_area, "hola");
        click(chat, R.id.send_button);
        // Signing out lets userList() create and sign in the admin as a separate user.
        FirebaseAuth.getInstance().signOut();

        UserList list = userList();
        // The admin's own node (its button presses) has no ultimo_mensaje, so it comes last.
        assertEquals(Arrays.asList("Paz, Ana *", "Ruiz, Bo **"), rows(list).subList(0, 2));
        // Three rows: the sender, "old", and the admin's own node.
        assertEquals(3, rows(list).size());
        // Row 0 is the sender, because the ultimo_mensaje written on send is newer than old's
        // 1000.
        AdminChat admin = tap(list, 0);
        assertEquals("Paz, Ana *", ((TextView) admin.findViewById(R.id.chat_tittle)).getText().toString());
        // In AdminChat the user's message is white, the reverse of Chat, where the user's own
        // messages are colored.
        assertEquals(Collections.singletonList("white:hola"), bubbles(admin));
    }

    @Test
    public void recreatedUserListListsANewUserOnce() {
        // recreate() destroys the first instance and builds a second. The single row afterwards
        // shows the new user is not added twice to the static items list, once per instance.
        ActivityController<UserList> list = Robolectric.buildActivity(UserList.class).setup().recreate();
        put("usuario/u9", "nombre", "Eva", "apellido", "Sol");
        assertEquals(Collections.singletonList("Sol, Eva "), rows(list.get()));
    }

    /** A notification for another user, tapped while AdminChat is on top, switches the whole chat. */
    @Test
    public void adminChatGivenAnotherUsersIntentShowsAndWritesThatUsersChat() {
        put("usuario/u1/mensaje/a", "texto", "one", "autor", true);
        put("usuario/u2/mensaje/a", "texto", "two", "autor", true);
        ActivityController<AdminChat> controller =
                Robolectric.buildActivity(AdminChat.class, new Intent().putExtra("uid", "u1")).setup();
        // The running AdminChat for u1 receives u2's intent. The test expects it to start a new
        // AdminChat with that intent, so it follows that screen and closes the old one.
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), AdminChat.class).putExtra("uid", "u2"));
        AdminChat chat = follow(controller.get(), AdminChat.class);
        controller.pause().stop().destroy();
        assertEquals(Collections.singletonList("white:two"), bubbles(chat));
        type(chat, R.id.message_area, "ok");
        click(chat, R.id.send_button);
        // The reply lands under u2 only: u2 now has two messages, while u1 still has its one.
        assertEquals(2, count("usuario/u2/mensaje"));
        assertEquals(1, count("usuario/u1/mensaje"));
        put("usuario/u1/mensaje/b", "texto", "more", "autor", true); // the closed screen no longer listens
        // The destroyed u1 screen still shows just its first message.
        assertEquals(Collections.singletonList("white:one"), bubbles(controller.get()));
    }

    @Test
    public void adminChatShowsMarksReadSendsDialsAndOpensStatusEditor() {
        put("usuario/u1", "nombre", "Ana", "apellido", "Paz", "telefono", "5551234", "ultimo_mensaje", 1000L);
        put("usuario/u1/mensaje/a", "texto", "hi", "autor", true, "escrito_en", 2000L, "leido", false);
        put("usuario/u1/mensaje/b", "texto", "welcome", "autor", false, "escrito_en", 1000L, "leido", true);
        AdminChat chat = tap(userList(), 0);
        // Two stars because neither seeded message carries leidoPorAdmin, though b was written by
        // the admin side.
        assertEquals("Paz, Ana **", ((TextView) chat.findViewById(R.id.chat_tittle)).getText().toString());
        // Ordered by escrito_en, welcome (1000) before hi (2000). Here the admin's own message
        // (autor false) is the colored one.
        assertEquals(Arrays.asList("colored:welcome", "white:hi"), bubbles(chat));
        for (DataSnapshot message : read("usuario/u1/mensaje").getChildren()) {
            assertEquals(true, message.child("leidoPorAdmin").getValue(Boolean.class));
        }

        type(chat, R.id.message_area, "ok");
        click(chat, R.id.send_button);
        DataSnapshot sent = read("usuario/u1/mensaje").getChildren().iterator().next(); // push key first
        assertEquals("ok", sent.child("texto").getValue(String.class));
        // Admin replies are stored with autor false, the flag Chat renders as a photo bubble.
        assertEquals(false, sent.child("autor").getValue(Boolean.class));
        // Index 2 is the reply, after the two seeded messages.
        assertEquals("colored:ok", bubbles(chat).get(2));

        // The admin's call button dials the user's stored telefono with a tel: scheme.
        assertEquals(Uri.parse("tel:5551234"), dialed(chat));
        extraButton(chat).performClick();
        started(chat, AdminModifyStatus.class);
    }

    @Test
    public void statusEditorChecksStoredAsksBeforeAddingAndRefusesUncheck() {
        put("usuario/u1", "nombre", "Ana", "apellido", "Paz", "ultimo_mensaje", 1000L);
        put("usuario/u1/estado/e", "titulo", 3, "orden", 100L);
        AdminChat chat = tap(userList(), 0);
        extraButton(chat).performClick();
        AdminModifyStatus editor = follow(chat, AdminModifyStatus.class);
        ViewGroup rows = editor.findViewById(R.id.internal_admin_status_list);
        // One row per status; HomeTest asserts there are 16 entries in mapStatusToString.
        assertEquals(16, rows.getChildCount());
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            boxes.add((CheckBox) ((ViewGroup) rows.getChildAt(i)).getChildAt(0));
            // Only the box of the stored titulo 3, at index 2, starts checked.
            assertEquals("status " + (i + 1), i == 2, boxes.get(i).isChecked());
        }
        assertEquals(editor.getString(R.string.status3),
                ((TextView) ((ViewGroup) rows.getChildAt(2)).getChildAt(1)).getText().toString());

        boxes.get(4).performClick(); // status 5: asks first
        // Checking a box writes nothing until the dialog is answered.
        assertEquals(1, count("usuario/u1/estado"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming with the positive button stores status 5.
        idle();
        boxes.get(6).performClick(); // status 7: No unchecks it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Answering No clears the box again and stores nothing.
        assertFalse(boxes.get(6).isChecked());
        boxes.get(2).performClick(); // a stored status cannot be removed
        idle();
        assertTrue(boxes.get(2).isChecked());

        // The titulos are gathered into a set and compared to {3, 5}. The count of 2 rules out a
        // second entry for 3 or any entry for 7. Every written entry also needs a positive orden.
        TreeSet<Integer> stored = new TreeSet<>();
        for (DataSnapshot entry : read("usuario/u1/estado").getChildren()) {
            stored.add(entry.child("titulo").getValue(Integer.class));
            assertTrue(entry.child("orden").getValue(Long.class) > 0);
        }
        assertEquals(new TreeSet<>(Arrays.asList(3, 5)), stored);
        assertEquals(2, count("usuario/u1/estado"));
    }

    @Test
    public void statusListShowsEntriesInOrdenOrderOrTheNoStatusText() {
        String uid = signInUser("ana@example.com");
        MainActivity main = start(MainActivity.class);
        ViewGroup empty = drawer(main, R.id.nav_status, StatusList.class).findViewById(R.id.internal_status_list);
        // With no estado node, the list holds a single text view with the no_status string.
        assertEquals(1, empty.getChildCount());
        assertEquals(main.getString(R.string.no_status), ((TextView) empty.getChildAt(0)).getText().toString());

        // Status 2 gets orden 300 and status 9 gets 100, so ascending orden must list 9 first even
        // though key a sorts before b.
        put("usuario/" + uid + "/estado/a", "titulo", 2, "orden", 300L);
        put("usuario/" + uid + "/estado/b", "titulo", 9, "orden", 100L);
        // The screen is opened again from the drawer to see the new entries.
        ViewGroup list = drawer(main, R.id.nav_status, StatusList.class).findViewById(R.id.internal_status_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        assertEquals(Arrays.asList(main.getString(R.string.status9), main.getString(R.string.status2)), names);
    }

    @Test
    public void adminServiceNotifiesPerUserWithUnreadMessagesUnlessTheirChatIsOpen() {
        // u1 and u3 each have an unread user message (autor true, leido false). u2's user message
        // is read, and its unread one comes from the firm. Only u1 and u3 should notify.
        put("usuario/u1/mensaje/a", "texto", "help", "autor", true, "leido", false);
        put("usuario/u2/mensaje/a", "texto", "read", "autor", true, "leido", true);
        put("usuario/u2/mensaje/b", "texto", "firm", "autor", false, "leido", false);
        put("usuario/u3/mensaje/a", "texto", "hello", "autor", true, "leido", false);
        String admin = signInUser("admin@example.com");
        ref("admin/" + admin).setValue(true);
        // The service is created after admin/<uid> is set, so it starts in its admin role.
        Robolectric.buildService(MyService.class).create();
        idle();
        Map<String, Intent> opened = new HashMap<>();
        for (Notification notification : notifications()) {
            Intent intent = opens(notification);
            assertEquals(AdminChat.class.getName(), intent.getComponent().getClassName());
            // Keyed by the uid extra. With the size check after it, this shows exactly one
            // notification per user.
            opened.put(intent.getStringExtra("uid"), intent);
        }
        assertEquals(new TreeSet<>(Arrays.asList("u1", "u3")), new TreeSet<>(opened.keySet()));
        assertEquals(2, notifications().size());

        // Clearing first means any notification after this point was raised anew.
        manager().cancelAll();
        AdminChat chat = start(AdminChat.class, opened.get("u1")); // the notification, no UserList
        assertEquals(Collections.singletonList("white:help"), bubbles(chat));
        // Marking u1's message read re-delivers the tree: u3 notifies again, u1 not while its chat is open.
        assertEquals(1, notifications().size());
        assertEquals("u3", opens(notifications().get(0)).getStringExtra("uid"));
    }

    @Test
    public void userServiceNotifiesUnreadFirmMessageUnlessChatIsOpen() {
        String uid = signInUser("ana@example.com");
        String box = "usuario/" + uid + "/mensaje";
        // Only a is both from the firm and unread. b is the user's own message and c is already
        // read, so exactly one notification is expected.
        put(box + "/a", "texto", "from firm", "autor", false, "leido", false);
        put(box + "/b", "texto", "mine", "autor", true, "leido", false);
        put(box + "/c", "texto", "old", "autor", false, "leido", true);
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        idle();
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        // The notification's text is the message's texto.
        assertEquals("from firm", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = opens(notification);
        assertEquals(Chat.class.getName(), open.getComponent().getClassName());

        manager().cancelAll();
        // The chat is built from the notification's own intent.
        ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class, open).setup();
        idle();
        // A firm message arriving while the chat is open shows as the fourth bubble and raises no
        // notification.
        put(box + "/d", "texto", "reply", "autor", false, "leido", false);
        assertEquals("photo:reply", bubbles(controller.get()).get(3));
        assertEquals(0, notifications().size());

        controller.pause().stop().destroy(); // a closed chat marks nothing read
        put(box + "/e", "texto", "later", "autor", false, "leido", false);
        // With the chat destroyed, the new message stays unread and notifies again.
        assertEquals(false, read(box + "/e/leido").getValue(Boolean.class));
        assertEquals(1, notifications().size());
        manager().cancelAll();
        service.destroy(); // as on sign-out: no more notifications
        put(box + "/f", "texto", "after", "autor", false, "leido", false);
        // After the service is destroyed, a new message raises nothing.
        assertEquals(0, notifications().size());
    }
}
