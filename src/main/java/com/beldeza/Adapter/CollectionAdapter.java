/*
 * Shows a list of slideshow videos as rows, plus an "add" tile for each null entry. A row is drawn
 * in one of three states. A pending item gets an animated placeholder and status text. An item
 * whose local file exists gets play, share and delete and a thumbnail cut from the video. Any
 * other item gets a tap-to-load layout with a download button. The item list is shared with the
 * caller, and the optional OnSlideListener receives share and add clicks. Download clicks start a
 * download, record its id in default SharedPreferences and write failures into the caller's error
 * views.
 */
package com.beldeza.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.api.ApiService;
import com.beldeza.api.CollectionItem;
import com.weltedex.AnalyticsHelper;
import com.weltedex.Utils.DownloadUtils;
import com.weltedex.Utils.UriCreator;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class CollectionAdapter extends BaseAdapter {
    /**
     * Callbacks to the host. share receives the row position, an index into sCollections, and is
     * used for rows with a local file. shareDownload receives the item itself and is used for rows
     * without one.
     */
    public interface OnSlideListener {
        public void share(int pos);
        public void shareDownload(CollectionItem item);
        public void clickAddSlide();
    }

    /**
     * Key under which the id returned by DownloadUtils.download is stored; each new download
     * overwrites it, so only the latest id is kept.
     */
    final String strPref_Download_ID = "PREF_DOWNLOAD_ID";
    private final SharedPreferences preferenceManager;
    /**
     * Held by reference, so removals made by the delete handler change the caller's list as well.
     */
    private ArrayList<CollectionItem> sCollections;
    /**
     * Supplied by the caller and made visible by the download handler on a connection or space
     * error; nothing in this adapter hides it again.
     */
    private LinearLayout errorView;
    private TextView errorText;
    private Context mContext;
    /**
     * May stay null; every use is guarded by a null check, so clicks are simply ignored without a
     * listener.
     */
    private OnSlideListener onAddSlide;

    public CollectionAdapter(Context c, ArrayList<CollectionItem> sCollections, LinearLayout errorLayout, TextView errorText) {
        mContext = c;
        this.sCollections = sCollections;
        this.errorView = errorLayout;
        this.errorText = errorText;

        preferenceManager = PreferenceManager.getDefaultSharedPreferences(mContext);
    }
    
    public void setOnAddSlide(OnSlideListener slide) {
        onAddSlide = slide;
    }

    @Override
    public int getCount() {
        // The count includes null entries, each of which renders as an add tile.
        return sCollections.size();
    }

    @Override
    public Object getItem(int i) {
        return sCollections.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it shifts for later rows when an item is deleted.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.collection_item, null);
            holder.image = (ImageView) view.findViewById(R.id.collection_item_image);
            holder.imageAdd = (ImageView) view.findViewById(R.id.imageView);
            holder.name = (TextView) view.findViewById(R.id.collection_item_name);
            holder.size = (TextView) view.findViewById(R.id.collection_item_size);
            holder.download = (ImageButton) view.findViewById(R.id.collection_item_download);
            holder.delete = (ImageButton) view.findViewById(R.id.collection_item_delete);
            holder.play = (ImageButton) view.findViewById(R.id.collection_item_play);
            holder.share = (ImageButton) view.findViewById(R.id.collection_item_share);
            holder.lifetime = (TextView) view.findViewById(R.id.collection_item_lifetime);
            holder.linearLayout = (LinearLayout) view.findViewById(R.id.lin);
            holder.status = (TextView)view.findViewById(R.id.slideshow_status);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final CollectionItem collectionItem = (CollectionItem) getItem(i);
        // A thumbnail still loading for the row's previous item must not be drawn into it.
        holder.image.setTag(null);
        ImageLoader.getInstance().cancelDisplayTask(holder.image);
        // A null item draws only the add image. INVISIBLE rather than GONE keeps the other views'
        // space, so the tile has the same size as a real row.
        if (collectionItem == null) {
            holder.imageAdd.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.INVISIBLE);
            holder.lifetime.setVisibility(View.INVISIBLE);
            holder.delete.setVisibility(View.INVISIBLE);
            holder.share.setVisibility(View.INVISIBLE);
            holder.download.setVisibility(View.INVISIBLE);
            holder.size.setVisibility(View.INVISIBLE);
            holder.play.setVisibility(View.INVISIBLE);
            holder.name.setVisibility(View.INVISIBLE);
            holder.status.setVisibility(View.INVISIBLE);
            
            holder.imageAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onAddSlide!=null) onAddSlide.clickAddSlide();
                }
             });
        } else if (collectionItem.isPending()) {
            // Pending rows drop delete and share entirely (GONE) and show the status line over the
            // animated placeholder.
            holder.imageAdd.setVisibility(View.INVISIBLE);
            holder.image.setVisibility(View.VISIBLE);
            holder.lifetime.setVisibility(View.INVISIBLE);
            holder.delete.setVisibility(View.GONE);
            holder.share.setVisibility(View.GONE);
            holder.download.setVisibility(View.INVISIBLE);
            holder.size.setVisibility(View.INVISIBLE);
            holder.play.setVisibility(View.INVISIBLE);
            holder.status.setVisibility(View.VISIBLE);
            holder.name.setVisibility(View.VISIBLE);
            // Clears a play listener left by a recycled ready row, so tapping a pending row does
            // nothing.
            holder.image.setOnClickListener(null);
            
            holder.name.setText(collectionItem.name);
            
            // Any other status leaves the text as the recycled row had it.
            switch (collectionItem.status) {
            case CollectionItem.COLLECTION_STATUS_CREATING:
            	holder.status.setText(R.string.video_creating);
            	break;
            case CollectionItem.COLLECTION_STATUS_DOWNLOADING:
            	holder.status.setText(R.string.video_downloading);
            	break;
            case CollectionItem.COLLECTION_STATUS_TAPTOLOAD:
            	holder.status.setText(R.string.video_taptoload);
            	break;
            }
            
            // The cast below depends on this resource inflating to an AnimationDrawable.
            holder.image.setImageResource(R.anim.creating_video);

            final AnimationDrawable animation = (AnimationDrawable) holder.image.getDrawable();

            // start() is posted so it runs from the view's message queue after the row has been
            // attached, instead of during getView.
            holder.image.post(new Runnable() {
                public void run() {
                    animation.start();
                }
            });
        } else {
            holder.name.setText(collectionItem.name);
            holder.name.setVisibility(View.VISIBLE);
            
            final File currentSlideshowFile;
        
            // currentSlideshowFile stays null for items with no local path; the handlers below
            // test it before use.
            if(collectionItem.hasLocal())  currentSlideshowFile = new File(collectionItem.urlLocal);
            else currentSlideshowFile = null; 
            
            // Size is in bytes and is shown in megabytes with two decimals, e.g. 5242880 gives
            // "5.00Mb". A size of 0 or less hides the field.
            if(collectionItem.size>0) {
            	String sf = String.format("%1$.2f", collectionItem.size / 1024.0f / 1024.0f);
            	holder.size.setText(sf + "Mb");
            	holder.size.setVisibility(View.VISIBLE);
            }
            else holder.size.setVisibility(View.INVISIBLE);
            
            // Lifetime is in minutes and is split into days, hours and minutes. For example 1500
            // gives day 1, hour (1500-1440)/60 = 1 and min 1500-1440-60 = 0, so the text is "1 day
            // 1 hour ". Zero parts are left out.
            if(collectionItem.lifetime>0) {
            	int day = 0, hour = 0, min = 0;
            	day = collectionItem.lifetime/(60*24);
            	hour = (collectionItem.lifetime - day*(60*24))/60;
            	min = collectionItem.lifetime - day*(60*24) - hour*60;
            	
            	String lt = "";
            	if(day>0) lt = String.valueOf(day) + " " + mContext.getString(R.string.day) + " "; 
            	if(hour>0) lt = lt + String.valueOf(hour) + " " + mContext.getString(R.string.hour) + " ";
            	if(min>0) lt = lt + String.valueOf(min) + " " + mContext.getString(R.string.minute);
            	
            	holder.lifetime.setText(mContext.getString(R.string.life_time)+" "+lt);
            	holder.lifetime.setVisibility(View.VISIBLE);
            } else holder.lifetime.setVisibility(View.INVISIBLE);
            
            // Reset to the default icon first, so a recycled row never shows the previous item's
            // thumbnail while the new one loads.
            holder.image.setImageResource(R.drawable.icon);
            
            
            // Baseline for a ready row; the local-file and no-file branches below override parts
            // of it.
            holder.imageAdd.setVisibility(View.GONE);
            holder.status.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            if(collectionItem.lifetime>0) holder.lifetime.setVisibility(View.VISIBLE);
            else holder.lifetime.setVisibility(View.INVISIBLE);
            holder.delete.setVisibility(View.VISIBLE);
            holder.share.setVisibility(View.VISIBLE);
            holder.download.setVisibility(View.VISIBLE);
            if(collectionItem.size>0) holder.size.setVisibility(View.VISIBLE);
            else holder.size.setVisibility(View.INVISIBLE);
            holder.play.setVisibility(View.VISIBLE);
            
            // A local copy exists: play it, share it by position, and hide the lifetime and the
            // download button.
            if (currentSlideshowFile != null && currentSlideshowFile.exists()) {
                holder.lifetime.setVisibility(View.INVISIBLE);
                holder.delete.setVisibility(View.VISIBLE);
                holder.share.setVisibility(View.VISIBLE);
                holder.share.setOnClickListener(new View.OnClickListener() {
                	@Override
                    public void onClick(View v) {
                		if(onAddSlide!=null) onAddSlide.share(i);
                    }
                });
                
                holder.download.setVisibility(View.GONE);
                
                // Both branches load the cached thumbnail, or build one from the local video,
                // using the name with ".mp4" appended.
                if(collectionItem.hasRemote()) createThumb(collectionItem.name, holder.image, true);
                else createThumb(collectionItem.name, holder.image, true);
            } else {
            	// No local file: nothing can be played, so play and size are hidden and the status
            	// line shows instead.
            	holder.lifetime.setVisibility(View.VISIBLE);
            	holder.play.setVisibility(View.INVISIBLE);
            	holder.size.setVisibility(View.INVISIBLE);
            	holder.status.setVisibility(View.VISIBLE);
            	
            	// While a download is in progress, delete, share and download are
            	// hidden while the animation runs.
            	if(collectionItem.status==CollectionItem.COLLECTION_STATUS_DOWNLOADING) {
            		holder.delete.setVisibility(View.GONE);
            		holder.share.setVisibility(View.GONE);
            		holder.status.setText(R.string.video_downloading);
            		holder.download.setVisibility(View.INVISIBLE);
            		holder.image.setImageResource(R.anim.creating_video);            		
            		final AnimationDrawable animation = (AnimationDrawable) holder.image.getDrawable();
            		holder.image.post(new Runnable() {
                        public void run() {
                            animation.start();
                        }});
            	} else {
            		// Tap-to-load state: the download button is shown and the remote thumbnail is
            		// loaded when the item has one, otherwise the icon.
            		holder.delete.setVisibility(View.GONE);
            		holder.status.setText(R.string.video_taptoload);
            		holder.download.setVisibility(View.VISIBLE);
                    holder.share.setVisibility(View.VISIBLE);

                    if(collectionItem.hasThumbRemote()) ImageLoader.getInstance().displayImage(collectionItem.thumbRemote, holder.image);
                    else holder.image.setImageResource(R.drawable.icon);
            	}
            	
            	// Without a local file, the item itself goes to shareDownload instead of a
            	// position.
            	holder.share.setOnClickListener(new View.OnClickListener() {
                	@Override
                    public void onClick(View v) {
                		if(onAddSlide!=null) onAddSlide.shareDownload(collectionItem);
                    }
                });
            }
            
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On confirm, the removed status is sent for urlRemote, the item leaves the list
                    // and any local file is deleted.
                    new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.delete) + "?").setMessage(collectionItem.name).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        	// The closure holds collectionItem, so the list removal works by
                        	// object even if positions changed after this row was bound.
                        	ApiService.startUpdatePendingStatus(mContext, collectionItem.urlRemote, CollectionItem.COLLECTION_STATUS_REMOVED);
                        	
                        	sCollections.remove(collectionItem);
                        	
                            if (currentSlideshowFile != null && currentSlideshowFile.exists()) {
                                currentSlideshowFile.delete();
                            }
                            if(!collectionItem.hasRemote()) sCollections.remove(collectionItem);
                            // Redraws from the shortened list; later rows now have positions one
                            // lower.
                            notifyDataSetChanged();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).show();
                }
            });

            // Checks for an active or connecting network and enough free external storage. It then
            // marks the item downloading, reports that status, redraws, enqueues the download and
            // saves its id.
            holder.download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    
                    try {
                        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                        NetworkInfo netInfo = cm.getActiveNetworkInfo();

                        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                            
                            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                            // Both factors are cast to long before multiplying. For example
                            // 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000, which
                            // would overflow an int.
                            long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
                            
                            long fileSize = collectionItem.size; //In byte
                            
                            // An item with unknown size 0 always passes this check.
                            if(fileSize < bytesAvailable) {
                            	// Set locally before notifyDataSetChanged so the row switches to
                            	// the downloading animation at once.
                            	collectionItem.status = CollectionItem.COLLECTION_STATUS_DOWNLOADING;
                            	
                            	//Update status
                            	ApiService.startUpdatePendingStatus(mContext, collectionItem.urlRemote, CollectionItem.COLLECTION_STATUS_DOWNLOADING);
                            	
                            	notifyDataSetChanged();
                                
                                long id = DownloadUtils.download(mContext, collectionItem.urlRemote, collectionItem.name);
                                SharedPreferences.Editor PrefEdit = preferenceManager.edit();
                                PrefEdit.putLong(strPref_Download_ID, id);
                                PrefEdit.commit();
                            	
                            	AnalyticsHelper.event("My Slideshows Download click", null);
                            	Toast.makeText(mContext, mContext.getString(R.string.toast_download_start), Toast.LENGTH_LONG).show();
                            } else {
                            	// Shortfall in megabytes, e.g. 10485760 bytes more than available
                            	// gives "10.00 Mb".
                            	String memoryNeeded = String.format("%1$.2f", (fileSize - bytesAvailable) / 1048576f) + " Mb";
                            	
                            	String text = String.format(mContext.getString(R.string.error_download_memory), memoryNeeded, collectionItem.name);
                            	
                            	errorText.setText(text);
                            	errorView.setVisibility(View.VISIBLE);
                            	
                            	DownloadUtils.flurryEvent("no space on device");
                            }
                        } else {
                        	String text = String.format(mContext.getString(R.string.error_download_conection), collectionItem.name);

                        	errorText.setText(text);
                        	errorView.setVisibility(View.VISIBLE);
                        	
                        	DownloadUtils.flurryEvent("no internet");
                        }

                    } catch (Exception exc) {
                        // Any exception in the steps above falls back to opening urlRemote in a
                        // browser when it is non-empty. FLAG_ACTIVITY_NEW_TASK is added because
                        // mContext need not be an Activity.
                        String url = collectionItem.urlRemote;
                        Logger.i(url);
                        DownloadUtils.flurryEvent(exc.getClass().getSimpleName());
                        if (!TextUtils.isEmpty(url)) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(browserIntent);
                        }
                    }
                }
            });


            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsHelper.event("My Slideshows Play click", null);
                    Uri uri = UriCreator.createUriFromString(collectionItem.urlRemote);
                    if (currentSlideshowFile.exists()) {
                        uri = Uri.fromFile(currentSlideshowFile);
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(uri, "video/*");
                    mContext.startActivity(i);
                }
            });

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsHelper.event("My Slideshows Play click", null);
                    // Without a local file, tapping the image only resends the downloading status
                    // for an item already downloading.
                    if (currentSlideshowFile != null && currentSlideshowFile.exists()) {
                        Uri uri = Uri.fromFile(currentSlideshowFile);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(uri, "video/*");
                        mContext.startActivity(i);
                    } else {
                    	if(collectionItem.status==CollectionItem.COLLECTION_STATUS_DOWNLOADING) {
                    		ApiService.startUpdatePendingStatus(mContext, collectionItem.urlRemote, CollectionItem.COLLECTION_STATUS_DOWNLOADING);
                    	}
                    }
                }
            });

            
        }
        return view;
    }

    

    /**
     * Caches the row's views so findViewById runs only once per inflated row.
     */
    public class ViewHolder {
        public TextView status;
    	public ImageView image;
        public ImageView imageAdd;
        public TextView name;
        public ImageButton download;
        public ImageButton delete;
        public TextView size;
        public ImageButton play;
        public ImageButton share;
        public TextView lifetime;
        public LinearLayout linearLayout;
    }

    /**
     * The cached thumbnail is keyed by name with '/' turned into '.' and ':' and ' ' into '_',
     * plus ".ej"; "a b:c/d" becomes "a_b_c.d.ej". When none is cached, one is built from the video
     * in SlideShowCreator, with ".mp4" appended when addMp4Extension is true.
     */
    private void createThumb(final String name, final ImageView image, final boolean addMp4Extension) {
    	final File file = new File(Environment.getExternalStorageDirectory().getPath() + "/SlideShowCreator/.thumb/", name.replace('/', '.').replace(':', '_').replace(' ', '_') + ".ej");
    	// The tag marks which name this ImageView is currently bound to. getView clears it before
    	// rebinding, so onPostExecute can tell that the row now shows another item.
    	image.setTag(name);
    	
    	if(file.exists()) {
    		Logger.i("== "+Uri.fromFile(file).toString());
    		// Cached thumbnail found: ImageLoader loads the JPEG from its file path, with no
    		// decoding of the video.
    		ImageLoader.getInstance().displayImage("file:///"+file.getPath(), image);
    	}
    	else
    	new AsyncTask<Void, Void, Bitmap>() {
			
    		
			// Runs off the main thread: it decodes a frame from the video and writes it out as a
			// JPEG.
			@Override
			protected Bitmap doInBackground(Void... params) {
				
				
				
				// Spaces are kept here because the video file name keeps them; only the thumbnail
				// name below replaces them, so it matches the cache key checked in createThumb.
				String dstName = name.replace('/', '.').replace(':', '_');
				Logger.i("==  "+dstName);
				File file = new File(Environment.getExternalStorageDirectory().getPath() + "/SlideShowCreator/", dstName + (addMp4Extension?".mp4":""));
				Logger.i("==   "+Uri.fromFile(file).toString());
				
				// Returns null when the video cannot be decoded; compress then throws inside the
				// try, the file is removed so nothing is cached, and null is returned.
				Bitmap thumb = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
								
				
				File thumbDir = new File(Environment.getExternalStorageDirectory().getPath() + "/SlideShowCreator/.thumb");
				
				// mkdir creates only the last directory; if SlideShowCreator is absent, it fails
				// and the FileOutputStream below throws into the catch.
				if(!thumbDir.exists()) thumbDir.mkdir();
					
				
				
				
				File thumbFile = new File(Environment.getExternalStorageDirectory().getPath() + "/SlideShowCreator/.thumb/", dstName.replace(' ', '_') + ".ej");
				Logger.i("==    "+Uri.fromFile(thumbFile).toString());
				
				FileOutputStream ostream = null;
				try {
					ostream = new FileOutputStream(thumbFile);
					// Stored as JPEG at quality 60 despite the ".ej" suffix; the next bind finds
					// it through file.exists().
					thumb.compress(Bitmap.CompressFormat.JPEG, 60, ostream);
					ostream.flush();
					ostream.close();
				} catch (Exception e) {
					Logger.i(e);
					try {
						if (ostream != null) ostream.close();
					} catch (Exception e1) {
					}
					thumbFile.delete();
				}
			
				// The bitmap is returned even when saving it failed, so the row can still show it
				// this time.
				return thumb;
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				
				// Applied only if the view is still tagged with this name, so a recycled row never
				// receives another item's frame.
				if (name.equals(image.getTag())) image.setImageBitmap(result);
			}
		}.execute();
    }
    
    /**
     * Only replaces the list reference; the caller has to call notifyDataSetChanged for the rows
     * to redraw.
     */
    public void setCollections(ArrayList<CollectionItem> sci) {
    	this.sCollections = sci;
    }
    
    
}
