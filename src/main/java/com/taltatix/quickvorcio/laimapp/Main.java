/*
 * Serves as the home screen. It shows a two-slide intro on first launch, starts MyService if it is
 * not running, and routes buttons to other activities depending on sign-in state. On first launch
 * the preference flag is stored at once, then two delayed Handler posts at 3 s and 6 s slide the
 * intro out and the main view in. onStart hides the admin button, and updateUI then asks the
 * database whether the user has an admin node, swapping the chat and admin-chat buttons when the
 * answer arrives. Most button handlers record the press through sendButtonPress before navigating.
 */
package com.taltatix.quickvorcio.laimapp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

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

public class Main extends AppCompatActivity {
  public static final String EXTRA_MESSAGE = "com.taltatix.quickvorcio.laimapp";
  private static final String TAG = "BOTONES";
  private DatabaseReference mDatabase;
  /**
   * This is false only on the first launch, and that value triggers the intro.
   */
  boolean previouslyStarted;
  View slider_1;
  View slider_2;
  View main_view;
  Animation  animLeftIn;
  Animation  animLeftOut1;
  Animation  animLeftOut2;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    main_view = findViewById(R.id.scrollView_main);
    slider_1 = findViewById(R.id.slider_1);
    slider_2 = findViewById(R.id.slider_2);

