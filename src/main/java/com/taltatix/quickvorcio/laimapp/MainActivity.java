/*
 * Runs the app's entry screen, which switches between three content panels: logged in, not logged
 * in, and a sign-in form. onCreate builds a table from status codes to text, connects Firebase
 * Auth and Database, prepares Google sign-in, the toolbar and the drawer, and starts MyService if
 * it is not running. onStart picks a panel from the current Firebase user and loads that user's
 * record under "usuario/<uid>" into public static profile fields. Sign-in goes either through
 * Google (onActivityResult, then firebaseAuthWithGoogle, then updateUI, which moves to
 * SplashActivity) or anonymously, writing the form data plus a first message to the database. A
 * lookup under "admin/<uid>" decides which drawer menu resource actualizar_menu inflates.
 */
package com.taltatix.quickvorcio.laimapp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Panel selectors passed to setCurrentActivitie; each value shows exactly one of the three
     * content views.
     */
    final int LOGED = 0;
    final int NO_LOGED = 1;
    final int LOGIN = 2;
    FirebaseAuth mAuth;
    private static final String TAG = "MAINACTIVITY";
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that onActivityResult matches to recognise the Google sign-in result; it is the
     * only request code this activity starts an activity for result with.
     */
    private static final int RC_SIGN_IN = 1;
    /**
     * Profile fields kept as public statics so they outlive this instance. onStart fills them from
     * the database, updateUI fills some from the Google account, iniciarAnonimamente fills them
     * from the form, and sig_out resets them to empty strings. Until one of these runs they are
     * null.
     */
    public static String inputEmail, inputName, inputLastName, inputPhone, inputState;
    public static String inputPassword, inputDNI, inputYearsOld;
    private DatabaseReference mDatabase;
    /**
     * Maps status codes 1 to 16 to their localized text. It is null until this activity's onCreate
     * runs, is rebuilt on every onCreate, and get returns null for any code outside 1 to 16.
     */
    public static Map<Integer, String> mapStatusToString;

    /**
     * Menu resource the drawer inflates; mostrar_admin and ocultar_admin switch it and re-inflate.
     */
    private int navigationViewMenuid;
