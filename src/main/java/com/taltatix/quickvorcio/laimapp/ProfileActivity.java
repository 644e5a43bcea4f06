/*
 * Shows and edits the signed-in user's profile, and offers sign-out and password reset. The six
 * text fields are filled from static fields on MainActivity, which hold the app's in-memory
 * profile. save_profile validates the fields, writes them back to those statics and to
 * usuario/<uid>, then closes. sig_out clears the same statics, stops MyService and returns to
 * SplashActivity.
 */
package com.taltatix.quickvorcio.laimapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class ProfileActivity extends AppCompatActivity {

    EditText editTextName;
    EditText editTextLastName;
    EditText editTextDNI;
    EditText editTextYearsOld;
    EditText editTextPhone;
    EditText editTextState;

    private DatabaseReference mDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        editTextName = findViewById(R.id.name);
        editTextLastName = findViewById(R.id.last_name);
        editTextPhone = findViewById(R.id.phone);
        editTextState = findViewById(R.id.state);
        editTextDNI = findViewById(R.id.dni);
        editTextYearsOld = findViewById(R.id.yaers_old);
        editTextName.setText(MainActivity.inputName);
        editTextLastName.setText(MainActivity.inputLastName);
        editTextState.setText(MainActivity.inputState);
        editTextPhone.setText(MainActivity.inputPhone);
        editTextDNI.setText(MainActivity.inputDNI);
        editTextYearsOld.setText(MainActivity.inputYearsOld);
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    public void save_profile(View view) {

        Main.sendButtonPress("bt_save_profile");

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // With no signed-in user the button does nothing: no fields are marked and nothing is
        // saved.
        if ( currentUser != null) {
            boolean valid = true;

            // All six fields are checked every time, so every empty one is marked in one pass.
            if (editTextName.getText() == null || editTextName.getText().toString().equals("")) {
                editTextName.setError("Necesario");
                valid = false;
            } else {
                editTextName.setError(null);
            }
            if (editTextLastName.getText() == null || editTextLastName.getText().toString().equals("")) {
                editTextLastName.setError("Necesario");
                valid = false;
            } else {
                editTextLastName.setError(null);
            }
            if (editTextYearsOld.getText() == null || editTextYearsOld.getText().toString().equals("")) {
                editTextYearsOld.setError("Necesario");
                valid = false;
            } else {
                editTextYearsOld.setError(null);
            }
            if (editTextDNI.getText() == null || editTextDNI.getText().toString().equals("")) {
                editTextDNI.setError("Necesario");
                valid = false;
            } else {
                editTextDNI.setError(null);
            }
            if (editTextPhone.getText() == null || editTextPhone.getText().toString().equals("")) {
                editTextPhone.setError("Necesario");
                valid = false;
            } else {
                editTextPhone.setError(null);
            }
            if (editTextState.getText() == null || editTextState.getText().toString().equals("")) {
                editTextState.setError("Necesario");
                valid = false;
            } else {
                editTextState.setError(null);
            }


            if (valid) {
                // The statics are set first, so the next ProfileActivity opens with the new values
                // even before the database write lands.
                MainActivity.inputName = editTextName.getText().toString();
                MainActivity.inputLastName = editTextLastName.getText().toString();
                MainActivity.inputPhone = editTextPhone.getText().toString();
                MainActivity.inputState = editTextState.getText().toString();
                MainActivity.inputDNI = editTextDNI.getText().toString();
                MainActivity.inputYearsOld = editTextYearsOld.getText().toString();

                Map<String, String> map = new HashMap<>();
                map.put("nombre", MainActivity.inputName);
                map.put("apellido", MainActivity.inputLastName);
                map.put("provincia", MainActivity.inputState);
                map.put("telefono", MainActivity.inputPhone);
                map.put("dni", MainActivity.inputDNI);
                map.put("edad", MainActivity.inputYearsOld);
                // The email comes from the auth account rather than a field, so it cannot be
                // edited on this screen.
                map.put("email", currentUser.getEmail());

                // Each field is set on its own, so the node's other children, such as "mensaje"
                // and "estado", which are read elsewhere, stay.
                for (Map.Entry<String, String> field : map.entrySet()) {
                    mDatabase.child("usuario").child(currentUser.getUid()).child(field.getKey()).setValue(field.getValue());
                }

                // The database writes are not awaited; the screen closes at once.
                finish();
            }
        }
    }

    public void sig_forgot(View view) {

        Main.sendButtonPress("bt_sig_forgot");

        // Opens Login in its "forgot" mode. This activity stays on the back stack beneath it.
        startActivity(new Intent(this, Login.class).putExtra("loginMode", "forgot"));

    }

    public void back(View view){
        onBackPressed();
    }

    public void sig_out (View view) {

        Main.sendButtonPress("bt_sig_out");

        // Sign-out comes first, then MyService is stopped so its listeners for the old account
        // end. The statics are blanked so a following user does not see the previous profile.
        FirebaseAuth.getInstance().signOut();
        stopService(new Intent( this, MyService.class));
        MainActivity.inputEmail = "";
        MainActivity.inputName = "";
        MainActivity.inputLastName = "";
        MainActivity.inputPhone = "";
        MainActivity.inputState = "";
        MainActivity.inputPassword = "";
        MainActivity.inputDNI = "";
        MainActivity.inputYearsOld = "";
        // With no user now, SplashActivity goes straight on to MainActivity after the first run.
        startActivity(new Intent( this, SplashActivity.class));
        finish();
    }

}
