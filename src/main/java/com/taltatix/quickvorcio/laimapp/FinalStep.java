/*
 * Shows the nine values filled in on Step1 for a last check before submitting. ready swaps in a
 * progress layout, then joins the values with "|" and hands them to a Sender thread. That thread
 * POSTs them as a URL-encoded msg field to a server. On success it opens Saludo in a fresh task;
 * on failure it shows a toast and rebuilds this screen from the same static info.
 */
package com.taltatix.quickvorcio.laimapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class FinalStep extends AppCompatActivity {
    /**
     * Static so the send thread reads the same array. It is indexed by Step1's slot numbers, NAME
     * to EMAIL.
     */
    public static String[] info;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_step);
        Intent intent = getIntent();
        // Step1 sends the array under Main.EXTRA_MESSAGE.
        info = intent.getStringArrayExtra(Main.EXTRA_MESSAGE);

        TextView name_temp = findViewById(R.id.t_s1_name);
        // Each Step1 constant is an index into info, so the array must reach the largest of them.
        name_temp.setText(info[Step1.NAME]);

        TextView last_name_temp = findViewById(R.id.t_s1_last_name);
        last_name_temp.setText(info[Step1.LAST_NAME]);

        TextView phone_temp = findViewById(R.id.t_s1_phone);
        phone_temp.setText(info[Step1.PHONE]);

        TextView dni_temp = findViewById(R.id.t_s1_dni);
        dni_temp.setText(info[Step1.DNI]);

        TextView address_temp = findViewById(R.id.t_s1_address);
        address_temp.setText(info[Step1.ADDRESS]);

        TextView state_temp = findViewById(R.id.t_s1_state);
        state_temp.setText(info[Step1.STATE]);

        TextView ocupation_temp = findViewById(R.id.t_s1_ocupacion);
        ocupation_temp.setText(info[Step1.OCUPACION]);

        TextView phone_contact_temp = findViewById(R.id.t_s1_telefono_de_contacto);
        phone_contact_temp.setText(info[Step1.PHONE_CONTACT]);

        TextView email_temp = findViewById(R.id.t_s1_email);
        email_temp.setText(info[Step1.EMAIL]);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    public void back(View v){
        onBackPressed();
    }

    public void ready(View v){
        // The form views are gone after this; recreate on failure brings them back from info.
        setContentView(R.layout.activity_progress_bar);
        // Values are not escaped; for example, "Ana" and "Paz" give "Ana|Paz|...", and a "|"
        // inside a field would read as one more separator.
        String msg = info[Step1.NAME]+"|"+info[Step1.LAST_NAME]+"|"+info[Step1.PHONE]+"|"+info[Step1.DNI]+"|"
                +info[Step1.ADDRESS]+"|"+info[Step1.STATE]+"|"+info[Step1.OCUPACION]+"|"+info[Step1.PHONE_CONTACT]+"|"+info[Step1.EMAIL];
        Sender s = new Sender(msg);
        s.start();
    }

    /**
     * Runs the network call off the main thread; an encoding error is dropped without output.
     */
    private class Sender extends Thread{
        String str;

        public Sender(String msg){
            str = msg;
        }

        @Override
        public void run() {
            try {
                System.out.println("Sender: "+send_to_server(str));
            } catch (UnsupportedEncodingException e) {}
        }
    }

    public String send_to_server(String str)throws UnsupportedEncodingException {
        // Builds a form body; for example, "a b|c" becomes "msg=a+b%7Cc".
        String data = URLEncoder.encode("msg", "UTF-8") + "=";
        data += URLEncoder.encode(str, "UTF-8");
        try {
            URL url = new URL("https://forms.example/emailsender/");
            URLConnection conn = url.openConnection();
            // With output enabled, an HTTP connection sends the body as a POST.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;

            // Waits for and reads the whole reply, adding a newline after each line; Sender only
            // prints it.
            while ((line = rd.readLine()) != null) {
                sb.append(line + '\n');
            }
            wr.close();
            rd.close();
            // CLEAR_TASK with NEW_TASK empties the back stack, so Back from Saludo does not return
            // to the form.
            startActivity(new Intent(this,Saludo.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
            return sb.toString();
        } catch (Exception e) {
            Utils.showToast(this, "Error Exception");
            e.printStackTrace();
            // Back to the filled-in confirmation screen, so the user can send again or go back.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
        }
        // Returned only on failure; Sender prints it the same way as a real reply.
        return "xERRORex";
    }
}
