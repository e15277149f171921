/*
 * Loads the picture market_images/<ITEM_ID>.png under the stored resource path into the single
 * image view. It decodes toward 1000 px and shows the stub until then.
 */
package com.bravalia.selanthi73;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravalia.selanthi73.dbinterface.DBinterface;

/**
 * Shows the item's (ITEM_ID) picture large.
 */
public class ZoomPicture extends AppCompatActivity {

    public ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoompicture);

        // A missing ITEM_ID concatenates as the text "null" in the path.
        String itemid = getIntent().getStringExtra("ITEM_ID");
        DBinterface db = new DBinterface(getApplicationContext());
        ImageView imageView = findViewById(R.id.zoom_image);
        imageLoader = new ImageLoader(this);
        imageLoader.DisplayImage(db.getConfigdata().GetResourcePath() + "market_images/" + itemid + ".png",
                imageView, 1000, R.drawable.stub);
    }
}
