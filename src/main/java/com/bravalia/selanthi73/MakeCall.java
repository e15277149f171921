/*
 * Reads the CONTACT extra and, when it is present, starts a direct call to that number. The
 * activity finishes in every case, so it never stays on screen.
 */
package com.bravalia.selanthi73;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Calls the item's CONTACT number (a service item), then closes.
 */
public class MakeCall extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String number = getIntent().getStringExtra("CONTACT");
        if (number != null) {
            // ACTION_CALL places the call without the dialer step and needs the phone-call
            // permission.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
        }
        finish();
    }
}
