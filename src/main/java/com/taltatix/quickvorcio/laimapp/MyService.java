/*
 * Runs in the background for a signed-in user and posts notifications for unread incoming chat
 * messages stored in the Firebase Realtime Database. onCreate does one read of admin/<uid>. If
 * that node exists, the service watches every user's messages under "usuario"; otherwise it
 * watches only the signed-in user's own "mensaje" list. Both modes store their path in myRef and
 * their listener in a field, which onDestroy uses to unregister. Both modes post through
 * notification. Nothing is set up when no user is signed in at creation.
 */
package com.taltatix.quickvorcio.laimapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class MyService extends Service {

    private static final String TAG = "MyService";

    DatabaseReference mDatabase;
    /**
     * Path the active listener hangs on. Whichever start method runs sets it, and onDestroy reads
     * it to detach listeners.
     */
    DatabaseReference myRef;
    FirebaseUser currentUser;
    FirebaseAuth mAuth;

    /**
     * Assigned only in user mode.
     */
    String uid;
    /**
     * Only one of the two listener fields is assigned per instance, because onDataChange runs one
     * of the start methods. The other stays null, so onDestroy skips it.
     */
    ValueEventListener adminListener;
    ChildEventListener userListener;

    public MyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "oncreate");
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        // With no signed-in user no reference or listener is created, so both listener fields stay
        // null and onDestroy does nothing.
        if (currentUser != null){
            mDatabase = FirebaseDatabase.getInstance().getReference();
            // A single read decides the mode. The listeners attached afterwards stay registered
            // until the service is destroyed.
            mDatabase.child("admin").child(currentUser.getUid()).addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @SuppressWarnings("all")

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Only the existence of the admin node matters; its value is never
                            // read.
                            if( dataSnapshot.exists() ){
                                startAdminService();
                            } else {
                                startUserService();
                            }

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    }
            );
        }
    }

    @Override
    public void onDestroy() {
        if (adminListener != null) myRef.removeEventListener(adminListener);
        if (userListener != null) myRef.removeEventListener(userListener);
    }

    /**
     * Builds an auto-cancelling notification with the app icon, accent colour and default
     * notification sound. Tapping it starts the given intent. Posting again with an id already on
     * screen replaces that notification instead of adding one.
     */
    public void notification(String titulo, String texto, int id, Intent intent) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.item_start)
                        .setColor(Color.parseColor("#E15F84"))
                        .setContentTitle(titulo)
                        .setAutoCancel(true)
                        .setContentText(texto);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        mBuilder.setContentIntent(pendingIntent);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, mBuilder.build());
    }

    /**
     * Listens on the whole usuario tree. Any change anywhere beneath it delivers a full snapshot,
     * and the loops rescan every user and every message.
     */
    private void startAdminService() {

        myRef = mDatabase.child( "usuario" );

        adminListener = myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The id is the user's 1-based position in this snapshot, so all of one user's
                // unread messages share an id and each later one replaces the earlier. For
                // example, users A and B with two unread messages each give ids 1,1,2,2, and each
                // user's last message text is the one left showing.
                int notif_id = 0;

                for (DataSnapshot postSnapshot: dataSnapshot.getChildren() ) {
                    notif_id += 1;
                    String uid = postSnapshot.getKey();
                    for (DataSnapshot message: postSnapshot.child("mensaje").getChildren() ) {
                        Boolean autor = message.child("autor").getValue(Boolean.class);
                        Boolean leido = message.child("leido").getValue(Boolean.class);
                        String texto = message.child("texto").getValue(String.class);
                        // Qualifying messages have autor true and leido false. A message with
                        // either flag missing is skipped. A message is also skipped while
                        // AdminChat is open on this same uid.
                        if (autor != null && leido != null && autor && !leido && (! AdminChat.active || !AdminChat.uid.equals( uid ) ) ) {
                            Intent i = new Intent( MyService.this, AdminChat.class);
                            i.putExtra( "uid", uid);
                            // PendingIntent matching compares the action but not the extras.
                            // Setting the action to the uid gives each conversation its own
                            // PendingIntent, so a tap opens the right chat rather than reusing
                            // another user's extras.
                            i.setAction(uid);
                            // If AdminChat is already on top, it is reused instead of stacking a
                            // second copy.
                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            notification(getString( R.string.admin_notification), texto, notif_id, i);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
            }
        });


    }

    /**
     * Child listener on the user's own messages. onChildAdded fires once for each message already
     * stored when attached, then for each new one, so unread stored messages also notify at start.
     */
    private void startUserService() {
        Log.d(TAG, "Servicio iniciado");
            uid = currentUser.getUid();
            myRef = mDatabase.child( "usuario" ).child( uid ).child( "mensaje" );

            userListener = myRef.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                    String texto = dataSnapshot.child("texto").getValue(String.class);
                    Boolean autor = dataSnapshot.child("autor").getValue(Boolean.class);
                    Boolean leido = dataSnapshot.child("leido").getValue(Boolean.class);
                    Log.d(TAG, "mensaje recibido");
                    Log.d(TAG, "texto: " + texto);
                    Log.d(TAG, "autor: " + autor.toString());
                    Log.d(TAG, "leido: " + leido.toString());
                    // Here autor false marks a message from the other side. The check is skipped
                    // while Chat is open. The fixed id 1 means a newer message replaces the shown
                    // notification.
                    if ( !autor && !leido && !Chat.active) {
                        Intent i = new Intent( MyService.this, Chat.class);
                        notification(getString( R.string.user_notification), texto, 1, i);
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

}
