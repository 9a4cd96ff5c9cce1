/*
 * Shows holiday logos from the app-wide AmemApp.logosHolyday list, the same list used for the
 * count, the items and the image URLs. Each row first shows an animated indicator, which
 * ImageLoader replaces with the logo loaded from the item's second.first URL. While
 * AmemApp.holyday is false, a badge marks the first logo free and the rest paid. The row at
 * position selected gets the pressed background.
 */
package com.beldeza.Adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class HolydayLogoAdapter extends BaseAdapter {
   private final Context mContext;
   /**
    * Position to highlight; -1, the starting value, matches no row. Callers set it directly and
    * need to redraw for the change to show.
    */
   public int selected;

   public HolydayLogoAdapter(Context c) {
       mContext = c;
       
       selected = -1;
   }

   @Override
   public int getCount() {
       return AmemApp.logosHolyday.size();
   }

   @Override
   public Object getItem(int i) {
       return AmemApp.logosHolyday.get(i);
   }

   @Override
   public long getItemId(int i) {
       return i;
   }

   static public class ViewHolder {
       public ImageView logo;
       public ImageView status;
   }

   @Override
   public View getView(final int i, View view, ViewGroup viewGroup) {
       ViewHolder holder;
       if (view == null) {
           holder = new ViewHolder();
           LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           view = inflater.inflate(R.layout.holyday_item, null);
           holder.logo = (ImageView) view.findViewById(R.id.hol_logo);
           holder.status = (ImageView) view.findViewById(R.id.hol_st);
                      
           view.setTag(holder);
       } else {
           holder = (ViewHolder) view.getTag();
       }

       // The indicator animation is the placeholder until the logo has loaded; start() is posted
       // so it runs after the row is attached.
       holder.logo.setImageResource(R.anim.indicator);
       final AnimationDrawable animation = (AnimationDrawable) holder.logo.getDrawable();

       holder.logo.post(new Runnable() {
           public void run() {
               animation.start();
           }
       });
       
       // Badges appear only while AmemApp.holyday is false: position 0 gets the free badge, every
       // other position the paid one.
       if(!AmemApp.holyday) {
	       holder.status.setVisibility(View.VISIBLE);
	       if(i==0) holder.status.setImageResource(R.drawable.free_hol);
	       else holder.status.setImageResource(R.drawable.pay_hol);
       } else holder.status.setVisibility(View.GONE);
       
       // Both branches set a background, so a recycled row never keeps the highlight of a
       // previously selected position.
       if(i==selected) view.setBackgroundResource(R.drawable.timeline_item_background_pressed);
       else view.setBackgroundResource(R.drawable.timeline_item_background);
              
       ImageLoader.getInstance().displayImage(AmemApp.logosHolyday.get(i).second.first, holder.logo);

       return view;
   }
}
