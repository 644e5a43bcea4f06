/*
 * Screen whose to_chat button reports the press to Main and opens the user's Chat, and whose back
 * button returns to the previous screen.
 */
package com.taltatix.quickvorcio.laimapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class Honorary extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_honorary);
	}

	public void to_chat(View v){
		Main.sendButtonPress("bt_chat_honarary");
		Intent chat = new Intent(this,Chat.class);
		startActivity(chat);
	}

	public void back(View v){
		onBackPressed();
	}
}
