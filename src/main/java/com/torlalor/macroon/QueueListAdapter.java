/*
 * Backs the queue ListView with an array of queue items. Each row shows a number, a length, a
 * title, an artist/album line and album art. Art not yet in RoonExtService.imageCache is recorded
 * in three maps keyed by a per-row UUID stored in the art views' tags. QueueFragment.updateQueue
 * later paints that art once the bitmap is cached and removes the entries. QueueFragment replaces
 * items directly, and it may be null.
 */
package com.torlalor.macroon;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;
import java.util.UUID;

public final class QueueListAdapter extends BaseAdapter {

    public Context context;
    public RoonObj.QueueItem[] items;
    /**
     * All three maps use the same key, the UUID tag on a row's art views. pendingImageKeys maps
     * that key to the image key still awaited.
     */
    public java.util.HashMap<String, ImageView> artViewsHorizontal;
    public java.util.HashMap<String, ImageView> artViewsVertical;
    public java.util.HashMap<String, String> pendingImageKeys;
    public QueueListAdapter(Context context) {
        this.context = context;
        RoonExtService service = RoonExtService.instance;
        if (service != null) {
            this.items = service.getUpcomingQueue();
        }
        this.artViewsHorizontal = new java.util.HashMap<>();
        this.artViewsVertical = new java.util.HashMap<>();
        this.pendingImageKeys = new java.util.HashMap<>();
    }

    @Override
    public int getCount() {
        if (this.items != null) {
            return this.items.length;
        }
        return 0;
    }
    @Override
    public Object getItem(int index) {
        if (this.items != null) {
            return this.items[index];
        }
        return null;
    }
    @Override
    public long getItemId(int index) {
        if (this.items != null) {
            return this.items[index].queue_item_id;
        }
        return 0;
    }

    @Override
    public View getView(int index, View v, ViewGroup parent) {

        View view = v;

        if (view == null) {
            DebugLog.log("QueueListAdapter", "getView (inflating): position = " + index);
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            view = layoutInflater.inflate(R.layout.queue_list_item, null);
        }

        TextView line1 = (TextView) view.findViewById(R.id.tv_line1);
        TextView line2 = (TextView) view.findViewById(R.id.tv_line23);
        TextView length = (TextView) view.findViewById(R.id.tv_length);
        ((TextView) view.findViewById(R.id.tv_number)).setText(Integer.toString(index + 1));
        // The length is in seconds and shown as minutes:seconds with no hour field. For example,
        // 3725 s shows as 62:05.
        long seconds = this.items[index].length;
        length.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
        line1.setText(this.items[index].three_line.line1);
        String artist = this.items[index].three_line.line2;
        String album = this.items[index].three_line.line3;
        // With both artist and album, both are shown through the format string. With only one,
        // that one is shown. With neither, the line is empty.
        if (artist == null || album == null || artist.isEmpty() || album.isEmpty()) {
            if (artist != null && !artist.isEmpty()) {
                line2.setText(artist);
            } else {
                if (album == null || album.isEmpty()) {
                    album = "";
                }
                line2.setText(album);
            }
        } else {
            line2.setText(String.format(this.context.getString(R.string.artist_and_album), artist, album));
        }
        String imageKey = this.items[index].image_key;
        String uniqueKey = UUID.randomUUID().toString();
        ImageView artHorizontal = (ImageView) view.findViewById(R.id.iv_album_art_h);
        ImageView artVertical = (ImageView) view.findViewById(R.id.iv_album_art_v);
        // A recycled row keeps the UUID already in its tag, so its map entries are overwritten
        // rather than duplicated. A newly inflated row gets a fresh UUID.
        Object storedKey = artHorizontal.getTag();
        if (storedKey instanceof String) {
            uniqueKey = (String) storedKey;
        }
        artHorizontal.setTag(uniqueKey);
        artVertical.setTag(uniqueKey);
        view.setTag(imageKey);
        Bitmap bitmap = RoonExtService.imageCache.containsKey(imageKey) ? RoonExtService.imageCache.get(imageKey) : null;
        // A cache miss registers the row for a later paint. A hit removes any registration left
        // from the row's previous item, so updateQueue cannot paint old art over it.
        if (bitmap == null) {
            this.pendingImageKeys.put(uniqueKey, imageKey);
            this.artViewsHorizontal.put(uniqueKey, artHorizontal);
            this.artViewsVertical.put(uniqueKey, artVertical);
        } else {
            this.pendingImageKeys.remove(uniqueKey);
            this.artViewsHorizontal.remove(uniqueKey);
            this.artViewsVertical.remove(uniqueKey);
        }
        if (bitmap == null) {
            artHorizontal.setImageBitmap(null);
        } else {
            // Tall art goes vertical and returns early. Wide or square art, and a missing bitmap,
            // fall through to the horizontal case, which leaves the horizontal view visible.
            if (bitmap.getWidth() < bitmap.getHeight()) {
                artVertical.setImageBitmap(bitmap);
                artHorizontal.setImageBitmap(null);
                artVertical.setVisibility(View.VISIBLE);
                artHorizontal.setVisibility(View.INVISIBLE);
                return view;
            }
            artHorizontal.setImageBitmap(bitmap);
        }
        artVertical.setImageBitmap(null);
        artHorizontal.setVisibility(View.VISIBLE);
        artVertical.setVisibility(View.INVISIBLE);
        return view;
    }
}
