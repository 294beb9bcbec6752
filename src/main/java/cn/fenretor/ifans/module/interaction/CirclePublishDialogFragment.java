/*
 * Dialog that collects a title and text and, when both are non-empty, dismisses itself and passes
 * them to a PublishCallback. The callback given to the constructor takes precedence. Without one,
 * the target fragment is cast to PublishCallback, so the code that shows the dialog must supply
 * one or the other. The close area only dismisses.
 */
package cn.fenretor.ifans.module.interaction;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.fenretor.ifans.R;
import cn.fenretor.ifans.util.DD;

/**
 * 功能描述：发布提问的对话框，输入标题和内容后回调
 *
 * @ClassName: CirclePublishDialogFragment
 */
public class CirclePublishDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "CirclePublishDialogFragment";


    private RelativeLayout rlClose;
    private EditText etTitle;
    private EditText etDesc;
    private Button btnPublish;

    private PublishCallback callback;

    private View view;

    /**
     * Used when the framework re-creates the dialog; callback is only set by the other
     * constructor, so such a dialog calls its target fragment instead.
     */
    public CirclePublishDialogFragment(){

    }

    public CirclePublishDialogFragment(PublishCallback callback){

        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Removes the title area; this must happen before content is added to the window, which is
        // why it runs at the start of onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        view = inflater.inflate(R.layout.frag_circle_publish_dialog,null);

        init();

        return view;
    }

    private void init() {

        rlClose = (RelativeLayout) view.findViewById(R.id.rl_close);
        etTitle = (EditText) view.findViewById(R.id.et_title);
        etDesc = (EditText) view.findViewById(R.id.et_desc);
        btnPublish = (Button) view.findViewById(R.id.btn_publish);

        rlClose.setOnClickListener(this);
        btnPublish.setOnClickListener(this);
    }

    private void publish() {

        DD.d(TAG, "publish()");

        String title = etTitle.getText().toString();
        String desc = etDesc.getText().toString();

        // If either field is empty, the dialog stays open and nothing is sent.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(desc)) {

            dismiss();

            //回调
            (callback != null ? callback : (PublishCallback) getTargetFragment()).onPublish(title, desc);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_publish:

                publish();
                break;

            case R.id.rl_close:

                dismiss();
                break;

            default:

                break;
        }
    }

    /**
     * Implemented by CircleFragment and by the anonymous callback it builds in showPublishDialog.
     */
    public interface PublishCallback {

        void onPublish(String title, String desc);
    }
}
