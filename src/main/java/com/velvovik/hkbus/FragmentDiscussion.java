/*
 * Shows a paged list of discussion threads fetched from a server, plus a button that opens the
 * screen for writing a new post. onCreateView builds the list, a loading footer and the listeners,
 * then starts the first GetThreadTask. The scroll listener starts further tasks as the user nears
 * the end of the list. The tasks and listeners share next_offset, is_loading and the threads list:
 * next_offset decides whether a task starts fresh or appends a page, and a negative value from the
 * server ends paging. ThreadAdapter draws rows from the same list the tasks fill.
 */
package com.velvovik.hkbus;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.hkbus.discussion.DiscussionPhoto;
import com.velvovik.hkbus.discussion.DiscussionThread;
import com.velvovik.hkbus.discussion.DiscussionThreadActivity;
import com.velvovik.hkbus.discussion.DiscussionWriteActivity;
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

public class FragmentDiscussion extends Fragment {

    UserPreferences pref;
    String uuid;
    /**
     * Offset sent with the next request. At 0, onPreExecute clears the list and treats the load as
     * a first page. After each successful response it is replaced by the server's "next" value,
     * and at 0 or below the scroll listener requests nothing more.
     */
    int next_offset = 0;
    /**
     * True from onPreExecute to onPostExecute, so the scroll listener, which fires many times
     * during one fling, does not start another request while one is running.
     */
    boolean is_loading = false;

