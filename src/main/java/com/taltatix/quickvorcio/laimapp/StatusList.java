/*
 * Lists the signed-in user's status entries from usuario/<uid>/estado, sorted by their orden
 * child. A child listener adds one row per entry and maps the numeric titulo to text through
 * MainActivity.mapStatusToString. The first row clears whatever the list showed before. The query
 * and listener are kept in fields so onDestroy can detach them.
 */
package com.taltatix.quickvorcio.laimapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

public class StatusList extends AppCompatActivity {

    private boolean isEmpty = true;
    private Query query;
    private ChildEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_list);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // Without a user the screen closes itself and shows a sign-in prompt. query stays null, so
        // onDestroy skips removal.
        if (currentUser == null ) {
            onBackPressed();
            finish();
            Toast.makeText(this, "Debes iniciar sesion", Toast.LENGTH_LONG).show();
        } else {

            String uid = currentUser.getUid();
            DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
            myRef = myRef.child("usuario").child( uid ).child( "estado" );
            query = myRef.orderByChild("orden");
            // onChildAdded fires for each stored entry in orden order, then for each new one.
            // Changed, removed or moved entries leave the rows as they are.
            listener = query.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    Integer titulo = dataSnapshot.child("titulo").getValue(Integer.class);
                    addMessageOfStatusList( titulo );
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (query != null) {
            query.removeEventListener(listener);
        }
    }

    public void addMessageOfStatusList (   Integer titulo ) {

        LinearLayout internalLinearLayout = findViewById(R.id.internal_status_list);
        LinearLayout messageOfStatusList = (LinearLayout)getLayoutInflater().inflate (R.layout.message_of_status_list, internalLinearLayout, false );
        // The title text goes into the row layout's second child view.
        TextView textview = (TextView) messageOfStatusList.getChildAt(1);

        // isEmpty makes the clear happen once. Whatever the layout showed before the first entry
        // is removed, and later rows are appended below.
        if ( isEmpty ) {
            isEmpty = false;
            internalLinearLayout.removeAllViews();
        }

        textview.setText( MainActivity.mapStatusToString.get( titulo ) );

        internalLinearLayout.addView(messageOfStatusList);

    }

    public void back(View v) {
        finish();
    }

}
