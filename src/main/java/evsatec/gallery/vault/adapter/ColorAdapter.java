/*
 * Feeds a grid one plain view per colour in the array, each filled with its colour and drawn
 * square; the item is the colour value itself and the id is its index.
 */
package evsatec.gallery.vault.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** The calculator's colour grid: one square swatch per colour. */
public class ColorAdapter extends BaseAdapter {

    private final Context context;
    private final int[] colors;

    public ColorAdapter(Context context, int[] colors) {
        this.context = context;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        // The int colour is autoboxed to an Integer.
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View swatch = convertView;
        if (swatch == null) {
            // Only built when there is no view to reuse; a reused swatch keeps its size and just
            // gets the new colour below.
            swatch = new View(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // square: as high as the column is wide
                    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                }
            };
        }
        swatch.setBackgroundColor(colors[position]);
        return swatch;
    }
}
