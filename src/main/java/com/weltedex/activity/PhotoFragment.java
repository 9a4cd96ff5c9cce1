/*
 * Keeps the shared static list AmemApp.imagesFiles in a grid. Picked images are resolved to file
 * paths and appended, and a confirmed long press removes one. Each change is saved with
 * Utils.saveSettings and then broadcast. The receiver registered in onCreateView hears that
 * broadcast and calls reloadState, so every listener redraws from the same list rather than from a
 * local copy. photoAdapter and emptyTextView must exist before reloadState runs, and the receiver
 * stays registered only between onCreateView and onDestroyView.
 */
package com.weltedex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Photos page: shows AmemApp.imagesFiles, adds pictures from a picker and removes them on a long
 * press. Every change is saved and announced with ACTION_RELOAD.
 */
public class PhotoFragment extends HelpPageFragment {

    /**
     * The intent carries no extras, so receivers learn only that the list changed and must re-read
     * AmemApp.imagesFiles themselves.
     */
    public static final String ACTION_RELOAD = "com.weltedex.activity.PhotoFragment.action_reload";

    /**
     * Lets onActivityResult tell the picker's result apart from other results, which go to the
     * superclass.
     */
    private static final int REQUEST_PICK_IMAGES = 200;

    private PhotoAdapter photoAdapter;
    private TextView emptyTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.i("PhotoFragment onCreateView");
        View view = inflater.inflate(R.layout.photo_layout, container, false);
        setHasOptionsMenu(true);

        GridView photosGridView = (GridView) view.findViewById(R.id.photosGridView);
        emptyTextView = (TextView) view.findViewById(R.id.photosEmptyText);
        Button addButton = (Button) view.findViewById(R.id.addPhotosButton);

        photoAdapter = new PhotoAdapter();
        photosGridView.setAdapter(photoAdapter);
        photosGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.photo_remove_question))
                        .setNegativeButton(R.string.btn_cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The list is static and can shrink while the dialog is open, so
                                // the captured position is checked again; an out-of-range OK
                                // removes nothing and saves nothing.
                                if (position < AmemApp.imagesFiles.size()) {
                                    AmemApp.imagesFiles.remove(position);
                                    imagesChanged();
                                }
                            }
                        }).show();
                return true;
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With EXTRA_ALLOW_MULTIPLE the picker may return several images in ClipData or a
                // single one in getData; onActivityResult handles both.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, REQUEST_PICK_IMAGES);
            }
        });

        // Runs before registering, so the grid and the empty text match the list as soon as the
        // view exists.
        reloadState();
        // Registered on the activity, so onDestroyView must unregister this same receiver object,
        // which the field keeps for the fragment's lifetime.
        getActivity().registerReceiver(reloadBroadcastReceiver, new IntentFilter(ACTION_RELOAD));
        return view;
    }

    private BroadcastReceiver reloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadState();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(reloadBroadcastReceiver);
    }

    /**
     * notifyDataSetChanged makes the grid call getCount and getView again, which read the static
     * list directly.
     */
    private void reloadState() {
        photoAdapter.notifyDataSetChanged();
        emptyTextView.setVisibility(AmemApp.imagesFiles.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // Saves the list and tells the other pages (the broadcast also reloads this one).
    private void imagesChanged() {
        Utils.saveSettings(getActivity());
        getActivity().sendBroadcast(new Intent(ACTION_RELOAD));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_IMAGES) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        // The size before adding decides whether to save: if every pick was a duplicate, a missing
        // file or unresolvable, nothing is saved or broadcast.
        int before = AmemApp.imagesFiles.size();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                addImage(clipData.getItemAt(i).getUri());
            }
        } else {
            addImage(data.getData());
        }
        // One save and one broadcast cover the whole batch: three picked images, one of them
        // already listed, add two files and call imagesChanged once.
        if (AmemApp.imagesFiles.size() != before)
            imagesChanged();
    }

    private void addImage(Uri uri) {
        String path = getPath(uri);
        Logger.i("PhotoFragment add " + uri + " " + path);
        if (path == null)
            return;
        File file = new File(path);
        // contains uses File.equals, which compares paths, so picking the same image twice keeps
        // one entry, and files that no longer exist are dropped.
        if (file.exists() && !AmemApp.imagesFiles.contains(file))
            AmemApp.imagesFiles.add(file);
    }

    // file:// gives its path; content:// is looked up in the MediaStore DATA column.
    private String getPath(Uri uri) {
        if (uri == null)
            return null;
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String path = null;
        Cursor cursor = null;
        try {
            // Asks only for the DATA column and reads the first row; a null cursor or an empty
            // result leaves path null, which addImage skips.
            cursor = getActivity().getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                path = cursor.getString(0);
        } catch (Exception e) {
            // A failing query is logged and becomes a null path instead of aborting the rest of
            // the batch.
            Logger.i(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return path;
    }

    @Override
    protected int getHelpText() {
        return R.string.textPInfo;
    }

    @Override
    protected void setHelpShowAgain(boolean showAgain) {
        AmemApp.imagesInfoShowAgain = showAgain;
    }

    /**
     * Reads the static list on every call, with no copy of its own; positions double as item ids.
     */
    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return AmemApp.imagesFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return AmemApp.imagesFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is a recycled cell; only a fresh view gets the 100 dp square size and
            // center-crop scaling.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(getActivity());
                int size = Utils.convertDpToPx(100, getActivity());
                imageView.setLayoutParams(new GridView.LayoutParams(size, size));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            ImageLoader.getInstance().displayImage(Uri.fromFile(AmemApp.imagesFiles.get(position)).toString(), imageView);
            return imageView;
        }
    }

}
