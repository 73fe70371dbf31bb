package com.velbevik.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;

import java.util.ArrayList;

/**
 * Lists the posts saved for sharing (places, pictures, postcards, reviews, check-ins, links), read
 * from the stored "post_" parameters.
 */
public class SavedItemsActivity extends BaseMtripActivity {

    /**
     * One saved post. id holds the whole stored JSON text and type its parameter key.
     */
    public static class SavedItem {
        public String id;
        public String type;
        public String title;
        public String pictureLocal;
        public boolean journalEntry;

        @Override
        public String toString() {
            return title;
        }
    }

    @Override
    protected void initBilling(Bundle savedInstanceState) {
        super.initBilling(savedInstanceState);
        setContentView(R.layout.list_view_v3);
        final ListView listView = findViewById(R.id.listView);
        new AsyncTask<Void, Void, ArrayList<SavedItem>>() {
            @Override
            protected ArrayList<SavedItem> doInBackground(Void... params) {
                return SharePostDao.getInstance(getApplicationContext()).getSavedItems();
            }

            @Override
            protected void onPostExecute(ArrayList<SavedItem> items) {
                if (!isFinishing()) {
                    listView.setAdapter(new ArrayAdapter<>(SavedItemsActivity.this, android.R.layout.simple_list_item_1, items));
                }
            }
        }.execute();
    }

    @Override
    public void onBackNavigate() {
        finish();
    }
}
