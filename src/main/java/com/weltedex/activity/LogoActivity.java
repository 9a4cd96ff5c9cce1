package com.weltedex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

/**
 * Places the logo over the first picture. Stored as strings in the preferences named "logo" and in
 * AmemApp: logoX, logoY = the logo's left and top edge as fractions of the frame's width and
 * height ("0.750"); logoSW, logoSH = the logo's width and height as fractions of the frame's width
 * and height; logoO = opacity 0..1; logoA = angle in whole degrees (kept as it is, "0" when empty).
 */
public class LogoActivity extends SherlockActivity {

    public static final float DEFAULT_X = 0.75f;
    public static final float DEFAULT_Y = 0.75f;
    public static final float DEFAULT_SW = 0.2f;
    public static final float DEFAULT_SH = 0.2f;
    public static final float DEFAULT_O = 1f;

    // The logo handed over by newInstance.
    private static Bitmap logoBitmap;

    private FrameLayout frame;
    private ImageView logoImageView;
    private float x, y, sw, sh, o, a;
    private float lastX, lastY;

    public static void newInstance(Activity activity, Bitmap bitmap, int position) {
        logoBitmap = bitmap;
        Intent intent = new Intent(activity, LogoActivity.class);
        intent.putExtra("position", position);
        activity.startActivity(intent);
    }

    /**
     * The stored value of key, else the current AmemApp value, else def (also when not a number).
     */
    public static float readValue(Context context, String key, String current, float def) {
        String value = context.getSharedPreferences("logo", Context.MODE_MULTI_PROCESS).getString(key, current);
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return def;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i("LogoActivity position " + getIntent().getIntExtra("position", 0));
        if (logoBitmap == null) {
            finish();
            return;
        }
        setContentView(R.layout.logo_place_layout);

        frame = (FrameLayout) findViewById(R.id.logoFrame);
        ImageView backgroundImageView = (ImageView) findViewById(R.id.logoBackground);
        logoImageView = (ImageView) findViewById(R.id.logoImage);
        SeekBar sizeSeekBar = (SeekBar) findViewById(R.id.logoSizeSeekBar);
        SeekBar opacitySeekBar = (SeekBar) findViewById(R.id.logoOpacitySeekBar);
        Button saveButton = (Button) findViewById(R.id.logoSaveButton);

        if (AmemApp.imagesFiles.size() > 0)
            ImageLoader.getInstance().displayImage(Uri.fromFile(AmemApp.imagesFiles.get(0)).toString(), backgroundImageView);
        logoImageView.setImageBitmap(logoBitmap);

        x = readValue(this, "logoX", AmemApp.logoX, DEFAULT_X);
        y = readValue(this, "logoY", AmemApp.logoY, DEFAULT_Y);
        sw = readValue(this, "logoSW", AmemApp.logoSW, DEFAULT_SW);
        sh = readValue(this, "logoSH", AmemApp.logoSH, DEFAULT_SH);
        o = readValue(this, "logoO", AmemApp.logoO, DEFAULT_O);
        a = readValue(this, "logoA", AmemApp.logoA, 0);
        if (sw <= 0 || sw > 1)
            sw = DEFAULT_SW;

        sizeSeekBar.setProgress(Math.round(sw * 100));
        opacitySeekBar.setProgress(Math.round(o * 100));

        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sw = Math.max(progress, 5) / 100f;
                place();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                o = progress / 100f;
                place();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Dragging moves the logo by the finger's travel, converted to fractions of the frame.
        logoImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE && frame.getWidth() > 0 && frame.getHeight() > 0) {
                    x += (event.getRawX() - lastX) / frame.getWidth();
                    y += (event.getRawY() - lastY) / frame.getHeight();
                    place();
                }
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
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

    /**
     * Keeps the logo's aspect ratio (SH follows SW) and the logo inside the frame, then lays it out.
     */
    private void place() {
        int width = frame.getWidth();
        int height = frame.getHeight();
        if (width == 0 || height == 0)
            return;
        sh = sw * width / height * logoBitmap.getHeight() / logoBitmap.getWidth();
        x = Math.min(Math.max(x, 0), Math.max(0, 1 - sw));
        y = Math.min(Math.max(y, 0), Math.max(0, 1 - sh));
        layoutLogo(logoImageView, width, height, x, y, sw, sh, o, a);
    }

    /**
     * Lays the logo out in a frame of the given size as the placement values (fractions of the
     * frame, opacity, angle) say.
     */
    public static void layoutLogo(ImageView logo, int width, int height, float x, float y, float sw, float sh, float o, float a) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(sw * width), Math.round(sh * height));
        params.leftMargin = Math.round(x * width);
        params.topMargin = Math.round(y * height);
        logo.setLayoutParams(params);
        logo.setAlpha(o);
        logo.setRotation(a);
    }

    private static String format(float value) {
        return String.format(Locale.US, "%.3f", value);
    }

    void save() {
        AmemApp.logoX = format(x);
        AmemApp.logoY = format(y);
        AmemApp.logoSW = format(sw);
        AmemApp.logoSH = format(sh);
        AmemApp.logoO = format(o);
        AmemApp.logoA = String.valueOf(Math.round(a));
        SharedPreferences.Editor editor = getSharedPreferences("logo", Context.MODE_MULTI_PROCESS).edit();
        editor.putString("logoX", AmemApp.logoX);
        editor.putString("logoY", AmemApp.logoY);
        editor.putString("logoSW", AmemApp.logoSW);
        editor.putString("logoSH", AmemApp.logoSH);
        editor.putString("logoO", AmemApp.logoO);
        editor.putString("logoA", AmemApp.logoA);
        editor.commit();
        Logger.i("LogoActivity save " + AmemApp.logoX + " " + AmemApp.logoY + " " + AmemApp.logoSW + " "
                + AmemApp.logoSH + " " + AmemApp.logoO + " " + AmemApp.logoA);
        setResult(RESULT_OK);
        finish();
    }

}