    ProgressBar progress_bar;
    ListView thread_list;
    /**
     * The same list object is handed to ThreadAdapter, so appending here and calling
     * notifyDataSetChanged is enough to update the rows.
     */
    ArrayList<DiscussionThread> threads;
    ThreadAdapter adapter;
    TextView button_write;
    View footer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_discussion, container, false);
        pref = new UserPreferences(getActivity());
        uuid = pref.getUUID();

        progress_bar = (ProgressBar) v.findViewById(R.id.progress_bar);
        thread_list = (ListView) v.findViewById(R.id.thread_list);
        threads = new ArrayList<DiscussionThread>();

        // add footer loading
        LayoutInflater activity_inflater = (LayoutInflater) getActivity()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is added before setAdapter, as older platform versions require for footer
        // views.
        footer = activity_inflater.inflate(R.layout.footer_loading, null, false);
        thread_list.addFooterView(footer);

        adapter = new ThreadAdapter(getActivity(), R.layout.item_discussion_thread, threads);
        thread_list.setAdapter(adapter);
        thread_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // the loading footer has no thread behind it
                if (position >= threads.size()) {
                    return;
                }

                // Gson turns the whole thread, photos included, into one JSON string, from which
                // the thread screen can rebuild it using the "THREAD_DATA" extra.
                DiscussionThread t = threads.get(position);
                Gson gs = new Gson();
                Intent intent = new Intent(getActivity(), DiscussionThreadActivity.class);
                intent.putExtra("THREAD_DATA", gs.toJson(t));
                getActivity().startActivity(intent);
            }
        });
        thread_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scroll_state) {
            }

            @Override
            public void onScroll(AbsListView v, int first, int visible, int total) {
            // on scroll to bottom, load more threads...
            if(is_loading) { return; }
            // Loads the next page once fewer than five rows lie below the visible ones. For
            // example, first 10 plus 5 plus visible 6 gives 21, which is more than a total of 20,
            // so a request starts. The total also counts the footer row.
            if(first + 5 + visible > total && next_offset > 0) {
                new GetThreadTask().execute();
            }
            }
        });

        button_write = (TextView) v.findViewById(R.id.button_write);
        button_write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DiscussionWriteActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // This first load runs with next_offset at 0, so the progress bar replaces the list until
        // data arrives.
        new GetThreadTask().execute();

        return v;
    }

    private class GetThreadTask extends AsyncTask<Void, Void, ArrayList<DiscussionThread>> {

        @Override
        protected void onPreExecute() {
            // Set on the UI thread at execute() time, so the scroll listener sees it before any
            // background work begins.
            is_loading = true;

            // A first page empties the list and hides it behind the progress bar. Later pages keep
            // the list visible and show the footer spinner below it.
            if(next_offset == 0) {
                threads.clear();
                progress_bar.setVisibility(View.VISIBLE);
                thread_list.setVisibility(View.GONE);
            }
            else {
                progress_bar.setVisibility(View.GONE);
                thread_list.setVisibility(View.VISIBLE);
                footer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<DiscussionThread> doInBackground(Void... unused) {

            ArrayList<DiscussionThread> result = new ArrayList<DiscussionThread>();
            // The request names the user by the stored UUID and asks for the page starting at
            // next_offset.
            String url = "http://hkbus.example/api/discussion/get_threads" +
                "?uuid=" + uuid +
                "&offset=" + Integer.toString(next_offset);

            HttpClient http_client = new DefaultHttpClient();
            try {
                HttpGet request = new HttpGet(url);
                HttpResponse http_response = http_client.execute(request);
                HttpEntity entity = http_response.getEntity();
                String result_json_text = EntityUtils.toString(entity);

                // Expects an object with a "data" array and an integer "next". Malformed JSON or a
                // missing key throws into the catch. Threads that were fully parsed before the
                // failure are still returned.
                JSONObject result_json = new JSONObject(result_json_text);
                JSONArray result_array = result_json.getJSONArray("data");

                for(int i=0; i<result_array.length(); i++) {
                    JSONObject o = result_array.getJSONObject(i);
                    DiscussionThread t = new DiscussionThread();
                    t.id = o.getInt("id");
                    t.author_id = o.getInt("author_id");
                    t.author_icon = o.getString("author_icon");
                    t.author_name = o.getString("author_name");
                    t.timestamp = o.getString("timestamp");
                    t.content = o.getString("content");
                    t.num_likes = o.getInt("num_likes");
                    t.num_replies = o.getInt("num_replies");
                    t.is_author = (o.getInt("is_author") == 1);

                    t.photos = new ArrayList<DiscussionPhoto>();
                    JSONArray parray = o.getJSONArray("photos");
                    for(int j=0; j<parray.length(); j++) {
                        DiscussionPhoto p = new DiscussionPhoto();
                        JSONObject x = parray.getJSONObject(j);
                        p.id = x.getInt("id");
                        p.photo = x.getString("photo");
                        p.photo_tn = x.getString("photo_tn");
                        t.photos.add(p);
                    }
                    result.add(t);
                }
                // Read only after the loop, so a failure in any thread leaves next_offset
                // unchanged and the next request asks for the same page again.
                next_offset = result_json.getInt("next");
            }
            catch(Exception e) {
                // Network and parse failures are only printed; the task still returns its list,
                // which may be empty.
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<DiscussionThread> result) {
            // Cleared before anything else, so scrolling can request another page whether or not
            // this one brought data.
            is_loading = false;
            // An empty result, from a failure or from an exhausted server, leaves the shown list
            // as it was.
            if(result.size() > 0) {
                threads.addAll(result);
                adapter.notifyDataSetChanged();
            }

            progress_bar.setVisibility(View.GONE);
            thread_list.setVisibility(View.VISIBLE);
            // A negative "next" marks the last page: the footer hides, and because next_offset is
            // no longer positive, scrolling stops loading. Otherwise the footer stays, also after
            // a failure.
            if(next_offset < 0) {
                footer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Recycles row views by storing a ViewHolder in each view's tag, so findViewById runs only
     * when a row is first inflated.
     */
    private class ThreadAdapter extends ArrayAdapter<DiscussionThread> {

        Context context;
        private ArrayList<DiscussionThread> items;
        public ThreadAdapter(Context context, int textViewResourceId, ArrayList<DiscussionThread> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
        }

        private class ViewHolder {
            ImageView author_icon;
            TextView content;
            TextView author_name;
            TextView timestamp;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder vh;

            if(v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_discussion_thread, null);
                vh = new ViewHolder();

                vh.author_icon = (ImageView) v.findViewById(R.id.author_icon);
                vh.author_name = (TextView) v.findViewById(R.id.author_name);
                vh.timestamp = (TextView) v.findViewById(R.id.timestamp);
                vh.content = (TextView) v.findViewById(R.id.content);

                v.setTag(vh);
            }
            else {
                vh = (ViewHolder) v.getTag();
            }

            // items is the fragment's threads list, so positions here match those used by the
            // click listener.
            DiscussionThread t = items.get(position);
            // Picasso loads the icon asynchronously; on a recycled row the new request replaces
            // the one left on that ImageView.
            Picasso.with(getActivity()).load(t.author_icon).into(vh.author_icon);
            vh.author_name.setText(t.author_name);
            vh.timestamp.setText(t.timestamp);
            vh.content.setText(t.content);

            return v;
        }
    }
}
