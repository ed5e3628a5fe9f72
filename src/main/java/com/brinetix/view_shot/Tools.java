/*
 * Static helpers for the capture component: one builds a timestamped output file name in a
 * directory and creates that directory, and two draw long content into a single tall bitmap. The
 * list renderer binds every adapter item into a fresh holder, measures it, stacks the cached item
 * bitmaps in order, and then asks the adapter to rebind the live rows. The scroller renderer sums
 * the child heights and draws the whole scroller once onto a background-filled canvas.
 */
package com.brinetix.view_shot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.LruCache;
import android.view.View;

import com.taobao.weex.ui.view.listview.WXRecyclerView;
import com.taobao.weex.ui.view.listview.adapter.ListBaseViewHolder;
import com.taobao.weex.ui.view.listview.adapter.RecyclerViewBaseAdapter;

import io.dcloud.feature.weex_scroller.view.DCWXScrollView;

import java.io.File;

public class Tools {
    /**
     * The name is appended without a separator, so path must end with "/", giving for example
     * "/dir/epii/epii_tmp_<millis>.png".
     */
    public static String getFileName(String path, String sufix) {
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        String fileName = "epii_tmp_" + System.currentTimeMillis() + sufix;
        return path + fileName;
    }

    // Renders every list item offscreen and stacks the results into one bitmap.
    public static Bitmap shotRecyclerView(WXRecyclerView view, int color) {
        Bitmap bigBitmap = null;
        RecyclerViewBaseAdapter adapter = (RecyclerViewBaseAdapter) view.getAdapter();
        if (adapter != null) {
            int size = adapter.getItemCount();
            int height = 0;
            Paint paint = new Paint();
            int iHeight = 0;
            // maxMemory is converted to kilobytes, but the cache does not override sizeOf, so each
            // bitmap counts as one entry.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;
            LruCache<String, Bitmap> bitmaCache = new LruCache<>(cacheSize);
            // Visible holders are flagged as not in use before the adapter binds their components
            // into new holders.
            for (int j = 0; j < view.getChildCount(); j++) {
                View view1 = view.getChildAt(j);
                ListBaseViewHolder holder1 = (ListBaseViewHolder) view.getChildViewHolder(view1);
                holder1.setComponentUsing(false);
            }
            for (int i = 0; i < size; i++) {
                // A new holder is created per item so the rows already on screen are not moved or
                // remeasured.
                ListBaseViewHolder holder = adapter.onCreateViewHolder(view, adapter.getItemViewType(i));
                adapter.onBindViewHolder(holder, i);
                View view1 = holder.getView();
                // Each item takes the list's exact width, and its height is unbounded so it
                // reports its natural height.
                view1.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(),
                        View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
                view1.layout(0, 0, view1.getMeasuredWidth(),
                        view1.getMeasuredHeight());
                view1.setDrawingCacheEnabled(true);
                view1.buildDrawingCache();
                Bitmap bitmap = view1.getDrawingCache();
                if (bitmap != null) {
                    bitmaCache.put(String.valueOf(i), bitmap);
                }

                // The total height counts every item, even one whose cache bitmap came back null,
                // while drawing below advances only by bitmaps actually drawn.
                height += view1.getMeasuredHeight();
                holder.setComponentUsing(false);
            }
            // Width comes from the list's measured width, and height from the summed item heights;
            // a zero total makes createBitmap throw.
            bigBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), height, Bitmap.Config.ARGB_8888);
            Canvas bigCanvas = new Canvas(bigBitmap);
            // The fill goes down first, so transparent parts of items show the chosen colour.
            bigCanvas.drawColor(color);

            for (int i = 0; i < size; i++) {
                Bitmap bitmap = bitmaCache.get(String.valueOf(i));
                if (bitmap != null) {
                    bigCanvas.drawBitmap(bitmap, 0, iHeight, paint);
                    iHeight += bitmap.getHeight();
                }
            }

        }
        if (adapter != null) {
            // Rebinds the live rows after their holders were flagged unused during the offscreen
            // pass.
            adapter.notifyDataSetChanged();
        }
        return bigBitmap;
    }

    public static Bitmap getScrollViewBitmap(DCWXScrollView scrollView, int color) {
        int h = 0;
        // Height is the sum of the laid-out children's heights, for example two children of 800
        // and 400 give a bitmap 1200 pixels tall.
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            h += scrollView.getChildAt(i).getHeight();
        }
        Bitmap bitmap = Bitmap
                .createBitmap(scrollView.getWidth(), h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // The fill colour goes under the drawing, so transparent regions get the background rather
        // than staying clear.
        canvas.drawColor(color);
        scrollView.draw(canvas);
        return bitmap;
    }

}
