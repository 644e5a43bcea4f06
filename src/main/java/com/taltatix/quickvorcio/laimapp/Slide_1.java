/*
 * First intro slide. After five seconds it opens Slide_2 with a leftward slide animation, and the
 * pending step is cancelled if the screen is destroyed first.
 */
package com.taltatix.quickvorcio.laimapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class Slide_1 extends AppCompatActivity {

    /**
     * Created on the main thread, so the delayed step runs there and may start activities.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slider_intro_1);


        // This activity is not finished when moving on, so it stays on the back stack behind
        // Slide_2.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent( Slide_1.this, Slide_2.class));
                overridePendingTransition( R.anim.anim_slide_in_left,
                        R.anim.anim_slide_out_left );
            }
        }, 5000);
    }

    /** Leaving the intro early cancels the pending step. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
