/*
 * Collects a lawyer's sign-up form, checks that every field is filled, and sends the data to a
 * backend with an HTTP POST. send runs valido, joins the six fields with "|" in a fixed order, and
 * hands the string to a Sender thread. It then moves straight on to SaludoLawer without waiting
 * for a reply. send_to_server does the URL-encoded POST on that thread and returns the response
 * body or a marker string on failure.
 */
package com.taltatix.quickvorcio.laimapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class NewLawerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lawer);
    }

    public void send(View v) {
        if ( valido()) {
            String lawer_data = "";

            lawer_data += ((EditText) findViewById(R.id.law_name)).getText().toString();
            lawer_data += "|";
            lawer_data += ((EditText) findViewById(R.id.law_last_name)).getText().toString();
            lawer_data += "|";
            lawer_data += ((EditText) findViewById(R.id.law_phone)).getText().toString();
            lawer_data += "|";
            lawer_data += ((EditText) findViewById(R.id.law_matricula)).getText().toString();
            lawer_data += "|";
            lawer_data += ((EditText) findViewById(R.id.law_state)).getText().toString();
            lawer_data += "|";
            lawer_data += ((EditText) findViewById(R.id.law_email)).getText().toString();

            // The activity finishes right after starting the thread, so the reply only reaches the
            // Sender's printout.
            Sender sender = new Sender(lawer_data);
            sender.start();

            startActivity(new Intent(this, SaludoLawer.class));

            finish();
        }
    }

    /**
     * Checks all six fields rather than stopping at the first empty one, so every empty field
     * shows its error at once. A field filled since the last try has its error cleared.
     */
    public boolean valido() {

        boolean valid = true;

        EditText editText = findViewById(R.id.law_name);
        if ( editText.getText().toString().equals("") ) {
            editText.setError("Necesario");
            valid = false;
        } else {
            editText.setError(null);
        }

        editText = findViewById(R.id.law_phone);
        if ( editText.getText().toString().equals("") ) {
            editText.setError("Necesario");
            valid = false;
        } else {
            editText.setError(null);
        }

        editText = findViewById(R.id.law_last_name);
        if ( editText.getText().toString().equals("") ) {
            editText.setError("Necesario");
            valid = false;
        } else {
            editText.setError(null);
        }

        editText = findViewById(R.id.law_matricula);
        if ( editText.getText().toString().equals("") ) {
            editText.setError("Necesario");
            valid = false;
        } else {
            editText.setError(null);
        }

        editText = findViewById(R.id.law_state);
        if ( editText.getText().toString().equals("") ) {
            editText.setError("Necesario");
            valid = false;
        } else {
            editText.setError(null);
        }

        editText = findViewById(R.id.law_email);
        if ( editText.getText().toString().equals("") ) {
            editText.setError("Necesario");
            valid = false;
        } else {
            editText.setError(null);
        }

        return valid;
    }

    /**
     * The body is one form parameter, msg=<encoded text>; for example, "a b|c" becomes
     * msg=a+b%7Cc. setDoOutput makes URLConnection send it as a POST. Response lines are joined
     * with a newline after each. Any failure after encoding returns the marker string instead of
     * throwing.
     */
    public String send_to_server(String msg) throws UnsupportedEncodingException {
        String data = URLEncoder.encode("msg", "UTF-8") + "=";
        data += URLEncoder.encode(msg, "UTF-8");
        try {
            URL url = new URL("https://backend.example/test2/");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }
            wr.close();
            rd.close();
            return sb.toString();

        }  catch (Exception e) {
            Utils.showToast(this,"Error Exception");
            e.printStackTrace();
            return "xERRORex";
        }
    }

    public void back(View v) {
        onBackPressed();
    }

    /**
     * Android forbids network calls on the main thread, so the request runs here and its reply is
     * printed to standard output.
     */
    private class Sender extends Thread {

        String message;

        public Sender(String msg) {
            this.message = msg;
        }

        public void run() {
            try {
                System.out.println("Sender: " + send_to_server(message));
            } catch (UnsupportedEncodingException e) {}
        }
    }
}
