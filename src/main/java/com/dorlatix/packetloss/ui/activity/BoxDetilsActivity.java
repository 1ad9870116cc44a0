/*
 * Shows a paged list of storage entries fetched from a server by POST with offset and limit, and
 * shows a footer view while the next page loads. onCreate requests the first page. When scrolling
 * stops with the last visible row at index count, a handler message advances offset by limit and
 * requests the next page. Each response appends parsed entries to storageList, hands the list to
 * the adapter again and updates count. An OK result from the upload screen clears the list, resets
 * offset and reloads from zero. Rows load images through Volley's NetworkImageView with an
 * in-memory LRU bitmap cache.
 */
package com.dorlatix.packetloss.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.adapter.MyBaseAdapter;
import com.dorlatix.packetloss.entity.Storage;
import com.dorlatix.packetloss.utils.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxDetilsActivity extends Activity implements AbsListView.OnScrollListener {
    private static final String TAG = "BoxDetilsActivity";
    private ListView listView;
    private View moreView;
    /**
     * Carries the storage page requests; the queue field below feeds the row image loaders. Both
     * are stopped in onDestroy.
     */
    private RequestQueue mQueue;
    private MyBoxListAdapter myBoxListAdapter;
    private List<Storage> storageList;
    RequestQueue queue;
    /**
     * Index of the last visible row, refreshed on every scroll callback.
     */
    private int lastItem;
    /**
     * Number of entries loaded so far; the footer sits right after the entries, so its row index
     * equals count.
     */
    private int count  ;

    public BoxDetilsActivity() {
        // Created in the constructor so the list already exists when onCreate passes it to the
        // adapter.
        storageList = new ArrayList<>();
    }

    /**
     * Offset of the page most recently requested; starts at 0.
     */
    private int offset;
    private static int limit = 10;
    /**
     * Request code used to recognise the upload screen's result.
     */
    private final int SEND = 22;

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detisbox);
        queue = Volley.newRequestQueue(getApplicationContext());
        listView = (ListView) findViewById(R.id.lv_boxdetils);
        // Inflated without a parent and kept hidden until a page load is triggered.
        moreView = getLayoutInflater().inflate(R.layout.load, null);
        moreView.setVisibility(View.GONE);
        mQueue = Volley.newRequestQueue(this.getApplicationContext());
        myBoxListAdapter = new MyBoxListAdapter(this);
        myBoxListAdapter.setList(storageList);
        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(moreView);
        listView.setAdapter(myBoxListAdapter);
        listView.setOnScrollListener(this);
        requestGetStorage(offset, limit);
        findViewById(R.id.iv_base_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opened for result so that onActivityResult can reload the list after an upload.
        findViewById(R.id.tv_base_title_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(BoxDetilsActivity.this, UploadStorageActivity.class),SEND);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // No header views are added, so the ListView position is used directly as the
               // adapter index; the entry's image field is passed under the extra "image".
               String image = myBoxListAdapter.getItem(position).getImage();
                startActivity(new Intent(BoxDetilsActivity.this,LookImageActivity.class).putExtra("image",image));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SEND && resultCode == Activity.RESULT_OK){
            // Clears both the adapter and the backing list and resets offset, so the reload
            // replaces the entries instead of appending to them.
            myBoxListAdapter.clear();
            storageList.clear();
            offset = 0;
            requestGetStorage(0,limit);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: firstVisibleItem 5 with 6 visible rows gives lastItem 10.
        lastItem = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Example: with 10 entries loaded, count is 10 and the footer is row 10, so the next page
        // is triggered only when scrolling stops with the footer row last on screen.
        if (lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            Log.i(TAG, "拉到最底部");
            moreView.setVisibility(View.VISIBLE);
            // Removing pending messages first leaves at most one load message queued.
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessage(0);
        }
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The offset is advanced before the request: from 0 to 10 asks for rows 10 to
                    // 19.
                    offset += limit;
                    requestGetStorage(offset, limit);
                    Log.i(TAG, "加载更多数据");
                    break;
            }
        }
    };

    /**
     * The final parameters shadow the fields, so getParams sends the values given to this call.
     */
    public void requestGetStorage(final int offset, final int limit) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://203.0.113.10:9527?service=retrieve.storage", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DebugLog.i("requestGetstor="+response);
                try {
                    // Expects a data object holding info, whose storage array has objects with id,
                    // description and image strings.
                    JSONObject jbdata = new JSONObject(response).getJSONObject("data");
                    int code = jbdata.getInt("code");
                    JSONObject jbinfo = jbdata.getJSONObject("info");
                    // Entries are appended and the footer hidden only when info contains a storage
                    // array.
                    if (jbinfo.has("storage")){
                        JSONArray storage = jbinfo.getJSONArray("storage");
                        for (int i = 0; i < storage.length(); i++) {
                            JSONObject s = storage.getJSONObject(i);
                            Storage sto = new Storage(s.getString("id"),s.getString("description"),s.getString("image"));
                            storageList.add(sto);
                        }
                        myBoxListAdapter.setList(storageList);
                        // Updated after each append; the scroll check compares lastItem against
                        // it.
                        count = storageList.size();
                        moreView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    moreView.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the footer is hidden; offset keeps the value set before the
                // request.
                DebugLog.e(error.getMessage());
                moreView.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("offset", offset + "");
                map.put("limit", limit + "");
                return map;
            }
        };
        mQueue.add(stringRequest);
    }

    /**
     * Binds Storage entries to rows; getItem and getLayoutInflaterView come from MyBaseAdapter.
     */
    class MyBoxListAdapter extends MyBaseAdapter<Storage> {

        public MyBoxListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder pattern: child lookups happen once per inflated row and are kept in the row's
            // tag for reuse.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflaterView(R.layout.item);
                holder.iv_image = (NetworkImageView) convertView.findViewById(R.id.iv_image);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tv_description = (TextView) convertView.findViewById(R.id.tv_description);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Storage item = getItem(position);
            holder.tv_description.setText(item.getDescription());
            // The title text shows the entry id.
            holder.tv_title.setText(item.getId());
            // Uses the image queue; each bind builds a new loader with its own BitmapCache.
            ImageLoader imageLoader = new ImageLoader(queue, new BitmapCache());
            holder.iv_image.setImageUrl(item.getImage(),imageLoader);
            // Placeholder drawable shown for the image while the URL has not yet loaded.
            holder.iv_image.setDefaultImageResId(R.drawable.ic_def_load_icon);


            return convertView;

        }

        class ViewHolder {
            NetworkImageView iv_image;
            TextView tv_title;
            TextView tv_time;
            TextView tv_description;


        }

        class BitmapCache implements ImageLoader.ImageCache{
            private LruCache<String, Bitmap> mCache;
            public BitmapCache() {
                // The budget is 10 × 1024 × 1024 = 10,485,760 bytes. sizeOf counts bytes, so a
                // 200×200 ARGB_8888 bitmap (800 bytes per row × 200 rows = 160,000 bytes) fits
                // about 65 times.
                int maxSize = 10 * 1024 * 1024;
                mCache = new LruCache<String, Bitmap>(maxSize) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        return value.getRowBytes() * value.getHeight();
                    }
                };
            }

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Both Volley queues are stopped before the activity is torn down.
        queue.stop();
        mQueue.stop();
        super.onDestroy();
    }
}
