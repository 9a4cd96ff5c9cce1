/*
 * Shows news as a list inside an AlertDialog and records which items the user has read. onCreate
 * fills the list through NewsAdapter and wires three actions. Tapping a row opens a second dialog
 * with the item's note and url and adds the item's id to the read list. "Read all" adds every id,
 * and OK only closes the dialog. The read list is stored in the "ssc_news" preferences under "id"
 * as a comma-joined string with a trailing comma, and NewsHelper reads it to drop news that has
 * already been read.
 */
package com.beldeza.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldeza.R;

import java.util.Arrays;
import java.util.List;

public class NewsDialog extends AlertDialog {

    private Context mContext;
    private List<News> mNewses;

    public NewsDialog(Context context, List<News> newses) {

        super(context);
        mContext = context;
        mNewses = newses;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTitle(mContext.getString(R.string.news));
        LayoutInflater li = getLayoutInflater();
        View v = li.inflate(R.layout.news_layout, null);

        ListView mListNews = (ListView) v.findViewById(R.id.news_list);

        NewsAdapter newsAdapter = new NewsAdapter(mContext, mNewses);
        mListNews.setAdapter(newsAdapter);

        setView(v);
        mListNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                LayoutInflater li = getLayoutInflater();
                View v = li.inflate(R.layout.item_news_full, null);
                TextView note = (TextView) v.findViewById(R.id.news_item_full_note);
                TextView url = (TextView) v.findViewById(R.id.news_item_full_url);
                // i is the clicked position, and it matches mNewses because the adapter reads the
                // same list in the same order.
                note.setText(mNewses.get(i).getNote());
                url.setText(mNewses.get(i).getUrl());

                AlertDialog.Builder aboutDialog = new AlertDialog.Builder(mContext)
                        .setTitle(mNewses.get(i).getTitle())
                        .setView(v)
                        .setPositiveButton(mContext.getString(R.string.ok), null);
                aboutDialog.show();

                // record read news description
                SharedPreferences mSettings = mContext.getSharedPreferences("ssc_news", Context.MODE_PRIVATE);
                String text = mSettings.getString("id", "");
                // Splitting "3,7," gives ["3","7"], because trailing empty strings are dropped. An
                // empty stored value gives [""], which matches no id.
                String[] tempId = text.split(",");
                List<String> id = Arrays.asList(tempId);
                // The id is appended only when it is absent, so reopening a read item leaves the
                // string unchanged. A tap on id 9 turns "3,7," into "3,7,9,".
                if (!id.contains(String.valueOf(mNewses.get(i).getId()))) {
                    text = text + String.valueOf(mNewses.get(i).getId()) + ",";
                }

                // store
                SharedPreferences.Editor userEditor = mSettings.edit();
                userEditor.putString("id", text);
                // The value is written even when nothing changed, and commit saves synchronously
                // on the UI thread.
                userEditor.commit();
            }
        });

        // The listener body is empty, but clicking the button still dismisses the dialog.
        setButton(mContext.getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        setButton3(mContext.getString(R.string.read_all), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                SharedPreferences mSettings = mContext.getSharedPreferences("ssc_news", Context.MODE_PRIVATE);
                SharedPreferences.Editor userEditor = mSettings.edit();
                String text = mSettings.getString("id", "");

                String[] tempId = text.split(",");
                List<String> id = Arrays.asList(tempId);
                // Membership is checked against the list read before the loop, so an id that
                // appears twice in mNewses is appended each time it appears.
                for (News news : mNewses) {
                    if (!id.contains(String.valueOf(news.getId()))) {
                        text = text + String.valueOf(news.getId()) + ",";
                    }
                }

                userEditor.putString("id", text);
                userEditor.commit();
            }
        });

        // The title, view and buttons are set before this call, because AlertDialog builds its
        // layout from them during onCreate.
        super.onCreate(savedInstanceState);
    }
}