    // Both slides start hidden so that returning users see only the main view.
    slider_1.setVisibility(View.GONE);
    slider_2.setVisibility(View.GONE);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    previouslyStarted = prefs.getBoolean(getString(R.string.is_started), false);
    if(!previouslyStarted ) {
      SharedPreferences.Editor edit = prefs.edit();
      edit.putBoolean(getString(R.string.is_started), true);
      // commit writes synchronously, so the flag is already stored even if the app is closed
      // during the intro.
      edit.commit();

      animLeftIn =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_in_left);
      animLeftOut1 =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_out_left);
      // Each out-animation has its own listener that hides a different slide when it ends, so they
      // cannot share one Animation object.
      animLeftOut2 =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_out_left);

      animLeftOut1.setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {}
        public void onAnimationRepeat(Animation animation) {}
        public void onAnimationEnd(Animation animation) {
          slider_1.setVisibility(View.GONE);}
      });

      animLeftOut2.setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {}
        public void onAnimationRepeat(Animation animation) {}
        public void onAnimationEnd(Animation animation) {
          slider_2.setVisibility(View.GONE); }
      });

      main_view.setVisibility(View.GONE);
      slider_1.setVisibility(View.VISIBLE);

      // Both delays count from onCreate. Slide 1 shows for 3000 ms, slide 2 for the next 3000 ms,
      // and the main view appears at 6000 ms. animLeftIn is reused by both posts, which run at
      // different times.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          slider_2.setVisibility(View.VISIBLE);
          slider_2.startAnimation(animLeftIn);
          slider_1.startAnimation(animLeftOut1);
        }
      }, 3000);

      Handler handler2 = new Handler();
      handler2.postDelayed(new Runnable() {
        @Override
        public void run() {
          main_view.setVisibility(View.VISIBLE);
          main_view.startAnimation(animLeftIn);
          slider_2.startAnimation(animLeftOut2);
        }
      }, 6000);
    }

    mDatabase = FirebaseDatabase.getInstance().getReference();
    // MyService is started only when the scan of running services does not find it.
    if (!isMyServiceRunning(MyService.class)) {
      startService(new Intent(this, MyService.class));
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    FirebaseAuth mAuth = FirebaseAuth.getInstance();
    final FirebaseUser currentUser = mAuth.getCurrentUser();
    if(currentUser != null) {
      mDatabase.child("usuario").child(currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
          if(dataSnapshot.exists()){

          } else {
          }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
      });
    }
    // The admin button is hidden before the asynchronous admin check, so it appears only once the
    // database confirms an admin node.
    findViewById(R.id.admin_chat).setVisibility(View.GONE);
    updateUI(currentUser);
  }

  private boolean isMyServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    // Integer.MAX_VALUE asks for every running service the system reports, and entries are matched
    // by fully qualified class name.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  public void hono(View view) {
    sendButtonPress("bt_honorario");
    Intent intent = new Intent(this, Honorary.class);
    startActivity(intent);
  }

  public void start(View view) {
    sendButtonPress("bt_start");
    Intent intent = new Intent(this, Step1.class);
    startActivity(intent);
  }

  public void chat(View view) {
    sendButtonPress("bt_chat");
    // Signed-out users are sent to Login instead of the chat.
    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
      Intent intent = new Intent(this, Login.class);
      startActivity(intent);
    } else {
      Intent intent = new Intent(this, Chat.class);
      startActivity(intent);
    }
  }

  public void login(View view) {
    sendButtonPress("bt_login");
    Intent intent;
    // Only the two login views are accepted. Any other view id shows a toast and navigates
    // nowhere.
    if (view.getId() == R.id.login_img || (view.getId() == R.id.login_show_msg)) {
      if (FirebaseAuth.getInstance().getCurrentUser() == null) {
        intent = new Intent(this, Login.class);
      } else {
        intent = new Intent(this, ProfileActivity.class);
      }
      startActivity(intent);
    } else {
      Toast.makeText(this, "VIEW ERROR", Toast.LENGTH_SHORT).show();
    }
  }

  private void updateUI(FirebaseUser currentUser) {
    userIsAdmin(currentUser);
    Button login_info = findViewById(R.id.login_show_msg);
    if (currentUser != null) {
      login_info.setVisibility(View.GONE);
    } else {
      login_info.setVisibility(View.VISIBLE);
    }
  }

  public void admin_chat(View view) {
    sendButtonPress("bt_admin_chat");
    Intent intent = new Intent(this, UserList.class);
    startActivity(intent);
  }

  /**
   * A user counts as admin when their uid exists under admin, and admins see admin_chat in place
   * of chat. The answer arrives after the screen is shown, so the buttons may change later. On a
   * cancelled read neither button changes, so admin_chat stays hidden from onStart.
   */
  public void userIsAdmin(FirebaseUser currentUser) {
    if (currentUser == null) {
      findViewById(R.id.chat).setVisibility(View.VISIBLE);
      findViewById(R.id.admin_chat).setVisibility(View.GONE);
    } else {
      mDatabase.child("admin").child(currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
          if (dataSnapshot.exists()) {
            findViewById(R.id.chat).setVisibility(View.GONE);
            findViewById(R.id.admin_chat).setVisibility(View.VISIBLE);
          } else {
            findViewById(R.id.chat).setVisibility(View.VISIBLE);
            findViewById(R.id.admin_chat).setVisibility(View.GONE);
          }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
      });
    }
  }

  public void call(View view) {
    sendButtonPress("bt_call");
    // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
    Intent intent = new Intent(Intent.ACTION_DIAL);
    intent.setData(Uri.parse("tel:5550000000"));
    startActivity(intent);
  }

  /**
   * It is static, so it needs no activity instance. For a signed-in user it appends a record with
   * a push key under usuario/<uid>/presiona. For a signed-out user the press is only written to
   * the log.
   */
  public static void sendButtonPress(String idBoton) {
    Log.d(TAG, idBoton);
    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
    if (currentUser != null) {
      DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
      DatabaseReference newBotPress = reference.child("usuario").child(currentUser.getUid()).child("presiona").push();
      Map<String, Object> map = new HashMap<>();
      map.put("tiempo", ServerValue.TIMESTAMP);
      map.put("id_boton", idBoton);
      newBotPress.setValue(map);
    }
  }

  @Override
  public void onBackPressed(){
    // The back press is recorded before the default handling closes the activity.
    sendButtonPress("bt_back_main");
    super.onBackPressed();
  }
}
