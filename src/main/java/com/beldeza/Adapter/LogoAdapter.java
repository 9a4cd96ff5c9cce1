/*
 * Shows the holiday logos held in the static AmemApp.logosHolyday list, each row first showing an
 * animated loading indicator and then the image that ImageLoader fetches from the entry's
 * second.first string. The public selected field gives one position a different frame and, for any
 * position after the first, an edit button that passes the row view and position to OnClickEdit.
 * Count and items are read from the static list on every call, so they follow its current
 * contents.
 */
package com.beldeza.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class LogoAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Position drawn as selected; the constructor's -1 matches no row, so none is highlighted
     * until a caller sets it.
     */
    public int selected;
    private OnClickEdit onClickEdit;

    public LogoAdapter(Context context) {
        mContext = context;
        selected = -1;
    }

    public void setOnClickEdit(OnClickEdit onClickEdit) {
        this.onClickEdit = onClickEdit;
    }

    @Override
    public int getCount() {
        return AmemApp.logosHolyday.size();
    }

    @Override
    public Object getItem(int position) {
        return AmemApp.logosHolyday.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface OnClickEdit {
        void edit(View view, int position);
    }

    public static class ViewHolder {
        public ImageView logo;
        public ImageView status;
        public ImageButton edit;
        public ImageView lock;
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        if (rowView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.holyday_item, null);
            holder.logo = (ImageView) rowView.findViewById(R.id.hol_logo);
            holder.lock = (ImageView) rowView.findViewById(R.id.lock);
            holder.edit = (ImageButton) rowView.findViewById(R.id.hol_edit);
            // The lock icon is hidden only once, when the row is inflated, and this adapter never
            // shows it.
            holder.lock.setVisibility(View.GONE);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // Each bind resets the image to the animated indicator, tagged indicator until a
        // successful load retags it image.
        holder.logo.setImageResource(R.anim.indicator);
        holder.logo.setTag("indicator");

        final AnimationDrawable animation = (AnimationDrawable) holder.logo.getDrawable();
        // Posting the start defers it to the view's message queue, after getView has returned the
        // row.
        holder.logo.post(new Runnable() {
            @Override
            public void run() {
                animation.start();
            }
        });

        final View row = rowView;
        try {
            rowView.setBackgroundResource(R.drawable.button_frame_logo);
            // The frame is reset first so a recycled row loses an earlier highlight; only the
            // selected row gets the click frame.
            if (position == selected) {
                rowView.setBackgroundResource(R.drawable.logo_frame_click);
                // Both login branches do the same thing: the edit button shows only for positions
                // above 0, so the first logo can never be edited.
                if (AmemApp.userLogined && AmemApp.logo) {
                    if (position > 0) {
                        holder.edit.setVisibility(View.VISIBLE);
                        holder.edit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (onClickEdit != null) {
                                    onClickEdit.edit(row, position);
                                }
                            }
                        });
                    } else {
                        holder.edit.setVisibility(View.GONE);
                        holder.edit.setOnClickListener(null);
                    }
                } else {
                    if (position > 0) {
                        holder.edit.setVisibility(View.VISIBLE);
                        holder.edit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (onClickEdit != null) {
                                    onClickEdit.edit(row, position);
                                }
                            }
                        });
                    } else {
                        holder.edit.setVisibility(View.GONE);
                        holder.edit.setOnClickListener(null);
                    }
                }
            } else {
                holder.edit.setVisibility(View.GONE);
                holder.edit.setOnClickListener(null);
            }

            // The second.first string of the list entry is the image source given to the loader.
            ImageLoader.getInstance().displayImage(AmemApp.logosHolyday.get(position).second.first, holder.logo, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Marks the view as holding the real image and switches it to FIT_CENTER,
                    // replacing the indicator's scaling.
                    view.setTag("image");
                    ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

        } catch (OutOfMemoryError | Exception e) {
        }

        return rowView;
    }
}
