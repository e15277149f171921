/*
 * Marks login as done and shows the shop name from the shared state. It loads the logo from
 * shops_images/<deliveryid>.png under the stored resource path, with the built-in logo until then
 * or on failure. The start button opens MainActivity and finishes this page, so back does not
 * return here.
 */
package com.bravalia.selanthi73;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravalia.selanthi73.dbinterface.DBinterface;

/**
 * The page after the first sync: the shop's name and logo, and the way into the shop.
 */
public class Offerpage extends AppCompatActivity {

    DBinterface db;
    public ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offerpage);

        MarketStringImageList.isloginDone = 1;
        db = new DBinterface(getApplicationContext());
        imageLoader = new ImageLoader(this);

        TextView shopname = findViewById(R.id.offer_shopname);
        shopname.setText(MarketStringImageList.shopname);
        ImageView logo = findViewById(R.id.offer_logo);
        // For example, a resource path P and deliveryid 7 give P + "shops_images/7.png", so the
        // stored path needs its trailing separator.
        String imgpathlogo = db.getConfigdata().GetResourcePath() + "shops_images/"
                + Integer.toString(MarketStringImageList.deliveryid) + ".png";
        // The 500 is the target size: the picture is halved while both sides stay at or above 500
        // px.
        imageLoader.DisplayImage(imgpathlogo, logo, 500, R.drawable.logo);

        Button start = findViewById(R.id.offer_start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Offerpage.this, MainActivity.class));
                finish();
            }
        });
    }
}
