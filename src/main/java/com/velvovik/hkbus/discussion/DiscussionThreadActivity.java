/*
 * Shows one discussion thread and pages in its replies as the user scrolls. onCreate decodes the
 * thread from the THREAD_DATA extra, adds the thread as a list header and a loading footer, binds
 * the shared replies list to ReplyAdapter and starts the first GetReplyTask. Each task requests
 * the page at next_offset, parses replies, and stores the server's "next" value; the scroll
 * listener starts another task when the end is near, next_offset is positive and no task is
 * running. is_loading and next_offset are the state shared by the scroll listener and the task,
 * and next_offset below zero ends paging and hides the footer.
 */
package com.velvovik.hkbus.discussion;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DiscussionThreadActivity extends Activity {

    UserPreferences pref;
    String uuid;

    int thread_id;
    DiscussionThread thread;

    ListView reply_list;
    ArrayList<DiscussionReply> replies;
    ReplyAdapter adapter;

    /**
     * Zero means the first page is due; after a load it holds the server's "next" value, and -1
     * after a failure.
     */
    int next_offset = 0;
    /**
     * Set in onPreExecute and cleared in onPostExecute so scrolling cannot start a second task
     * while one runs.
     */
    boolean is_loading = false;

    View header;
    View footer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion_thread);

        // Requires the launching intent to carry the thread as JSON under THREAD_DATA; thread_id
        // is then used in every reply request.
        String json = getIntent().getExtras().getString("THREAD_DATA");
        thread = new Gson().fromJson(json, DiscussionThread.class);
        thread_id = thread.id;

        pref = new UserPreferences(this);
        uuid = pref.getUUID();

        reply_list = (ListView) findViewById(R.id.reply_list);
        replies = new ArrayList<DiscussionReply>();

        // The footer and the header are both added before setAdapter, the order older Android
        // releases require for header and footer views.
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = li.inflate(R.layout.footer_loading, null, false);
        reply_list.addFooterView(footer);

        setupHeaderContent();

        adapter = new ReplyAdapter(this, R.layout.item_discussion_reply, replies);
        reply_list.setAdapter(adapter);

        reply_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // totalItemCount includes the header and footer; with 20 replies the total is 22, so
            // first item 10 and 8 visible gives 10 + 5 + 8 = 23 > 22 and loads the next page.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page when the list nears its end
                if (!is_loading && (firstVisibleItem + 5 + visibleItemCount) > totalItemCount
                        && next_offset > 0) {
                    new GetReplyTask().execute();
                }
            }
        });

        // The first task runs with next_offset at 0, so it clears replies and hides the list until
        // the first page arrives.
        new GetReplyTask().execute();
    }

    /**
     * Fills the header row from the decoded thread once; it is never refreshed from the server.
     */
    private void setupHeaderContent() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        header = li.inflate(R.layout.item_discussion_thread, null, false);

        ImageView icon = (ImageView) header.findViewById(R.id.author_icon);
        TextView aname = (TextView) header.findViewById(R.id.author_name);
        TextView timestamp = (TextView) header.findViewById(R.id.timestamp);
        TextView content = (TextView) header.findViewById(R.id.content);

        Picasso.with(this).load(thread.author_icon).into(icon);
        aname.setText(thread.author_name);
        timestamp.setText(thread.timestamp);
        content.setText(thread.content);

        reply_list.addHeaderView(header);
    }

    private class GetReplyTask extends AsyncTask<Void, Void, ArrayList<DiscussionReply>> {

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before doInBackground starts, so the scroll check sees it at
            // once.
            is_loading = true;

            // An offset of 0 means a fresh load, so old replies are dropped; later pages keep the
            // list visible and show the loading footer.
            if (next_offset == 0) {
                replies.clear();
                reply_list.setVisibility(View.GONE);
            }
            else {
                reply_list.setVisibility(View.VISIBLE);
                footer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<DiscussionReply> doInBackground(Void... unused) {
            ArrayList<DiscussionReply> result = new ArrayList<DiscussionReply>();
            // The offset in the query comes from the previous response, so pages are requested
            // strictly in order.
            String url = "http://discussion-api.example/api/discussion/get_thread_replies?uuid=" + uuid
                    + "&thread_id=" + Integer.toString(thread_id) + "&offset=" + Integer.toString(next_offset);
            HttpClient http_client = new DefaultHttpClient();
            try {
                HttpGet request = new HttpGet(url);
                HttpResponse http_response = http_client.execute(request);
                HttpEntity entity = http_response.getEntity();
                String result_json_text = EntityUtils.toString(entity);
                JSONObject result_json = new JSONObject(result_json_text);
                JSONArray result_array = result_json.getJSONArray("data");
                for (int i = 0; i < result_array.length(); i++) {
                    JSONObject o = result_array.getJSONObject(i);
                    DiscussionReply t = new DiscussionReply();
                    t.id = o.getInt("id");
                    t.author_id = o.getInt("author_id");
                    t.author_icon = o.getString("author_icon");
                    t.author_name = o.getString("author_name");
                    t.timestamp = o.getString("timestamp");
                    t.content = o.getString("content");
                    // The server sends is_author as a number; only 1 counts as true.
                    t.is_author = o.getInt("is_author") == 1;
                    result.add(t);
                }
                // Read only after every reply parsed, so a malformed entry leaves next_offset to
                // the catch below.
                next_offset = result_json.getInt("next");
            }
            catch (Exception e) {
                e.printStackTrace();
                // No more pages are asked for, so the footer goes and a failing page is not
                // asked for again and again.
                next_offset = -1;
            }
            // Runs after both success and a caught failure, releasing the client's connections
            // each time.
            http_client.getConnectionManager().shutdown();
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<DiscussionReply> result) {
            // Replies are appended, never replaced, since the first page's clear already happened
            // in onPreExecute.
            if (result.size() > 0) {
                replies.addAll(result);
                adapter.notifyDataSetChanged();
            }

            reply_list.setVisibility(View.VISIBLE);

            // Only a negative offset hides the footer; a zero offset keeps it shown but stops
            // further scroll loads.
            if (next_offset < 0)
                footer.setVisibility(View.GONE);

            // Cleared last, after the list and footer are updated, so the next scroll check sees
            // the new item count.
            is_loading = false;
        }

    }

    /**
     * Binds DiscussionReply entries to reply rows; items is the activity's replies list, shared
     * rather than copied.
     */
    private class ReplyAdapter extends ArrayAdapter<DiscussionReply> {

        Context context;
        private ArrayList<DiscussionReply> items;

        public ReplyAdapter(Context context, int textViewResourceId, ArrayList<DiscussionReply> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
        }

        private class ViewHolder {
            ImageView author_icon;
            TextView author_name;
            TextView timestamp;
            TextView content;
        }

        /**
         * Positions here exclude the header, since ListView wraps this adapter and offsets them,
         * so position indexes replies directly.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            ViewHolder vh;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_discussion_reply, null);

                vh = new ViewHolder();
                vh.author_icon = (ImageView) v.findViewById(R.id.author_icon);
                vh.author_name = (TextView) v.findViewById(R.id.author_name);
                vh.timestamp = (TextView) v.findViewById(R.id.timestamp);
                vh.content = (TextView) v.findViewById(R.id.content);
                v.setTag(vh);
            }
            else
                vh = (ViewHolder) v.getTag();

            // A recycled row gets every field reset from the new reply, so no text or icon from an
            // earlier reply stays visible.
            DiscussionReply t = items.get(position);

            Picasso.with(DiscussionThreadActivity.this).load(t.author_icon).into(vh.author_icon);
            vh.author_name.setText(t.author_name);
            vh.timestamp.setText(t.timestamp);
            vh.content.setText(t.content);
            return v;
        }

    }
}
