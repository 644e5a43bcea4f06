/*
 * Decides where the app goes at launch. On the first run it stores a flag in default shared
 * preferences and hands off to the intro slides. On later runs it loads the signed-in user's
 * profile from usuario/<uid> into MainActivity's static fields, creating the node with a welcome
 * message if absent, then opens MainActivity through start. Without a signed-in user it opens
 * MainActivity directly.
 */
package com.taltatix.quickvorcio.laimapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends AppCompatActivity {

    boolean previouslyStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        previouslyStarted = prefs.getBoolean(getString(R.string.is_started), false);
        // The flag is stored before the slides are shown, so they appear only on the first launch
        // even if the intro is left early.
        if(!previouslyStarted) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(getString(R.string.is_started), true);
            // commit writes synchronously, so the flag is on disk before this activity finishes.
            edit.commit();
            startActivity(new Intent( this, Slide_1.class));
            overridePendingTransition( R.anim.anim_slide_in_left,
                    R.anim.anim_slide_out_left );
            finish();
        } else {
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            FirebaseUser currentUser = mAuth.getCurrentUser();
            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            if (currentUser != null) {
                Log.d("SplashActivity", currentUser.getUid());
                // A single read of the whole node; no listener stays attached afterwards.
                mDatabase.child("usuario").child(currentUser.getUid()).addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @SuppressWarnings("all")
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // Fields missing from the node come back as null and are stored as
                                // null in the statics.
                                if (dataSnapshot.exists()) {
                                    MainActivity.inputEmail = dataSnapshot.child("email").getValue(String.class);
                                    MainActivity.inputName = dataSnapshot.child("nombre").getValue(String.class);
                                    MainActivity.inputLastName = dataSnapshot.child("apellido").getValue(String.class);
                                    MainActivity.inputPhone = dataSnapshot.child("telefono").getValue(String.class);
                                    MainActivity.inputState = dataSnapshot.child("provincia").getValue(String.class);
                                    MainActivity.inputDNI = dataSnapshot.child("dni").getValue(String.class);
                                    MainActivity.inputYearsOld = dataSnapshot.child("edad").getValue(String.class);
                                    start();
                                } else {
                                    // With no node yet, the profile is seeded from the auth
                                    // account. Display name and phone number may be null here.
                                    MainActivity.inputName = currentUser.getDisplayName();
                                    MainActivity.inputPhone = currentUser.getPhoneNumber();
                                    MainActivity.inputEmail = currentUser.getEmail();
                                    Map<String, String> map = new HashMap<>();
                                    map.put("nombre", MainActivity.inputName);
                                    map.put("telefono", MainActivity.inputPhone);
                                    map.put("email", MainActivity.inputEmail);

                                    //Write the original structs user
                                    mDatabase.child("usuario").child(currentUser.getUid()).setValue(map);

                                    // Seeds the chat with one unread message with autor false, the
                                    // kind MyService's user mode reports. ServerValue.TIMESTAMP
                                    // has the server fill escrito_en with its own time.
                                    Map<String, Object> map_new_msg = new HashMap<>();
                                    map_new_msg.put("texto", getString(R.string.first_message));
                                    map_new_msg.put("autor", false);
                                    map_new_msg.put("escrito_en", ServerValue.TIMESTAMP);
                                    map_new_msg.put("leido", false);

                                    // The push happens after the node is set, because setValue on
                                    // the node replaces all its children. push gives a unique key
                                    // ordered by creation time.
                                    DatabaseReference newMsg = mDatabase.child("usuario").child(currentUser.getUid()).child("mensaje").push();
                                    newMsg.setValue(map_new_msg);

                                    start();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // Goes on without the profile; MainActivity reads it again.
                                start();
                            }
                        }
                );
            } else {
                start();
            }
        }
    }

    /**
     * Opens MainActivity and finishes the splash so it is not left on the back stack.
     */
    public void start () {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
