/*
 * Shows six topic images in a CustomGallery and opens InformationAndRecommendActivity for the
 * tapped topic. onCreateView inflates the layout, then init builds the image array and adapter,
 * and set wires them to the gallery; set must follow init because it uses both. A tapped gallery
 * position is reduced to an index into TYPES, whose order matches arrImages, and that type travels
 * to the next screen as the TYPE extra.
 */
package cn.fenretor.ifans.module.topic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.fenretor.ifans.R;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.view.CustomGallery;

public class TopicFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "RecommendFragment";

    public static final String TYPE = "type";

    public static final int TYPE_MUSIC = 1;
    public static final int TYPE_MODEL = 2;
    public static final int TYPE_PAINT = 3;
    public static final int TYPE_PHOTO = 4;
    public static final int TYPE_MAKE_UP = 5;
    public static final int TYPE_ASTRONOMY = 6;
    /**
     * Order must match arrImages in init, since onItemClick uses one index for both arrays.
     */
    public static final int[] TYPES = {TYPE_MUSIC, TYPE_MODEL, TYPE_PAINT, TYPE_PHOTO, TYPE_MAKE_UP, TYPE_ASTRONOMY};

    private int arrImages[];

    private CustomGallery cgContent;

    private CustomGalleryAdapter adapter;

    private View view;

    public TopicFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_recommend, null);
        init();
        set();
        return view;
    }

    private void init() {
        arrImages = new int[]{
                R.drawable.music,
                R.drawable.model,
                R.drawable.paint,
                R.drawable.photo,
                R.drawable.makeup,
                R.drawable.astronomy
        };
        cgContent = (CustomGallery) view.findViewById(R.id.cgContent);
        adapter = new CustomGalleryAdapter(getActivity(), arrImages);
    }

    private void set() {
        // The selection below is Integer.MAX_VALUE / 2 rounded down to a multiple of the image
        // count: with six images, 1073741823 / 6 * 6 = 1073741820, so the first item shown is
        // index 0.
        cgContent.setAdapter(adapter);
        // 从中间位置开始，使画廊可以向两边循环滑动
        cgContent.setSelection(Integer.MAX_VALUE / 2 / arrImages.length * arrImages.length);
        cgContent.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DD.d(TAG, "position: " + position + ", id: " + id);
        // Reduces the gallery position to a topic index; for example position 1073741823 gives 3,
        // which selects TYPES[3], TYPE_PHOTO. The divisor must equal both arrImages.length and
        // TYPES.length.
        int imageIndex = position % 6;
        DD.d(TAG, "imageIndex: " + imageIndex);
        Intent intent = new Intent();
        intent.setClass(getActivity(), InformationAndRecommendActivity.class);
        intent.putExtra(TYPE, TYPES[imageIndex]);
        startActivity(intent);
    }

}
