/*
 * Shows a thank-you screen for four seconds, then closes the task. The wait runs on its own thread
 * so the layout stays responsive.
 */
package com.taltatix.quickvorcio.laimapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Saludo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saludo);

        Thread thread = new Thread(){
            @Override
            public void run(){
                try{
                    sleep(4000);


                    // From API 16, finishAffinity closes this activity and those below it in the
                    // task. Older versions open Main instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    } else {
                        startActivity(new Intent( Saludo.this, Main.class));
                    }

                }catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }
}
