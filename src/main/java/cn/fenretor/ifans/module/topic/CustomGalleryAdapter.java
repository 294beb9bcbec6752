/*
 * Shows a fixed set of drawable images in a Gallery as a strip that seems endless. It reports a
 * huge item count and maps each position back into the image array with a modulo. Picasso loads,
 * resizes and crops each image into a new or recycled ImageView, and every view gets the same
 * fixed-size layout params.
 */
package cn.fenretor.ifans.module.topic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.fenretor.ifans.util.CommonUtils;
import cn.fenretor.ifans.util.DD;

import com.squareup.picasso.Picasso;

/**
 * Gallery无限循环的Adapter
 */
public class CustomGalleryAdapter extends BaseAdapter {

    private static final String TAG = "CustomGalleryAdapter";
    private final int[] arrImages;
    private final Context context;
    private int length;

    private final Gallery.LayoutParams layoutParams;

    private static final int WIDTH = 200;
    private static final int HEIGHT = 355;

    public CustomGalleryAdapter(Context c, int[] ids) {
        context = c;
        arrImages = ids;
        // ids must hold at least one image: with length 0, the modulo in getView would divide by
        // zero.
        length = arrImages.length;
        // The 200x355 dp size is converted to pixels once here, and one params object is shared by
        // every view the adapter returns.
        layoutParams = new Gallery.LayoutParams(CommonUtils.dip2px(context,WIDTH), CommonUtils.dip2px(context,HEIGHT));
    }

    @Override
    public int getCount() {
        // A count of Integer.MAX_VALUE lets the user fling in one direction almost without end,
        // while getView wraps positions back into the real images.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv;
        DD.d(TAG,"position: "  + position);
        if (convertView == null){
            iv = new ImageView(context);
        }else{
            iv = (ImageView) convertView;
        }

        // The modulo wraps the position into the array: with 3 images, position 7 shows
        // arrImages[7 % 3] = arrImages[1].
        Picasso.with(context)
                .load(arrImages[position % length])
                .resize(600,1065)
                .centerCrop()
                .into(iv);

        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setLayoutParams(layoutParams);
        return iv;
    }
}
