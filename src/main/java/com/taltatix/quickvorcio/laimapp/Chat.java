/*
 * Shows the signed-in user's chat with the admin at usuario/<uid>/mensaje, the same node AdminChat
 * uses. Without a signed-in user, it leaves with a toast before any database work. The user's
 * messages are sent with autor true, and each message the listener delivers is marked leido. Admin
 * messages render as white bubbles with a photo, and the user's own as colored ones, with a double
 * check once leidoPorAdmin exists.
 */
package com.taltatix.quickvorcio.laimapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class Chat extends AppCompatActivity {
	private DatabaseReference mDatabase;
	private DatabaseReference myRef;
	private DatabaseReference userRef;
	String uid;
	LinearLayout linearLayout;
	EditText messageArea;
	ImageButton sendButton;
	Query messages;
	ChildEventListener listener;
	static boolean active = false;

	private String getCallNumber() {

		// Reads the dial URI from a string resource rather than from any user record, so every
		// user dials the same number.
		return getString(R.string.celu_de_diego);
	}

	public void call(View v) {
		Main.sendButtonPress("bt_call");
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(getCallNumber()));
		startActivity(intent);
	}

	private void setChatTitle(String title){
		TextView titleView = findViewById(R.id.chat_tittle);
		titleView.setText(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		setChatTitle("");

		FirebaseAuth mAuth = FirebaseAuth.getInstance();
		FirebaseUser currentUser = mAuth.getCurrentUser();

		// Returns before uid, the references and the listener are set, which is why onDestroy
		// checks listener for null.
		if(currentUser == null){
			onBackPressed();
			this.finish();
			Toast.makeText(this, "Debes iniciar sesion", Toast.LENGTH_LONG).show();
			return;
		}

		uid = currentUser.getUid();

		mDatabase = FirebaseDatabase.getInstance().getReference();
		userRef = mDatabase.child("usuario").child(uid);
		myRef = userRef.child("mensaje");

		messageArea = findViewById(R.id.message_area);
		sendButton = findViewById(R.id.send_button);
		linearLayout = findViewById(R.id.linearLayoutMessages);

		linearLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
									   int oldTop, int oldRight, int oldBottom) {
				focus();
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String messageText = messageArea.getText().toString();

				if (!messageText.equals("")) {
					DatabaseReference newMsg = myRef.push();
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("texto", messageText);
					// autor true marks the user as the writer; AdminChat shows these as white
					// bubbles and marks them leidoPorAdmin.
					map.put("autor", true);
					map.put("escrito_en", ServerValue.TIMESTAMP);
					map.put("leido",false);
					newMsg.setValue(map);
					// Here the message is written before ultimo_mensaje, the reverse of AdminChat;
					// the two are still separate writes.
					userRef.child("ultimo_mensaje").setValue(ServerValue.TIMESTAMP);

					messageArea.setText("");
				}
			}
		});

		messages = myRef.orderByChild("escrito_en");
		listener = messages.addChildEventListener(new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot dataSnapshot, String s) {
				String texto = dataSnapshot.child("texto").getValue(String.class);
				Boolean autor = dataSnapshot.child("autor").getValue(Boolean.class);

				// Every delivered message is marked leido, the user's own included, and unlike
				// AdminChat this is not tied to the active flag.
				myRef.child(dataSnapshot.getKey()).child("leido").setValue(true);

				if (autor != null) {
					if (autor) {
						// leidoPorAdmin is checked only when the message is added; onChildChanged
						// does nothing, so a later read mark shows up only when the screen is
						// built again.
						if(dataSnapshot.hasChild("leidoPorAdmin")) {
							addMessageBox(texto, 1, true);
						}else {
							addMessageBox(texto, 1, false);
						}
					} else {
						addMessageBox(texto, 0, false);
					}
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


	public void onStart() {
		super.onStart();
		active = true;
		// Scrolls at once on each start, with no 200 ms delay, to show the newest message when the
		// user returns.
		scrollUp();
	}

	public void onStop() {
		super.onStop();
		active = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without a signed-in user onCreate returned before the listener was added.
		if (listener != null) {
			messages.removeEventListener(listener);
		}
	}

	public void addMessageBox(String message, int type, boolean doublecheck){
		// A message with no texto is skipped entirely, so it adds no bubble and causes no scroll.
		if(message != null){
			if (type == 0) {
				FrameLayout child = (FrameLayout) getLayoutInflater().inflate(R.layout.text_white_wphoto, linearLayout, false);

				LinearLayout view = (LinearLayout) child.getChildAt(0);//Choose a view (This is in my case a LinearLayout)
				// The white layout with a photo holds its text at index 1 of the inner
				// LinearLayout, while the colored layout below uses index 0.
				TextView textView = (TextView) view.getChildAt(1);
				textView.setText(message);
				linearLayout.addView(child);
			}else{
				FrameLayout child = (FrameLayout) getLayoutInflater().inflate(R.layout.text_colored, linearLayout, false);

				LinearLayout view = (LinearLayout) child.getChildAt(0);//Choose a view (This is in my case a LinearLayout)
				TextView textView = (TextView) view.getChildAt(0);
				textView.setText(message);

				if(doublecheck){
					// The check image is the FrameLayout's third child; without doublecheck it
					// keeps whatever image the layout defines.
					ImageView imageView = (ImageView) child.getChildAt(2);
					imageView.setImageResource(R.mipmap.twocheck);
				}

				linearLayout.addView(child);
			}
			focus();
		}
	}

	private void focus(){
		// Same 200 ms delayed scroll as in AdminChat; the scroll itself runs on the UI thread.
		new Thread(new Runnable() {
			public void run(){
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						scrollUp();
					}
				});
			}
		}).start();
	}
	public void scrollUp(){
		try {
			final ScrollView scrollview = findViewById(R.id.scroll);
			scrollview.fullScroll(ScrollView.FOCUS_DOWN);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void back(View v){
		this.finish();
	}
}