@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);

        // Starts with the non-admin menu; the asynchronous admin check may swap it later.
        navigationViewMenuid = R.menu.activity_main_new_drawer;

        mapStatusToString = new HashMap<Integer, String>();
        mapStatusToString.put(1, getString(R.string.status1));
        mapStatusToString.put(2, getString(R.string.status2));
        mapStatusToString.put(3, getString(R.string.status3));
        mapStatusToString.put(4, getString(R.string.status4));
        mapStatusToString.put(5, getString(R.string.status5));
        mapStatusToString.put(6, getString(R.string.status6));
        mapStatusToString.put(7, getString(R.string.status7));
        mapStatusToString.put(8, getString(R.string.status8));
        mapStatusToString.put(9, getString(R.string.status9));
        mapStatusToString.put(10, getString(R.string.status10));
        mapStatusToString.put(11, getString(R.string.status11));
        mapStatusToString.put(12, getString(R.string.status12));
        mapStatusToString.put(13, getString(R.string.status13));
        mapStatusToString.put(14, getString(R.string.status14));
        mapStatusToString.put(15, getString(R.string.status15));
        mapStatusToString.put(16, getString(R.string.status16));

        // Both handles are needed before userIsAdmin and onStart, which read from them.
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // The admin lookup is asynchronous, so the next line first inflates the default menu and
        // the lookup's callback re-inflates once the answer arrives. With no signed-in user,
        // ocultar_admin runs at once instead.
        userIsAdmin(mAuth.getCurrentUser());
        actualizar_menu();
        // token
        String token = FirebaseInstanceId.getInstance().getToken();
        // Only whether a token exists is logged; its value is not used anywhere else here.
        Log.d("IID_TOKEN", token != null ? "token obtenido" : "token no disponible");

        // Configuramos Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Creamos un GoogleSingInclient con las opciones especificadas
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // The Google button starts the sign-in flow; its result arrives in onActivityResult.
        findViewById(R.id.sig_in_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInGoogle();
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        // The subtitle layout is inflated against the toolbar so its layout params fit it, and it
        // is added before setSupportActionBar installs the toolbar.
        LinearLayout sub_title = (LinearLayout) getLayoutInflater().inflate(R.layout.main_loged_tittle, toolbar, false);
        toolbar.addView(sub_title);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation icon; syncState sets the icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Iniciar servicio
        if(!isMyServiceRunning(MyService.class)) {
            // Started only when isMyServiceRunning finds no running instance.
            Intent service = new Intent(this, MyService.class);
            startService(service);
        }
    }
    // -------------------- Login google  --------------------
    private void signInGoogle() {
        // Opens Google's account picker; the chosen account comes back through onActivityResult
        // under RC_SIGN_IN.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
    // metodo de login google
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Google sign-in result is handled. getResult throws ApiException when the user
        // cancels or sign-in fails, and that path only logs and shows a toast.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try{
                // Resultado devuelto al iniciar la intent de sig in google
                GoogleSignInAccount account = task.getResult(ApiException.class);
                //firebaseAuth Login google
                firebaseAuthWithGoogle(account);

            }catch (ApiException e){
                //Google sign failed
                Log.w(TAG, "Google sign in failed", e);
                Toast.makeText(this, "Fallo al iniciar sesión.", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Trades the Google ID token for a Firebase credential; the access token is passed as null
     * because only the ID token is used. On success updateUI gets the new user; on failure
     * updateUI(null) changes nothing on screen.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct){
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if(task.isSuccessful()){
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            updateUI(user);
                        }else{
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(MainActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                            updateUI(null);
                        }
                    }
                });
    }
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE places no cap on the list, and a service counts as running when its
        // class name equals the one asked for.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then turns the sign-in form back into the
        // not-logged-in panel, and only otherwise leaves the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if(findViewById(R.id.content_login).getVisibility()== View.VISIBLE) {
            setCurrentActivitie(NO_LOGED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No options menu items are handled here; everything goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {


        // Each branch calls Main.sendButtonPress with a label and then opens its screen. An
        // unknown ID opens nothing but still closes the drawer, and returning true marks the item
        // as selected.
        int id = item.getItemId();

        if (id == R.id.nav_honorary) {
            Main.sendButtonPress("bt_nav_honorary");
            startActivity(new Intent(this, Honorary.class));
        } else if (id == R.id.nav_start) {
            Main.sendButtonPress("bt_nav_start");
            startActivity(new Intent(this, Step1.class));
        }else if(id == R.id.nav_status) {
            Main.sendButtonPress("bt_nav_status");
            startActivity(new Intent(this, StatusList.class));
        }else if(id == R.id.nav_call) {
            Main.sendButtonPress("bt_nav_call");
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only opens the dialer with the number filled in from a string resource
            // parsed as a URI; the user still has to place the call.
            intent.setData(Uri.parse(getString(R.string.celu_de_diego)));
            startActivity(intent);
        }else if(id == R.id.nav_modify) {
            Main.sendButtonPress("bt_nav_modify");
            startActivity(new Intent(this, ProfileActivity.class));
        }else if(id == R.id.nav_admin_chat) {
            Main.sendButtonPress("bt_nav_admin_chat");
            startActivity(new Intent(this, UserList.class));
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onStart() {
            // Runs after onCreate and again each time the activity comes back into view, so the
            // panel and profile fields are refreshed every time.
            super.onStart();
            // Verificar si el usuario está logeado
            FirebaseUser currentUser = mAuth.getCurrentUser();

            if(currentUser != null) {
                Log.d(TAG, currentUser.getUid());
                // This read is asynchronous. The logged-in panel below is shown at once with
                // whatever inputName already holds; the static fields and the shown name are
                // filled in later. Any child missing from the snapshot becomes null.
                mDatabase.child("usuario").child(currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // When the user has no record, the static fields and the shown name stay
                        // as they were.
                        if (dataSnapshot.exists()) {
                            MainActivity.inputEmail = dataSnapshot.child("email").getValue(String.class);
                            MainActivity.inputName = dataSnapshot.child("nombre").getValue(String.class);
                            MainActivity.inputLastName = dataSnapshot.child("apellido").getValue(String.class);
                            MainActivity.inputPhone = dataSnapshot.child("telefono").getValue(String.class);
                            MainActivity.inputState = dataSnapshot.child("provincia").getValue(String.class);
                            MainActivity.inputDNI = dataSnapshot.child("dni").getValue(String.class);
                            MainActivity.inputYearsOld = dataSnapshot.child("edad").getValue(String.class);
                            ((TextView) findViewById(R.id.main_name)).setText(inputName);
                        }                    }

                    // A cancelled read is ignored and leaves the fields unchanged.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
                // Shows the logged-in panel at once, with whatever inputName holds at this moment.
                setCurrentActivitie(LOGED);
                // Re-inflates the drawer using the current navigationViewMenuid, which may already
                // be the admin menu.
                actualizar_menu();
            }else{
                // No Firebase user, so the screen offers sign-in.
                setCurrentActivitie(NO_LOGED);
            }

    }

    /**
     * Does nothing for a null user or a provider other than Google. The provider is the first
     * entry from getProviders, so a Google sign-in gives "google.com", copies email, name and
     * phone from the account, and moves on to SplashActivity.
     */
    private void updateUI(FirebaseUser currentUser) {
        if(currentUser != null) {
            // Re-checks admin rights for the newly signed-in user.
            userIsAdmin(currentUser);
            String loginProvider = "";
            List<String> userdata = currentUser.getProviders();
            if(userdata != null) loginProvider = userdata.get(0);
            if (loginProvider.equals("google.com")) {
                inputEmail = currentUser.getEmail();
                inputName = currentUser.getDisplayName();
                inputPhone = currentUser.getPhoneNumber();

                // Swapping in the splash layout removes nav_view, so a later admin callback
                // reaching actualizar_menu finds no view and its caught NullPointerException
                // leaves the menu alone.
                setContentView(R.layout.splash);
                // NEW_TASK with CLEAR_TASK empties the back stack, so back from the splash cannot
                // return to this screen.
                Intent registro = new Intent(this,SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(registro);
            }
        }

    }
    //------------BOTON ADMIN----------------
    public void mostrar_admin (){
        // Selects the admin drawer menu and re-inflates at once.
        navigationViewMenuid = R.menu.activity_main_new_drawer_admin;
        actualizar_menu();
    }
    public void ocultar_admin(){
        // Selects the normal drawer menu and re-inflates at once.
        navigationViewMenuid = R.menu.activity_main_new_drawer;
        actualizar_menu();
    }
    public void actualizar_menu(){
        try{
            NavigationView navigationView = findViewById(R.id.nav_view);
            // inflateMenu adds to the items already there, so without this clear each call would
            // duplicate every entry.
            navigationView.getMenu().clear(); //clear old inflated items.
            navigationView.inflateMenu(navigationViewMenuid); //inflate new items.
        }catch(NullPointerException ex){
            // Reached when the current layout has no nav_view, for example after updateUI has set
            // the splash layout.
            ex.printStackTrace();
        }
    }
    /**
     * Only the existence of "admin/<uid>" is checked; its value is never read. A cancelled read
     * keeps whichever menu is already showing.
     */
    public void userIsAdmin(FirebaseUser user){
        if (user == null) {
            ocultar_admin();
        }else {

            mDatabase.child("admin").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        mostrar_admin();
                    } else {
                        ocultar_admin();
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * Takes a View argument so it can be used as a click handler; it runs the same logic as the
     * hardware back button.
     */
    public void backNavBar(View view) {
        Main.sendButtonPress("bt_backNavBar");
        onBackPressed();
    }
    /**
     * Opens Chat without checking sign-in, unlike to_chat.
     */
    public void chatNavBar(View view) {
        Main.sendButtonPress("bt_chatNavBar");
        startActivity(new Intent(this, Chat.class));
    }
    public void profile(View view) {
        Main.sendButtonPress("bt_profile");
        startActivity(new Intent(this, ProfileActivity.class));
    }

    /**
     * Hides all three panels first so exactly one remains visible; a value other than the three
     * constants leaves all of them hidden.
     */
    void setCurrentActivitie(int activitie){
        findViewById(R.id.content_loged).setVisibility(View.GONE);
        findViewById(R.id.content_no_loged).setVisibility(View.GONE);
        findViewById(R.id.content_login).setVisibility(View.GONE);
        if(activitie == LOGED) {
            findViewById(R.id.content_loged).setVisibility(View.VISIBLE);
            // Escribimos el nombre del usuario
            TextView name = findViewById(R.id.main_name);
            // A null inputName shows as an empty label.
            name.setText(inputName);
        }else if(activitie == LOGIN){
            findViewById(R.id.content_login).setVisibility(View.VISIBLE);
        }else if(activitie == NO_LOGED){
            findViewById(R.id.content_no_loged).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order matters: Firebase sign-out and stopping MyService come before the fields are reset,
     * and finish removes this screen so back cannot return to the signed-in panel. The fields
     * become empty strings, not null.
     */
    public void sig_out(View view) {
        Main.sendButtonPress("bt_sig_out");
        //--------------- Finaliza Firebase  ------------
        FirebaseAuth.getInstance().signOut();
        //--------------- Finaliza Servicio  ------------
        Intent service = new Intent(this, MyService.class);
        stopService(service);
        //--------------- Limpiar Bariable  -------------
        inputEmail = "";
        inputName = "";
        inputLastName = "";
        inputPhone = "";
        inputState = "";
        inputPassword = "";
        inputDNI = "";
        inputYearsOld = "";
        //--------------- Ir al splash activity  --------
        Intent start = new Intent(this,SplashActivity.class);
        startActivity(start);
        finish();
    }

    /**
     * Opens the sign-in form; onBackPressed later turns it back into the not-logged-in panel.
     */
    public void ingresar(View view) {
        Main.sendButtonPress("bt_ingresar");
        setCurrentActivitie(LOGIN);
    }




    /**
     * Checks six form fields without an early return, so every empty field gets its error at once.
     * For example, if name and phone are empty, both are marked and the result is false. A filled
     * field has any old error cleared, and the age field is not checked, so it may be empty.
     */
    public boolean valido(){
        boolean valid = true;

        EditText name = findViewById(R.id.anonimus_name);
        if (name.getText().toString().equals("")){
            name.setError("Necesario");
            valid = false;
        }else{
            name.setError(null);
        }
        EditText last_name = findViewById(R.id.anonimus_last_name);
        if (last_name.getText().toString().equals("")){
            last_name.setError("Necesario");
            valid = false;
        }else{
            last_name.setError(null);
        }
        EditText dni = findViewById(R.id.anonimus_dni);
        if (dni.getText().toString().equals("")){
            dni.setError("Necesario");
            valid = false;
        }else{
            dni.setError(null);
        }
        EditText state = findViewById(R.id.anonimus_state);
        if (state.getText().toString().equals("")){
            state.setError("Necesario");
            valid = false;
        }else{
            state.setError(null);
        }
        EditText email = findViewById(R.id.anonimus_email);
        if (email.getText().toString().equals("")){
            email.setError("Necesario");
            valid = false;
        }else{
            email.setError(null);
        }
        EditText phone = findViewById(R.id.anonimus_phone);
        if (phone.getText().toString().equals("")){
            phone.setError("Necesario");
            valid = false;
        }else{
            phone.setError(null);
        }
        return valid;
    }

    /**
     * Copies the form into the static fields before the asynchronous sign-in, because the
     * completion callback reads them from there.
     */
    public void iniciarAnonimamente(View view) {
        if(valido()) {
            inputName = ((EditText)findViewById(R.id.anonimus_name)).getText().toString();
            inputLastName = ((EditText)findViewById(R.id.anonimus_last_name)).getText().toString();
            inputPhone = ((EditText)findViewById(R.id.anonimus_phone)).getText().toString();
            inputState = ((EditText)findViewById(R.id.anonimus_state)).getText().toString();
            inputEmail = ((EditText)findViewById(R.id.anonimus_email)).getText().toString();
            inputDNI = ((EditText)findViewById(R.id.anonimus_dni)).getText().toString();
            inputYearsOld = ((EditText)findViewById(R.id.anonimus_years_old)).getText().toString();
            mAuth.signInAnonymously()
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "signInAnonymously:success");
                                FirebaseUser user = mAuth.getCurrentUser();
                                Map<String, String> user_map = new HashMap<>();
                                user_map.put("nombre", inputName);
                                user_map.put("apellido", inputLastName);
                                user_map.put("provincia", inputState);
                                user_map.put("telefono",  inputPhone);
                                user_map.put("email",  inputEmail);
                                user_map.put("dni",  inputDNI);
                                user_map.put("edad",  inputYearsOld);
                                // setValue replaces the whole "usuario/<uid>" node with these
                                // seven strings. first_message is called after it, so the pushed
                                // message is written under the new node and is not wiped by this
                                // write.
                                mDatabase.child("usuario").child(user.getUid()).setValue(user_map);
                                first_message(user.getUid());
                            } else {
                                Log.w(TAG, "signInAnonymously:failure", task.getException());
                                Toast.makeText(MainActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                                // On failure recreate rebuilds the screen, and its onStart finds
                                // no user and shows the not-logged-in panel.
                                updateUI(null);
                                recreate();
                            }
                        }
                    });
            // The logged-in panel is shown without waiting for sign-in. On failure the callback
            // recreates the screen, whose onStart shows the not-logged-in panel.
            setCurrentActivitie(LOGED);
        }
    }




    /**
     * Listens to every child of "usuario". onChildAdded fires once for each existing child and
     * then for each new one. For the child whose key equals uid and that has no "mensaje" child,
     * it pushes the first message.
     */
    public void check_first_login(final String uid) {


        Log.d(TAG, "uid: " + uid);
        mDatabase.child("usuario").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if(!dataSnapshot.hasChild("mensaje")){
                    if(uid.equals(dataSnapshot.getKey())){
                        first_message(uid);
                        Log.d(TAG, "check: " + dataSnapshot.getKey());
                    }
                }


            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {}
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {}
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {}

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });

    }

    /**
     * Builds a message with autor and leido set to false and a text from a string resource.
     * ServerValue.TIMESTAMP is a placeholder that the server replaces with its own time when it
     * stores escrito_en.
     */
    public void first_message(String uid){

        Log.d(TAG, "firstValue");
        Map<String, Object> map_new_msg = new HashMap<>();
        map_new_msg.put("texto", getString(R.string.first_message));
        map_new_msg.put("autor", false);
        map_new_msg.put("escrito_en", ServerValue.TIMESTAMP);
        map_new_msg.put("leido", false);
        // push creates a new unique key that sorts by creation time, so earlier messages under
        // "mensaje" are kept.
        DatabaseReference newMsg = mDatabase.child("usuario").child(uid).child("mensaje").push();
        newMsg.setValue(map_new_msg);
    }

    /**
     * Opens Chat only when a Firebase user exists; otherwise it shows a toast and stays on this
     * screen.
     */
    public void to_chat(View view) {
        Main.sendButtonPress("bt_chat_main");
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if(currentUser == null){
            Toast.makeText(this, "Debes logearte", Toast.LENGTH_SHORT).show();
        }else{
            Intent chat = new Intent(this, Chat.class);
            startActivity(chat);
        }
    }
}
