/*
 * Shows an admin a live list of users from the Firebase "usuario" node and opens AdminChat for the
 * one tapped. A child listener on the query ordered by "ultimo_mensaje" turns each added child
 * into a User, and addItem puts it at the top of the list and refreshes the adapter. The tapped
 * user's key is kept in the static userSelected. getInfoSelected later resolves that key against
 * the static items list to return the user's name and phone. The listener is detached in
 * onDestroy.
 */
package com.taltatix.quickvorcio.laimapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.List;

public class UserList extends AppCompatActivity {

    private static final String TAG = "USAGE";
    DatabaseReference databaseReference;
    DatabaseReference myRef;
    ListView listView;
    Query users;
    ChildEventListener listener;
    /**
     * Static so getInfoSelected can search it without an activity instance; it is the same list
     * object the adapter displays.
     */
    static List<User> items = new ArrayList<User>();
    static String userSelected;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_chat);


        // A fresh list on each onCreate drops users from a previous screen before the listener
        // refills it.
        items = new ArrayList<User>();
        databaseReference = FirebaseDatabase.getInstance().getReference();
        myRef = databaseReference.child("usuario");

        users = myRef.orderByChild("ultimo_mensaje");
        listener = users.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String prevKey) {
                // The label is "apellido, nombre " with a trailing space; for example, apellido
                // Perez, nombre Ana and two unread messages gives "Perez, Ana **".
                String nombre = dataSnapshot.child("apellido").getValue(String.class) + ", " + dataSnapshot.child("nombre").getValue(String.class) + " ", celular = dataSnapshot.child("telefono").getValue(String.class);
                if(dataSnapshot.hasChild("mensaje")) {
                    // one "*" per message not yet read by the admin
                    for (DataSnapshot child : dataSnapshot.child("mensaje").getChildren()) {
                        if (!child.hasChild("leidoPorAdmin")) {
                            nombre += "*";
                        }
                    }
                }
                String uid = dataSnapshot.getKey();
                Log.d(TAG, nombre);
                addItem(nombre, uid, celular);



            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String prevKey) { //cambios en la base de datos
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String prevKey) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });



        final ArrayAdapter<User> itemsAdapter =
                new ArrayAdapter<User>(this, android.R.layout.simple_list_item_1, items);

        listView = findViewById(R.id.listview);
        listView.setAdapter(itemsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                User item = (User) listView.getItemAtPosition(position);
                // Only the key is stored; getInfoSelected resolves it back to name and phone.
                userSelected = item.uid;
                startActivity(new Intent(UserList.this, AdminChat.class));
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching here stops onChildAdded from adding to the list after the screen is gone.
        users.removeEventListener(listener);
    }

    public void addItem(String nombre, String uid, String celular){
        // Inserting at index 0 reverses arrival order, so the last child delivered by the ordered
        // query sits at the top.
        items.add(0, new User(nombre, uid, celular));
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }


    public static Pair<String, String> getInfoSelected(){
        String uid = userSelected;

        int i = 0;
        // Linear search by key; a null userSelected matches nothing and falls through to the empty
        // pair.
        while(i < items.size()){
            User user = items.get(i);
            if(user.uid.equals(uid)){
                // A missing phone is replaced by "0" on the stored User itself, so later calls see
                // "0" too.
                if(user.celular == null) user.celular = "0";
                return new Pair<String, String>(user.nombre, user.celular);
            }
            i++;
        }

        return new Pair<String, String>("", "");
    }

}
