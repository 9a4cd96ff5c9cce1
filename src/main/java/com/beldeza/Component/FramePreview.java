/*
 * Previews how the logo will sit on a chosen picture, in a dialog without a title. The constructor
 * starts both image loads, then posts place() so that it runs after the first layout, when the
 * frame has a real size. place() reads the six logo settings, each with a default, and passes them
 * with the frame's size to LogoActivity.layoutLogo. Loading and placement are independent, so the
 * logo may be positioned before its picture arrives.
 */
package com.beldeza.Component;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.weltedex.activity.LogoActivity;

import java.io.File;

/**
 * Shows a picture (or a plain background when there is none) with the logo laid over it where the
 * logo settings place it (units as LogoActivity stores them). A tap closes it.
 */
public class FramePreview extends Dialog {

	/**
	 * Kept as fields because place() runs later, from the posted Runnable.
	 */
	private FrameLayout frame;
	private ImageView logoImageView;

	public FramePreview(Activity activity, File image, String logoUrl) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frame_preview_layout);
		// The frame's width must not wait for the pictures, which load later.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setCanceledOnTouchOutside(true);

		frame = (FrameLayout) findViewById(R.id.previewFrame);
		ImageView imageView = (ImageView) findViewById(R.id.previewImage);
		logoImageView = (ImageView) findViewById(R.id.previewLogo);

		// With no picture, only the logo is loaded.
		if (image != null)
			ImageLoader.getInstance().displayImage(Uri.fromFile(image).toString(), imageView);
		ImageLoader.getInstance().displayImage(logoUrl, logoImageView);

		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The frame has its size only after the first layout.
		frame.post(new Runnable() {
			@Override
			public void run() {
				place();
			}
		});
	}

	private void place() {
		int width = frame.getWidth();
		int height = frame.getHeight();
		// If the frame still has no size, the logo is left where the layout put it, and place() is
		// not tried again.
		if (width == 0 || height == 0)
			return;
		float x = LogoActivity.readValue(getContext(), "logoX", AmemApp.logoX, LogoActivity.DEFAULT_X);
		float y = LogoActivity.readValue(getContext(), "logoY", AmemApp.logoY, LogoActivity.DEFAULT_Y);
		float sw = LogoActivity.readValue(getContext(), "logoSW", AmemApp.logoSW, LogoActivity.DEFAULT_SW);
		float sh = LogoActivity.readValue(getContext(), "logoSH", AmemApp.logoSH, LogoActivity.DEFAULT_SH);
		float o = LogoActivity.readValue(getContext(), "logoO", AmemApp.logoO, LogoActivity.DEFAULT_O);
		// This setting falls back to 0 rather than to a LogoActivity default.
		float a = LogoActivity.readValue(getContext(), "logoA", AmemApp.logoA, 0);
		// Both sizes are reset as a pair when either is zero or negative, so a good width is never
		// combined with a default height: sw 0.2 with sh 0 gives DEFAULT_SW and DEFAULT_SH.
		if (sw <= 0 || sh <= 0) {
			sw = LogoActivity.DEFAULT_SW;
			sh = LogoActivity.DEFAULT_SH;
		}
		LogoActivity.layoutLogo(logoImageView, width, height, x, y, sw, sh, o, a);
	}
}
