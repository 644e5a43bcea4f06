/*
 * Lets an admin add statuses to the user whose id AdminChat.uid holds, under that user's estado
 * node. onCreate builds one checkbox row for each status number from 1 to the size of
 * MainActivity.mapStatusToString and keeps the rows in mapStatusToRow. A listener on estado,
 * ordered by orden, then checks the row for each stored titulo. Checking a box asks for
 * confirmation and pushes the status on Yes; No or cancel unchecks it. An unchecked click is
 * undone, so statuses can be added but never removed here.
 */
package com.taltatix.quickvorcio.laimapp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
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

public class AdminModifyStatus extends AppCompatActivity {
    public static final String TAG = "ADMINMODIFYSTATUS";
    /**
     * Keyed by status number, from 1 to N; it is static and replaced in each onCreate, so it holds
     * the rows of the newest screen.
     */
    private static Map<Integer, LinearLayout> mapStatusToRow;
    DatabaseReference myRef;
    Query statuses;
    ChildEventListener listener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_modify_status);
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        // Uses the user id left in AdminChat.uid by the chat screen that opened this one.
        myRef = mDatabase.child("usuario").child(AdminChat.uid).child("estado");

        mapStatusToRow = new HashMap<>();

        // Assumes the map's keys run 1..size with no gaps; with size 3, rows 1, 2 and 3 are built
        // in that order, and a key outside that range gets no row.
        for(int i = 1; i <= MainActivity.mapStatusToString.size(); i++) {
            mapStatusToRow.put(i, addMessageOfStatusList(i));
            Log.d(TAG, "Key = " + i  + ", Value = " + MainActivity.mapStatusToString.get(i));
        }


        // Ordered by orden, the server time of the push, so stored statuses arrive in the order
        // they were added.
        statuses = myRef.orderByChild("orden");
        listener = statuses.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Integer titulo = dataSnapshot.child("titulo").getValue(Integer.class);

                // titulo must be one of the row keys; setChecked here does not fire the click
                // listener, so loading stored statuses opens no dialog.
                CheckBox checkBox = (CheckBox) mapStatusToRow.get(titulo).getChildAt(0);
                checkBox.setChecked(true);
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
     * Inflates one row (checkbox first, label second) without attaching it, adds it once at the
     * end, and returns it so onCreate can map the status number to it.
     */
    public LinearLayout addMessageOfStatusList(final Integer titleId) {
        final LinearLayout internalLinearLayout = findViewById(R.id.internal_admin_status_list);

        final LinearLayout messageOfStatusList = (LinearLayout) getLayoutInflater().inflate(R.layout.message_of_admin_status_list, internalLinearLayout, false);
        final CheckBox checkBox = (CheckBox) messageOfStatusList.getChildAt(0);
        TextView textview = (TextView) messageOfStatusList.getChildAt(1);
        textview.setText(MainActivity.mapStatusToString.get(titleId));

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                // By the time the click listener runs, isChecked already shows the new state, so
                // true means the admin just checked the box.
                if (checkBox.isChecked()) {
                    Log.d(TAG, "Aca ejecuta lo que pasa cuando TILDA" + titleId);

                    // Preguntar al usuario si esta seguro de agregar el estado

                    AlertDialog.Builder windowsAlert = new AlertDialog.Builder(AdminModifyStatus.this, R.style.AlertDialogStyle);

                    windowsAlert.setTitle(R.string.sure_mod_status);
                    windowsAlert.setPositiveButton(Html.fromHtml("Si"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Each confirmation pushes a new child with its own key; the listener
                            // then sees it and checks the box, which is already checked.
                            DatabaseReference newStatus = myRef.push();
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("titulo", titleId);
                            map.put("orden", ServerValue.TIMESTAMP);
                            newStatus.setValue(map);
                        }
                    });
                    windowsAlert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            checkBox.setChecked(false);
                        }
                    });
                    // Back or a tap outside cancels as No does.
                    windowsAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            checkBox.setChecked(false);
                        }
                    });
                    windowsAlert.show();

                } else {
                    Log.d(TAG, "Aca ejecuta lo que pasa cuando DESTILDA" + titleId);

                    // Un estado ya agregado no se puede quitar
                    checkBox.setChecked(true);

                }
            }
        });

        internalLinearLayout.addView(messageOfStatusList);
        return messageOfStatusList;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        statuses.removeEventListener(listener);
    }

    public void back(View view) {
        onBackPressed();
    }
}
