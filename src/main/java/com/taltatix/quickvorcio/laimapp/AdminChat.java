/*
 * Shows an admin the chat with one user, chosen from the "uid" extra or else from
 * UserList.userSelected, under usuario/<id>/mensaje. onCreate builds the screen and attaches a
 * listener ordered by escrito_en that adds one bubble per message, and onDestroy removes it.
 * Sending pushes a message with autor false and stamps ultimo_mensaje. While the screen is
 * started, each message the listener delivers is marked leidoPorAdmin. The static uid is what
 * AdminModifyStatus reads to find the same user, so it must be set before that screen opens.
 */
package com.taltatix.quickvorcio.laimapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Admin-side view of one user's chat. The user is whichever id UserList.userSelected holds when
 * the activity is created or started, and messages live under usuario/<id>/mensaje.
 */
public class AdminChat extends AppCompatActivity {
    private DatabaseReference mDatabase;
    private DatabaseReference myRef;
    private DatabaseReference userRef;
    /**
     * Public and static so AdminModifyStatus can build its estado path from it; it holds the id
     * from the latest onCreate or onStart of any AdminChat.
     */
    public static String uid;
    LinearLayout linearLayout;
    EditText messageArea;
    ImageButton sendButton;
    Query messages;
    ChildEventListener listener;
    /**
     * Static, so all AdminChat instances share it; it is true from onStart to onStop and decides
     * whether delivered messages get marked leidoPorAdmin.
     */
    static boolean active = false;

    /**
     * Rebuilds the references from the current selection on each start.
     */
    public void onStart() {
        super.onStart();
        active = true;
        mDatabase = FirebaseDatabase.getInstance().getReference();

        uid = UserList.userSelected;

        userRef = mDatabase.child("usuario").child(uid);
        myRef = userRef.child("mensaje");
    }

    public void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent without "uid" is ignored, and the current screen and its selection stay as
        // they are.
        if (intent.hasExtra("uid")) {
            UserList.userSelected = intent.getStringExtra("uid");
            // A new screen for that user replaces this one, so its chat and listener follow.
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener so later message events no longer add bubbles to this destroyed
        // screen.
        messages.removeEventListener(listener);
    }

    private String getCallNumber() {

        // Builds a dial URI from the second value of the selected user's info pair; for example,
        // "12345" gives "tel:12345".
        return "tel:"+ UserList.getInfoSelected().second ;
    }

    public void call(View v) {
        Main.sendButtonPress("bt_call");
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(getCallNumber()));
        startActivity(intent);
    }


    private void setChatTitle(String title){
        TextView titleView = findViewById(R.id.chat_tittle);
        titleView.setText(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Intent intent = getIntent();
        // Without the extra, the user already held in UserList.userSelected is used, and the title
        // comes from the first value of that user's info pair.
        if(intent.hasExtra("uid")){
            UserList.userSelected = intent.getStringExtra("uid");
        }
        setChatTitle(UserList.getInfoSelected().first);

        mDatabase = FirebaseDatabase.getInstance().getReference();

        uid = UserList.userSelected;

        userRef = mDatabase.child("usuario").child(uid);
        myRef = userRef.child("mensaje");

        LinearLayout titleLinearLayout = findViewById(R.id.title_linear_layout);
        // Inflated with attach false, so it is added to the title bar only once, by addView below;
        // tapping it opens the status screen for the uid set above.
        ImageButton statusButton = (ImageButton)getLayoutInflater().inflate(R.layout.button_call_of_chat, titleLinearLayout, false);
        statusButton.setImageResource(R.mipmap.adminlist);
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AdminChat.this, AdminModifyStatus.class));
            }
        });
        titleLinearLayout.addView(statusButton);

        messageArea = findViewById(R.id.message_area);
        sendButton = findViewById(R.id.send_button);
        linearLayout = findViewById(R.id.linearLayoutMessages);

        // Any layout change of the message list, such as a new bubble or a resize from the
        // keyboard, schedules a scroll to the bottom.
        linearLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                focus();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String messageText = messageArea.getText().toString();

                // Only a fully empty box is skipped; text made only of spaces is still sent.
                if (!messageText.equals("")) {
                    DatabaseReference newMsg = myRef.push();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("texto", messageText);
                    // autor false marks a message written by the admin, while Chat writes true for
                    // the user; leido starts false, and Chat sets it to true once it loads the
                    // message.
                    map.put("autor", false);
                    map.put("escrito_en", ServerValue.TIMESTAMP);
                    map.put("leido",false);
                    // ultimo_mensaje and the message are two separate writes, each resolved to the
                    // server's time.
                    userRef.child("ultimo_mensaje").setValue(ServerValue.TIMESTAMP);
                    newMsg.setValue(map);

                    messageArea.setText("");
                }
            }
        });

        // Ordering by escrito_en, a server timestamp, delivers existing messages oldest first, and
        // new ones follow as they are added.
        messages = myRef.orderByChild("escrito_en");
        listener = messages.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String texto = dataSnapshot.child("texto").getValue(String.class);
                Boolean autor = dataSnapshot.child("autor").getValue(Boolean.class);
                // Only while the screen is started; a message delivered while it is stopped is
                // shown but not marked, and Chat shows its double check only when this child
                // exists.
                if (active) {
                    myRef.child(dataSnapshot.getKey()).child("leidoPorAdmin").setValue(true);
                }
                // A message without autor is not shown; the admin's own messages (autor false) get
                // the colored type 1 bubble and the user's get the white type 0.
                if (autor != null) {
                    if (!autor) {
                        addMessageBox(texto, 1);

                    } else {
                        addMessageBox(texto, 0);
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }



    /**
     * Type 0 inflates the white bubble and any other value the colored one; both layouts are read
     * as a FrameLayout whose first child is a LinearLayout holding the TextView first.
     */
    public void addMessageBox(String message, int type){
        if (type == 0) {
            FrameLayout child = (FrameLayout) getLayoutInflater().inflate(R.layout.text_white, linearLayout, false);

            LinearLayout view = (LinearLayout) child.getChildAt(0);//Choose a view (This is in my case a LinearLayout)
            TextView textView = (TextView) view.getChildAt(0);
            textView.setText(message);
            linearLayout.addView(child);
        }else{
            FrameLayout child = (FrameLayout) getLayoutInflater().inflate(R.layout.text_colored, linearLayout, false);

            LinearLayout view = (LinearLayout) child.getChildAt(0);//Choose a view (This is in my case a LinearLayout)
            TextView textView = (TextView) view.getChildAt(0);
            textView.setText(message);
            linearLayout.addView(child);
        }
        focus();
    }

    private void focus(){
        // Waits 200 ms on a separate thread so the new bubble can be laid out, then scrolls on the
        // UI thread.
        new Thread(new Runnable() {
            public void run(){
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        scrollUp();
                    }
                });
            }
        }).start();
    }
    public void scrollUp(){
        try {
            final ScrollView scrollview = findViewById(R.id.scroll);
            // FOCUS_DOWN moves to the bottom of the list, where the newest message is, despite the
            // method name; any exception here is only printed.
            scrollview.fullScroll(ScrollView.FOCUS_DOWN);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void back(View v){
        finish();
    }
}
