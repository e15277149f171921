/*
 * Builds one grid cell per item name for a category grid, from parallel arrays given at
 * construction. getView inflates a cell or reuses a recycled one, then fills five views in turn: a
 * label made from name plus unit, a "Rate:" price text, an item image fetched through one shared
 * ImageLoader, a star image, and a vote count. Every array except itemNames is read through at(),
 * so cells still render while the price, rating and vote arrays are null or shorter. getCount
 * depends on itemNames alone, so its length sets how many cells exist.
 */
package com.bravalia.selanthi73.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravalia.selanthi73.ImageLoader;
import com.bravalia.selanthi73.R;

/**
 * The cells of the category grid, one per item name. The arrays are parallel by position; the
 * availability ones (prices, ratings, vote counts) are null until the availability arrives.
 */
public class ImageAdapter extends BaseAdapter {

    /**
     * Indexed by star count, 0 to 5; getView clamps the parsed rating into that range before
     * indexing, so the lookup stays within the six entries.
     */
    private static final int[] RATING_IMAGES = {R.drawable.rating_zero, R.drawable.rating_one,
            R.drawable.rating_two, R.drawable.rating_three, R.drawable.rating_four, R.drawable.rating_five};

    private final String imgPath;
    private final String[] itemNames;
    private final String[] unitValues;
    private final String[] unitStrings;
    private final String[] itemIds;
    private final String[] prices;
    private final String[] ratings;
    private final String[] voteCounts;
    /**
     * One loader per adapter, made with the constructor's context and shared by every cell this
     * adapter fills.
     */
    private final ImageLoader imageLoader;

    // avail, serveritemids, oldprices, category, subcategory and versions are taken for the
    // caller's sake; the cells do not show them.
    public ImageAdapter(Context context, String imgPath, String[] itemNames, String[] unitValues,
                        String[] unitStrings, String[] itemIds, String[] avail, String[] serveritemIds,
                        String[] prices, String[] oldPrices, int category, int subcategory,
                        String[] ratings, String[] voteCounts, String[] versions) {
        this.imgPath = imgPath;
        this.itemNames = itemNames;
        this.unitValues = unitValues;
        this.unitStrings = unitStrings;
        this.itemIds = itemIds;
        this.prices = prices;
        this.ratings = ratings;
        this.voteCounts = voteCounts;
        this.imageLoader = new ImageLoader(context);
    }

    @Override
    public int getCount() {
        // A null name array gives an empty grid, so getView is never asked for a cell.
        return itemNames == null ? 0 : itemNames.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the name only; an out-of-range position throws as a plain array access would.
        return itemNames[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the arrays change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        // Inflated with attachToRoot false because the grid attaches the returned cell itself;
        // recycled cells skip this and keep their views.
        if (cell == null)
            cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);

        TextView label = cell.findViewById(R.id.grid_item_label);
        TextView price = cell.findViewById(R.id.grid_item_price);
        ImageView image = cell.findViewById(R.id.grid_item_image);
        ImageView rating = cell.findViewById(R.id.grid_item_rating);
        TextView ratingCount = cell.findViewById(R.id.grid_item_rating_count);

        // itemNames is read directly, unlike the other arrays, because getCount has already tied
        // the positions to its length.
        String name = itemNames[position];
        String unit = at(unitValues, position);
        // The unit is appended only when non-empty, e.g. name "Rice", unit "5", unit string "kg"
        // gives "Rice 5kg"; an empty unit leaves just "Rice".
        if (unit != null && unit.length() > 0) {
            String unitStr = at(unitStrings, position);
            name = name + " " + unit + (unitStr == null ? "" : unitStr);
        }
        label.setText(name);

        // MainPageFragment reads the rate back as the text after the last colon
        String rate = at(prices, position);
        // A missing price shows as "Rate:NA", so the text always has the colon that the reader of
        // this cell relies on.
        price.setText("Rate:" + (rate == null ? "NA" : rate));

        String itemId = at(itemIds, position);
        // Builds the image path from imgPath, e.g. item id 12 gives imgPath +
        // "market_images/12_0.png", and passes 200 and the stub drawable to DisplayImage; without
        // an id the stub is set directly.
        if (itemId != null)
            imageLoader.DisplayImage(imgPath + "market_images/" + itemId + "_0.png", image, 200, R.drawable.stub);
        else
            image.setImageResource(R.drawable.stub);

        int stars = 0;
        try {
            String r = at(ratings, position);
            // Trimmed then clamped: " 3 " gives 3, "7" gives 5 and "-1" gives 0.
            if (r != null)
                stars = Math.max(0, Math.min(5, Integer.parseInt(r.trim())));
        } catch (NumberFormatException e) {
            // Text that is not a whole number, such as "4.5", leaves the cell at zero stars
            // instead of failing the row.
            stars = 0;
        }
        rating.setImageResource(RATING_IMAGES[stars]);

        String votes = at(voteCounts, position);
        // A count such as 12 shows as "(12)"; a missing one clears the text, which also wipes any
        // count left from a recycled cell.
        ratingCount.setText(votes == null ? "" : "(" + votes + ")");

        return cell;
    }

    // the entry at position, or null when the array is missing or shorter
    private static String at(String[] values, int position) {
        // Guards both a null array and a shorter one, e.g. position 5 in a three-entry array
        // yields null; a negative position is not checked.
        return values != null && position < values.length ? values[position] : null;
    }
}
