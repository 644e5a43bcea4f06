/*
 * Collects a nine-field personal-details form, checks that none is empty and hands the values on
 * to FinalStep. onCreate prefills five of the fields from static values held on MainActivity. When
 * next is tapped, is_valid marks each empty field with an error. Only if every field passes does
 * next copy the fields into a String array, at the slots named by the index constants, and start
 * FinalStep with it. back simply defers to the normal back navigation.
 */
package com.taltatix.quickvorcio.laimapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

public class Step1 extends AppCompatActivity {
    /**
     * Slot indexes 0 to 8 into the String array that next sends, one slot per form field.
     */
    public static final int NAME = 0;
    public static final int LAST_NAME = 1;
    public static final int PHONE = 2;
    public static final int DNI = 3;
    public static final int ADDRESS = 4;
    public static final int STATE = 5;
    public static final int OCUPACION = 6;
    public static final int PHONE_CONTACT = 7;
    public static final int EMAIL = 8;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step1);

        EditText name = findViewById(R.id.s1_name),
                lastName = findViewById(R.id.s1_last_name),
                phone = findViewById(R.id.s1_phone),
                dni = findViewById(R.id.s1_dni),
                state = findViewById(R.id.s1_state);

        // Only these five fields are refilled from MainActivity; address, occupation, contact
        // phone and email start with whatever the layout gives them.
        name.setText(MainActivity.inputName);
        lastName.setText(MainActivity.inputLastName);
        phone.setText(MainActivity.inputPhone);
        dni.setText(MainActivity.inputDNI);
        state.setText(MainActivity.inputState);


    }

    public void next(View view){

        // Nothing is sent when any field is empty, and is_valid has already flagged the empty
        // ones.
        if(is_valid()){
            Intent intent = new Intent(this, FinalStep.class);

            // Only slots 0 through 8 are written, so the remaining 241 entries stay null in the
            // array that travels with the intent.
            String[] formDetails = new String[250];
            formDetails[ NAME ] = ((EditText)findViewById(R.id.s1_name)).getText().toString();
            formDetails[ LAST_NAME ] = ((EditText)findViewById(R.id.s1_last_name)).getText().toString();
            formDetails[ PHONE ] = ((EditText)findViewById(R.id.s1_phone)).getText().toString();
            formDetails[ DNI ] = ((EditText)findViewById(R.id.s1_dni)).getText().toString();
            formDetails[ ADDRESS ] = ((EditText)findViewById(R.id.s1_address)).getText().toString();
            formDetails[ STATE ] = ((EditText)findViewById(R.id.s1_state)).getText().toString();
            formDetails[ OCUPACION ] = ((EditText)findViewById(R.id.s1_ocupacion)).getText().toString();
            formDetails[ PHONE_CONTACT ] = ((EditText)findViewById(R.id.s1_phone_contact)).getText().toString();
            formDetails[ EMAIL] = ((EditText)findViewById(R.id.s1_email)).getText().toString();


            // FinalStep looks the array up under the same key.
            intent.putExtra(Main.EXTRA_MESSAGE, formDetails);
            startActivity(intent);

            // Called right after startActivity so the slide-left animation applies to this
            // transition.
            overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_out_left);
        }
    }
    public void back(View view)
    {
        onBackPressed();
    }

    /**
     * Every field is checked even after one fails, because valid is only cleared and never
     * returned early, so all empty fields show their error together.
     */
    public boolean is_valid(){
        boolean valid = true;

        EditText name = findViewById(R.id.s1_name),
                lastName = findViewById(R.id.s1_last_name),
                phone = findViewById(R.id.s1_phone),
                dni = findViewById(R.id.s1_dni),
                address = findViewById(R.id.s1_address),
                state = findViewById(R.id.s1_state),
                ocupacion = findViewById(R.id.s1_ocupacion),
                phone_contact = findViewById(R.id.s1_phone_contact),
                email = findViewById(R.id.s1_email);

        // Only an exactly empty string fails; a field holding just spaces counts as filled.
        if(name.getText().toString().equals("")){
            name.setError("Necesario");
            valid = false;
        }
        else name.setError(null);

        if(lastName.getText().toString().equals("")){
            lastName.setError("Necesario");
            valid = false;
        }
        else lastName.setError(null);

        if(phone.getText().toString().equals("")){
            phone.setError("Necesario");
            valid = false;
        }
        else phone.setError(null);

        if(dni.getText().toString().equals("")){
            dni.setError("Necesario");
            valid = false;
        }
        else dni.setError(null);

        if(address.getText().toString().equals("")){
            address.setError("Necesario");
            valid = false;
        }
        else address.setError(null);

        if(state.getText().toString().equals("")){
            state.setError("Necesario");
            valid = false;
        }
        else state.setError(null);

        if(ocupacion.getText().toString().equals("")){
            ocupacion.setError("Necesario");
            valid = false;
        }
        else ocupacion.setError(null);

        if(phone_contact.getText().toString().equals("")){
            phone_contact.setError("Necesario");
            valid = false;
        }
        else phone_contact.setError(null);

        if(email.getText().toString().equals("")){
            email.setError("Necesario");
            valid = false;
        }
        else email.setError(null);

        // True only when all nine fields are non-empty.
        return valid;

    }
}
