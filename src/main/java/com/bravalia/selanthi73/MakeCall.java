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
            Uri uri = Uri.parse("tel:" + number);
            try {
                startActivity(new Intent(Intent.ACTION_CALL, uri));
            } catch (SecurityException e) {
                // no CALL_PHONE permission: let the user press call
                startActivity(new Intent(Intent.ACTION_DIAL, uri));
            }
        }
        finish();
    }
}
