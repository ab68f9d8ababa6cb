/*
 * Stand-in for the camera scanner screen (a device). The text a camera would decode comes in the
 * "code" extra; it is checked in through SymplaApi.checkInTicket with the event and filters the
 * screen was started with, the result is shown, QR_CHECKIN_MADE is broadcast and the screen ends.
 */
package com.google.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.jalmebex.sympla.api.SymplaApi;

import java.util.Set;

public class CameraCaptureActivity extends Activity {

    static final String[] RESULTS = { "Check-in feito", "Ingresso inválido", "Ingresso já usado", "Ingresso fora dos filtros" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int eventId = getIntent().getIntExtra("eventId", 0);
        final Set filters = (Set) getIntent().getSerializableExtra("filters");
        final String code = getIntent().getStringExtra("code");
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                return SymplaApi.checkInTicket(eventId, code, new String[4], filters, CameraCaptureActivity.this, result -> { });
            }

            @Override
            protected void onPostExecute(Integer result) {
                Toast.makeText(CameraCaptureActivity.this, RESULTS[result], Toast.LENGTH_LONG).show();
                sendBroadcast(new Intent("com.jalmebex.sympla.QR_CHECKIN_MADE").putExtra("result", result));
                finish();
            }
        }.execute();
    }
}
