/*
 * Handles email and password authentication in one activity that swaps layouts with setContentView
 * instead of opening new screens: sign-in, sign-up and forgot-password forms, plus a progress
 * layout while a Firebase task runs. Button handlers first call validateForm, which copies the
 * form fields into static fields on MainActivity. Later steps, including asynchronous callbacks,
 * read those statics rather than their own arguments. Sign-up creates the account and then calls
 * signIn with firstLogin true, which writes the profile and a first chat message under
 * usuario/<uid>. currentUser, read in onStart, gates both createAccount and signIn, so neither
 * does anything while a user is already signed in.
 */
package com.taltatix.quickvorcio.laimapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class Login extends AppCompatActivity {

  private static final String TAG = "EmailPassword";
  private DatabaseReference mDatabase;
  private FirebaseAuth mAuth;
  private FirebaseUser currentUser;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The loginMode extra picks the starting form. When it is absent, getStringExtra returns null,
    // equals throws, and the catch falls back to the plain login layout.
    try {
      String intentMode = getIntent().getStringExtra("loginMode");
      if(intentMode.equals("forgot")){
        setContentView(R.layout.activity_login_forgot);
      }
      else{
        setContentView(R.layout.activity_login);
      }
    } catch(Exception e){
      setContentView(R.layout.activity_login);
    }

    mDatabase = FirebaseDatabase.getInstance().getReference();
    mAuth = FirebaseAuth.getInstance();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Read once per start. createAccount and signIn do nothing while this is non-null, and only
    // the first-login path in signIn refreshes it.
    currentUser = mAuth.getCurrentUser();
  }

  /**
   * Creation uses the arguments, but the follow-up sign-in reads MainActivity's statics, which
   * validateForm filled with the same values just before.
   */
  private void createAccount(String email, String password) {
    if (currentUser == null) {
      Log.d(TAG, "createAccount:" + email);
      setContentView(R.layout.activity_progress_bar);
      mAuth.createUserWithEmailAndPassword(email, password)
              .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                  if (task.isSuccessful()) {
                    // Account created, sign in with the new credentials
                    Log.d(TAG, "createUserWithEmail:success");
                    // Passing true makes signIn write the profile and welcome message once it has
                    // authenticated.
                    signIn(MainActivity.inputEmail, MainActivity.inputPassword, true);
                  } else {
                    // If account creation fails, display a message and restore the form.
                    Log.w(TAG, "createUserWithEmail:failure", task.getException());
                    Toast.makeText(Login.this, "Fallo al crear cuenta",
                            Toast.LENGTH_SHORT).show();
                    // Re-inflating the sign-up layout yields empty views, so the four profile
                    // fields are copied back from the statics. Email and password are left empty.
                    setContentView(R.layout.activity_login_up);
                    EditText editTextName = findViewById(R.id.name);
                    EditText editTextLastName = findViewById(R.id.last_name);
                    EditText editTextPhone = findViewById(R.id.phone);
                    EditText editTextState = findViewById(R.id.state);

                    editTextName.setText(MainActivity.inputName);
                    editTextLastName.setText(MainActivity.inputLastName);
                    editTextPhone.setText(MainActivity.inputPhone);
                    editTextState.setText(MainActivity.inputState);
                  }
                }
              });
    }
  }

  private void signIn(String email, String password, final boolean firstLogin) {
    if (currentUser == null) {
      Log.d(TAG, "signIn:" + email);
      setContentView(R.layout.activity_progress_bar);
      mAuth.signInWithEmailAndPassword(email, password)
              .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                  if (task.isSuccessful()) {
                    // Sign in success, restart the service and close this screen
                    Log.d(TAG, "signInWithEmail:success");
                    // Stopping before starting means an already running MyService is replaced
                    // rather than only sent another start command.
                    stopService(new Intent(Login.this, MyService.class));
                    startService(new Intent(Login.this, MyService.class));
                    if(firstLogin) {
                      // The uid is needed for the database paths below, and currentUser was still
                      // null when signIn began.
                      currentUser = mAuth.getCurrentUser();
                      Log.d(TAG, "firstLogin");
                      Log.d(TAG, "userData");
                      Map<String, Object> map = new HashMap<>();
                      map.put("nombre", MainActivity.inputName);
                      map.put("apellido", MainActivity.inputLastName);
                      map.put("provincia", MainActivity.inputState);
                      map.put("telefono", MainActivity.inputPhone);
                      map.put("email", MainActivity.inputEmail);
                      // ServerValue.TIMESTAMP is a placeholder that the database replaces with its
                      // own time on write, so the device clock does not matter.
                      map.put("timestamp", ServerValue.TIMESTAMP);
                      // setValue replaces the whole usuario/<uid> node with this map. The welcome
                      // message is pushed into that node afterwards, so the reverse order would
                      // let this write wipe the mensaje child.
                      mDatabase.child("usuario").child(currentUser.getUid()).setValue(map);
                      Log.d(TAG, "firstValue");
                      Map<String, Object> map_new_msg = new HashMap<>();
                      map_new_msg.put("texto", getString(R.string.first_message));
                      map_new_msg.put("autor", false);
                      map_new_msg.put("escrito_en", ServerValue.TIMESTAMP);
                      map_new_msg.put("leido", false);
                      // push() generates a unique, time-ordered child key under mensaje, so the
                      // message is added next to any existing ones rather than replacing them.
                      DatabaseReference newMsg = mDatabase.child("usuario").child(currentUser.getUid()).child("mensaje").push();
                      newMsg.setValue(map_new_msg);
                    }
                    // The activity closes after every successful sign-in, and the database writes
                    // above are not awaited.
                    finish();
                  } else {
                    // If sign in fails, display a message to the user.
                    Log.w(TAG, "signInWithEmail:failure", task.getException());
                    // Failure always lands on the sign-in form, even when the sign-in came from
                    // sign-up, and the fields are empty because the layout is re-inflated.
                    setContentView(R.layout.activity_login_in);
                    Toast.makeText(Login.this, "Usuario o contrase\u00f1a incorrectos",
                            Toast.LENGTH_SHORT).show();
                  }
                }
              });
    }
  }

  /**
   * Each flag selects a group of fields to read from the current layout. Each value is stored in a
   * MainActivity static before it is checked, and callers read those statics afterwards. Every
   * selected field is checked even after one fails, so all empty fields get a Necesario marker.
   * For example, an empty email and an empty password both get one, and the result is false. Only
   * emptiness is tested, not format. The flags must match the inflated layout, because
   * findViewById returns null for ids it does not contain.
   */
  private boolean validateForm(boolean credentials, boolean password, boolean user_data) {
    boolean valid = true;

    if (credentials) {
      EditText editTextEmail = findViewById(R.id.email);
      MainActivity.inputEmail = editTextEmail.getText().toString();
      if (TextUtils.isEmpty(MainActivity.inputEmail)) {
        editTextEmail.setError("Necesario");
        valid = false;
      } else {
        editTextEmail.setError(null);
      }
    }

    if (password) {
      EditText editTextPassword = findViewById(R.id.password);
      MainActivity.inputPassword = editTextPassword.getText().toString();
      if (TextUtils.isEmpty(MainActivity.inputPassword)) {
        editTextPassword.setError("Necesario");
        valid = false;
      } else {
        editTextPassword.setError(null);
      }
    }

    if (user_data) {
      EditText editTextName = findViewById(R.id.name);
      EditText editTextLastName = findViewById(R.id.last_name);
      EditText editTextPhone = findViewById(R.id.phone);
      EditText editTextState = findViewById(R.id.state);

      MainActivity.inputName = editTextName.getText().toString();
      MainActivity.inputLastName = editTextLastName.getText().toString();
      MainActivity.inputPhone = editTextPhone.getText().toString();
      MainActivity.inputState = editTextState.getText().toString();

      if (TextUtils.isEmpty(MainActivity.inputName)) {
        editTextName.setError("Necesario");
        valid = false;
      } else {
        editTextName.setError(null);
      }

      if (TextUtils.isEmpty(MainActivity.inputLastName)) {
        editTextLastName.setError("Necesario");
        valid = false;
      } else {
        editTextLastName.setError(null);
      }

      if (TextUtils.isEmpty(MainActivity.inputPhone)) {
        editTextPhone.setError("Necesario");
        valid = false;
      } else {
        editTextPhone.setError(null);
      }

      if (TextUtils.isEmpty(MainActivity.inputState)) {
        editTextState.setError("Necesario");
        valid = false;
      } else {
        editTextState.setError(null);
      }
    }

    return valid;
  }

  /**
   * These are onClick handlers that only swap the visible form, without validating or touching
   * Firebase.
   */
  public void sig_in(View view) {
    setContentView(R.layout.activity_login_in);
  }

  public void sig_up(View view) {
    setContentView(R.layout.activity_login_up);
  }

  public void sig_forgot(View view) {
    setContentView(R.layout.activity_login_forgot);
  }

  public void really_sig_in(View view) {
    // Sign-in needs only email and password, while sign-up below also needs the four profile
    // fields.
    if (validateForm(true, true, false)) {
      signIn(MainActivity.inputEmail, MainActivity.inputPassword, false);
    }
  }

  public void really_sig_up(View view) {
    if (validateForm(true, true, true)) {
      createAccount(MainActivity.inputEmail, MainActivity.inputPassword);
    }
  }

  /**
   * The progress layout is set after the reset request is started. The callback then either
   * finishes the activity or restores the forgot form with an error toast.
   */
  public void really_sig_forgot(View view) {
    if (validateForm(true, false, false)) {

      FirebaseAuth.getInstance().sendPasswordResetEmail(MainActivity.inputEmail)
              .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                  if (task.isSuccessful()) {
                    Log.d(TAG, "Email sent.");
                    Toast.makeText(Login.this, "Email enviado",
                            Toast.LENGTH_SHORT).show();
                    finish();
                  } else {
                    Toast.makeText(Login.this, "Error en el email",
                            Toast.LENGTH_SHORT).show();
                    setContentView(R.layout.activity_login_forgot);
                  }
                }
              });
      setContentView(R.layout.activity_progress_bar);
    }
  }

}
