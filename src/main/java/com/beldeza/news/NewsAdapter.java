/*
 * Binds a list of News items to list rows. getCount and getItem read the list by position. getView
 * inflates item_news only when no row is offered for reuse, and keeps that row's two TextViews in
 * a ViewHolder stored as the view's tag, so later reuses skip the findViewById lookups.
 */
package com.beldeza.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldeza.R;

import java.util.List;

public class NewsAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Kept exactly as passed in, and every position-based method indexes straight into it, so its
     * order is the row order.
     */
    private List<News> mNewses;

    public NewsAdapter(Context context, List<News> newses) {

        mContext = context;
        mNewses = newses;
    }

    @Override
    public int getCount() {

        return mNewses.size();
    }

    @Override
    public Object getItem(int i) {

        return mNewses.get(i);
    }

    @Override
    public long getItemId(int i) {

        // The position serves as the id, so an id stays tied to an item only while the list order
        // does not change.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        final ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is built and tagged.
        // Otherwise the tag set here on an earlier call holds the cached views.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with a null parent, so the layout_ attributes on the row's root
            // are not applied against the list.
            view = inflater.inflate(R.layout.item_news, null);

            holder.name = (TextView) view.findViewById(R.id.news_item_name);
            holder.note = (TextView) view.findViewById(R.id.news_item_note);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        News item = mNewses.get(position);

        holder.name.setText(item.getTitle());
        holder.note.setText(item.getNote());

        return view;
    }

    public static class ViewHolder {
        public TextView name;
        public TextView note;
    }
}
