/*
 * Collects the mobile number and pincode. Once both are non-empty after trimming, it stores the
 * customer and hands over to Downloadversion, finishing itself so back does not return to the
 * form.
 */
package com.bravalia.selanthi73;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.bravalia.selanthi73.dbinterface.DBinterface;

public class RegisterCustomer extends AppCompatActivity {

    DBinterface db;
    EditText editMobile;
    EditText editPincode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_customer);

        db = new DBinterface(getApplicationContext());
        editMobile = findViewById(R.id.register_mobile);
        editPincode = findViewById(R.id.register_pincode);
        Button register = findViewById(R.id.register_button);

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mob = editMobile.getText().toString().trim();
                String pincode = editPincode.getText().toString().trim();
                // Only emptiness is checked; a value of spaces alone is empty after the trim, and
                // no format is enforced.
                if (mob.length() == 0) {
                    AlertInvalidInput("Please enter the mobile number");
                } else if (pincode.length() == 0) {
                    AlertInvalidInput("Please enter the pincode");
                } else {
                    db.createCustomer(mob, pincode);
                    startActivity(new Intent(RegisterCustomer.this, Downloadversion.class));
                    finish();
                }
            }
        });
    }

    public void AlertInvalidInput(String mesg) {
        // The null listener makes OK simply dismiss the dialog.
        new AlertDialog.Builder(this).setTitle("Invalid input!").setMessage(mesg)
                .setPositiveButton("OK", null).show();
    }
}
