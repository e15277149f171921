/*
 * Adds one ImageView per extra picture to the vertical container and lets ImageLoader fill each,
 * so the pictures arrive independently and in any order.
 */
package com.bravalia.selanthi73;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bravalia.selanthi73.dbinterface.DBinterface;

/**
 * Shows the item's IMG_COUNT further pictures, market_images/<ITEM_ID>_<n>.png, one under the other.
 */
public class PageView extends AppCompatActivity {

    public ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pageview);

        // A missing IMG_COUNT gives 0, and the loop adds nothing.
        int imgcount = getIntent().getIntExtra("IMG_COUNT", 0);
        String itemid = getIntent().getStringExtra("ITEM_ID");
        DBinterface db = new DBinterface(getApplicationContext());
        // For example, item 42 with a count of 2 loads 42_1.png and then 42_2.png.
        String path = db.getConfigdata().GetResourcePath() + "market_images/" + itemid + "_";
        LinearLayout container = findViewById(R.id.pageview_images);
        imageLoader = new ImageLoader(this);

        for (int n = 1; n <= imgcount; n++) {
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margin is in pixels, not dp.
            params.bottomMargin = 8;
            container.addView(imageView, params);
            // Each picture decodes toward 1000 px, with the stub shown until it arrives.
            imageLoader.DisplayImage(path + n + ".png", imageView, 1000, R.drawable.stub);
        }
    }
}
