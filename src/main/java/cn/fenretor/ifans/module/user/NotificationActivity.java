/*
 * Shows each entry of the shared static list MyApplication.listPushData as one row holding its
 * desc text, with a back area that closes the screen. The adapter keeps a reference to that same
 * list rather than its own copy, so getCount and getView read whatever the list holds when the
 * ListView asks. Rows are inflated only when the ListView offers no recycled view; a ViewHolder
 * kept in the view's tag saves the lookup on reuse.
 */
package cn.fenretor.ifans.module.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fenretor.ifans.MyApplication;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.util.DD;

import java.util.ArrayList;

/**
 * Lists the push messages kept in MyApplication.listPushData, in the order they arrived. The
 * receiver creates entities through a plain instance of this class, so nothing here may need a
 * Context before onCreate.
 */
public class NotificationActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "NotificationActivity";

    private RelativeLayout rlBack;
    private ListView lvContent;
    private NotificationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The size logged is the size of the shared list at creation, which is the number of rows
        // the list first shows.
        DD.d(TAG, "onCreate(), count: " + MyApplication.listPushData.size());
        setContentView(R.layout.activity_notification);
        init();
    }

    private void init() {
        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        lvContent = (ListView) findViewById(R.id.lv_content);
        // The list object itself is handed over, so the adapter and MyApplication share one list
        // and entries added elsewhere are seen here.
        adapter = new NotificationAdapter(LayoutInflater.from(this), MyApplication.listPushData);
        rlBack.setOnClickListener(this);
        lvContent.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * getItemId returns the position itself, so an id names a place in the list, not an entry, and
     * changes if entries are inserted ahead of it.
     */
    private class NotificationAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<NotificationEntity> list;

        public NotificationAdapter(LayoutInflater inflater, ArrayList<NotificationEntity> list) {
            this.inflater = inflater;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means no recycled row is available: one is inflated and its
            // TextView is stored in a holder, so later reuses of that row skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_notification, null);
                holder = new ViewHolder();
                holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The text is set on every call, recycled view or not, so a reused row never keeps the
            // desc of the entry it showed before.
            holder.tvContent.setText(list.get(position).desc);
            return convertView;
        }
    }

    private class ViewHolder {
        private TextView tvContent;
    }

    /**
     * One push message, filled by MyGetuiReceiver from push_Id, push_type, push_desc and
     * push_userid.
     */
    public class NotificationEntity {
        public int id;
        public int type;
        /**
         * Only desc is read by this adapter; id, type and userId are stored on the entity but not
         * used in this class.
         */
        public String desc;
        public int userId;
    }
}
