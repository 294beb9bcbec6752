/*
 * Shows six interest images. Each click opens InteractionActivity with the matching entry of
 * TopicFragment.TYPES, indices 0 to 5, as the "type" extra. InteractionActivity reads that extra
 * to choose what its pages load.
 */
package cn.fenretor.ifans.module.interaction;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.fenretor.ifans.R;
import cn.fenretor.ifans.module.topic.TopicFragment;

/**
 * 功能描述：兴趣互动入口，按所选类型打开InteractionActivity
 *
 * @ClassName: InteractionFragment
 */
public class InteractionFragment extends Fragment implements View.OnClickListener {

    private ImageView ivMusic;
    private ImageView ivModel;
    private ImageView ivPaint;
    private ImageView ivPhoto;
    private ImageView ivMakeup;
    private ImageView ivAstronomy;

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.frag_interaction,null);

        init();
        set();

        return view;
    }

    /**
     * Finds the six images; set then registers this fragment as the click listener of each, so it
     * needs init to run first.
     */
    private void init(){

        ivMusic = (ImageView) view.findViewById(R.id.iv_music);
        ivModel = (ImageView) view.findViewById(R.id.iv_model);
        ivPaint = (ImageView) view.findViewById(R.id.iv_paint);
        ivPhoto = (ImageView) view.findViewById(R.id.iv_photo);
        ivMakeup = (ImageView) view.findViewById(R.id.iv_makeup);
        ivAstronomy = (ImageView) view.findViewById(R.id.iv_astronomy);
    }

    private void set(){

        ivMusic.setOnClickListener(this);
        ivModel.setOnClickListener(this);
        ivPaint.setOnClickListener(this);
        ivPhoto.setOnClickListener(this);
        ivMakeup.setOnClickListener(this);
        ivAstronomy.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // The intent is built before the switch, so a click from any other view still starts the
        // activity without the extra, and InteractionActivity then falls back to TYPES[0].
        Intent intent = new Intent(getActivity(),InteractionActivity.class);

        switch (v.getId()){

            case R.id.iv_music:

                intent.putExtra("type", TopicFragment.TYPES[0]);
                break;

            case R.id.iv_model:

                intent.putExtra("type",TopicFragment.TYPES[1]);
                break;

            case R.id.iv_paint:

                intent.putExtra("type",TopicFragment.TYPES[2]);
                break;

            case R.id.iv_photo:

                intent.putExtra("type",TopicFragment.TYPES[3]);
                break;

            case R.id.iv_makeup:

                intent.putExtra("type",TopicFragment.TYPES[4]);
                break;

            case R.id.iv_astronomy:

                intent.putExtra("type",TopicFragment.TYPES[5]);
                break;

            default:

                break;
        }

        startActivity(intent);
    }
}
