/*
 * Drives the summary step of video creation: it shows the chosen output resolution, offers upload
 * to YouTube, and writes the user's choices into static AmemApp fields. onCreateView binds the
 * views, then setTime computes the duration and calls setVideoResolution to preselect a radio
 * button and attach its click handlers, and setAddToYouTube sets the upload checkbox from the
 * stored channel and token state. The 480p and HD choices are gated by AmemApp purchase flags, and
 * locked choices call back to the host activity through onSummaryEventListener, which onAttach
 * takes from that activity. Picking a channel goes through a dialog that ends in a stored token, a
 * WebViewAuthActivity round trip answered in onActivityResult with request code 100, or a login
 * prompt. getSettings copies the view state back into AmemApp.
 */
package com.weltedex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.beldeza.AmemApp;
import com.beldeza.FileManager.AudioAxiManager;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.Utils;
import com.beldeza.activity.WebViewAuthActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.weltedex.Main2Activity;

import java.util.ArrayList;

public class SummaryFragment extends SherlockFragment{

	/**
	 * The host activity, cast in onAttach; if the activity does not implement the interface, the
	 * ClassCastException is only logged and this stays null.
	 */
	onSummaryEventListener someEventListener;
	
	/**
	 * radioButton1 to radioButton4 map to resolutionRadio0 to resolutionRadio3, which
	 * getCheckedResolutionId turns into the ids 0 to 3.
	 */
	private RadioButton radioButton1;
	private RadioButton radioButton2;
	private RadioButton radioButton3;
	private RadioButton radioButton4;

	private ArrayList<String> mEmails;

	/**
	 * Total video duration in the units of AmemApp.seconds, set by setTime and used by
	 * getVideoSize as the multiplier for its bitrate.
	 */
	private int fulltime=0;
	private EditText videoNameEditText;
	private CheckBox addToYouTubeCheckBox;
	private RadioGroup videoResolutionRadioGroup;
	private TextView youTubeChannelName;
	
	public static SummaryFragment newInstance(int index) {
		SummaryFragment f = new SummaryFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		// Arguments set with setArguments are kept by the framework when it recreates the
		// fragment, unlike constructor parameters.
		args.putInt("index", index);
		f.setArguments(args);

		return f;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
		Logger.i( "SummaryFragment onCreateView");
		View view = inflater.inflate(R.layout.summary_layout, container, false);
		// Needed for onOptionsItemSelected to receive the help menu item.
		setHasOptionsMenu(true);
		
		videoNameEditText = (EditText)view.findViewById(R.id.videoNameEditText); 
		addToYouTubeCheckBox = (CheckBox)view.findViewById(R.id.addToYouTubeCheckBox);
		videoResolutionRadioGroup = (RadioGroup)view.findViewById(R.id.videoResolutionRadioGroup);
		radioButton1 = (RadioButton)view.findViewById(R.id.resolutionRadio0);
		radioButton2 = (RadioButton)view.findViewById(R.id.resolutionRadio1);
		radioButton3 = (RadioButton)view.findViewById(R.id.resolutionRadio2);
		radioButton4 = (RadioButton)view.findViewById(R.id.resolutionRadio3);
		
		youTubeChannelName = (TextView)view.findViewById(R.id.youTubeChannelText); 
		// Starts empty; setAddToYouTube fills it in only when the checkbox ends up checked.
		youTubeChannelName.setText("");
		
		// setTime must run after the radio fields above are bound, because it calls
		// setVideoResolution, which uses them.
		setTime(view);
		setAddToYouTube(view);
		return view;
	}
	
	/**
	 * Removes the compound drawables from the 480p and HD buttons once their flags allow them.
	 * Nothing here adds the drawables back, and running it from onResume picks up flag changes
	 * made while the fragment was paused.
	 */
	private void tryHideLock(){				
		if(isAvalaible480()){
			radioButton3.setCompoundDrawables(null, null, null, null);
		}
		
		if(isAvalaible720()){
			radioButton4.setCompoundDrawables(null, null, null, null);
		}
		
	}
	
	
	/**
	 * HD needs either the subscription flag or the 720p flag.
	 */
	private boolean isAvalaible720(){
		
		return AmemApp.subscription || AmemApp.video720p;
	}
	
	private boolean isAvalaible480(){
		
		// The 720p flag also unlocks 480p, so the higher tier covers the lower one.
		return AmemApp.subscription || AmemApp.video480p || AmemApp.video720p;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		tryHideLock();
	}
	/**
	 * Turns the checked button into 0 to 3. No selection (-1) or an unknown id falls to default
	 * and yields 0, as does any exception, for example when the group is not yet bound.
	 */
	public int getCheckedResolutionId(){		
		try {
			int res = 0;
			int control_id = videoResolutionRadioGroup.getCheckedRadioButtonId();
			switch (control_id) {
				case R.id.resolutionRadio0:
					res =  0;
					break;
				case R.id.resolutionRadio1:
					res =  1;
					break;
				case R.id.resolutionRadio2:
					res =  2;
					break;
				case R.id.resolutionRadio3:
					res =  3;
					break;
				default:
					break;
			}
			return res;
		} catch (Exception e) {
			Logger.i(e);
			return 0;
		}
	}
	
	/**
	 * Preselects the button that matches AmemApp.videoResolution. A value outside 0 to 3 leaves
	 * the group as it is but still installs the listeners. Each branch sets the same labels on the
	 * first two buttons.
	 */
	private void setVideoResolution(View view){
		try {
			if(AmemApp.videoResolution == 0){
				videoResolutionRadioGroup.check(R.id.resolutionRadio0);
				radioButton2.setText(getString(R.string.s_l_7));
				radioButton1.setText(getString(R.string.s_l_6));
			} else if(AmemApp.videoResolution == 1 ){
				videoResolutionRadioGroup.check(R.id.resolutionRadio1);
				radioButton1.setText(getString(R.string.s_l_6));
				radioButton2.setText(getString(R.string.s_l_7));
			} else if(AmemApp.videoResolution == 2){
				videoResolutionRadioGroup.check(R.id.resolutionRadio2);	
				radioButton1.setText(getString(R.string.s_l_6));
				radioButton2.setText(getString(R.string.s_l_7));
			} else if(AmemApp.videoResolution == 3){
				videoResolutionRadioGroup.check(R.id.resolutionRadio3);			
				radioButton1.setText(getString(R.string.s_l_6));
				radioButton2.setText(getString(R.string.s_l_7));
			}
			
			// Each click sends an analytics event; the free resolutions also reset their labels.
			radioButton1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker.getTracker().sendEvent("summary_page", "select", "resolution_240p", null);
					radioButton1.setText(getString(R.string.s_l_6));
					radioButton2.setText(getString(R.string.s_l_7));
				}    	
			});
			
			radioButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker.getTracker().sendEvent("summary_page", "select", "resolution_360p", null);
					radioButton2.setText(getString(R.string.s_l_7));
					radioButton1.setText(getString(R.string.s_l_6));
				}    	
			});
			
			// The framework has already checked the tapped button by the time onClick runs. When
			// 480p is locked, the host is asked to sell it (false means not HD) and the selection
			// is moved back to resolutionRadio1, so the locked choice does not stay selected.
			radioButton3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					EasyTracker.getTracker().sendEvent("summary_page", "select", "resolution_480p", null);
					
					if(isAvalaible480()){
						
						videoResolutionRadioGroup.check(R.id.resolutionRadio2);
						EasyTracker.getTracker().sendEvent("summary_page", "selected", "resolution_480p", null);
					} else {
						someEventListener.buyHighResolution(false);
						videoResolutionRadioGroup.check(R.id.resolutionRadio1);
					}
				}    	
			});
			
			// HD falls back in tiers. If 480p is owned, the selection drops to resolutionRadio2,
			// otherwise to resolutionRadio1, and the host is asked to sell HD in both cases.
			radioButton4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					EasyTracker.getTracker().sendEvent("summary_page", "select", "resolution_HD", null);
					
					if(AmemApp.subscription || AmemApp.video720p){
						videoResolutionRadioGroup.check(R.id.resolutionRadio3);			
						EasyTracker.getTracker().sendEvent("summary_page", "selected", "resolution_HD", null);
					} else if (AmemApp.video480p) {
						someEventListener.buyHighResolution(true);
						videoResolutionRadioGroup.check(R.id.resolutionRadio2);	
					} else {
						someEventListener.buyHighResolution(true);
						videoResolutionRadioGroup.check(R.id.resolutionRadio1);	
					}
				}    	
			});
		} catch (Exception e) {
			Logger.i(e);
		}

    }
	
	
	/**
	 * Listener factories for a purchase dialog: "buy" forwards the HD flag to the host, while "no"
	 * and dismissal both reset to the lowest resolution.
	 */
	private DialogInterface.OnClickListener buyDialogHighResolution(final boolean v720p){
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				someEventListener.buyHighResolution(v720p);
			}
		};
	}
	
	private DialogInterface.OnClickListener noDialogHighResolution(){
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancelHighResolution();
			}
		};
	}
	
	private DialogInterface.OnCancelListener cancelDialogHighResolution(){
		return new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelHighResolution();
			}
		};
	}
	
	public void cancelHighResolution(){
		videoResolutionRadioGroup.check(R.id.resolutionRadio0);
    }
	
	/**
	 * Three cases set the initial checkbox state. The "axi" channel restores the stored
	 * addToYouTube flag. A token that is neither empty nor the literal "null", together with a
	 * non-empty refresh token, also restores it. Anything else starts unchecked. These setChecked
	 * calls run before the change listener below is installed, so they do not clear
	 * AmemApp.addToYouTube.
	 */
	public void setAddToYouTube(View view){
		Logger.i("setAddToYouTube");
		try {
			final ImageView youTubeImageView = (ImageView)view.findViewById(R.id.youTubeImageView);
			if(AmemApp.youTubeChannel.equals("axi")){
				addToYouTubeCheckBox.setChecked(AmemApp.addToYouTube);
				addToYouTubeCheckBox.setEnabled(true);
				if(addToYouTubeCheckBox.isChecked()){
					youTubeChannelName.setText(getString(R.string.channel_axi));
				}
			}else if(!AmemApp.youTubeToken.equals("") && !AmemApp.youTubeToken.equals("null")){
				if(!AmemApp.youTubeRefreshToken.equals("")){
					addToYouTubeCheckBox.setChecked(AmemApp.addToYouTube);
					addToYouTubeCheckBox.setEnabled(true);
					if(addToYouTubeCheckBox.isChecked()){
						youTubeChannelName.setText(getString(R.string.channel_user));
					}
				}else{
					addToYouTubeCheckBox.setChecked(false);
					addToYouTubeCheckBox.setEnabled(true);
					youTubeChannelName.setText(getString(R.string.space));
				}
			} else {
				addToYouTubeCheckBox.setChecked(false);
				addToYouTubeCheckBox.setEnabled(true);
				youTubeChannelName.setText(getString(R.string.space));
			}
			
			// Device music combined with the "axi" channel forces upload off and clears the stored
			// flag, whatever the cases above decided.
			if(AmemApp.musicFromDevice && AmemApp.youTubeChannel.equals("axi")){
				addToYouTubeCheckBox.setChecked(false);		
				youTubeChannelName.setText(R.string.space);
				AmemApp.addToYouTube = false;
			}
			
			if(addToYouTubeCheckBox.isChecked()){
				youTubeImageView.setImageResource(R.drawable.youtube_on);
			}else{
				youTubeImageView.setImageResource(R.drawable.youtube_off);
			}
			
			// Also fires on programmatic setChecked calls made elsewhere in this class. Any
			// uncheck clears the label and AmemApp.addToYouTube.
			addToYouTubeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						youTubeImageView.setImageResource(R.drawable.youtube_on);
					}else{
						youTubeImageView.setImageResource(R.drawable.youtube_off);
						youTubeChannelName.setText("");
						AmemApp.addToYouTube = false;
					}
				}    	
			});			
			
			// Fires only on user taps. Checking the box does not commit anything; it opens the
			// channel picker, whose outcome decides the final state.
			addToYouTubeCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(addToYouTubeCheckBox.isChecked()){
						EasyTracker.getTracker().sendEvent("summary_page", "change", "youtube", null);
						 getTokenGoogleAccount();
					} else {
						youTubeChannelName.setText("");
						AmemApp.addToYouTube = false;
					}
				}    	
			});
		} catch (Exception e) {
		}
	}
			
	/**
	 * Item 0 is channel_axi and item 1 is channel_user, matching the order of names. Item 0 clears
	 * both tokens through setTokenGoogleAccount, which also sets addToYouTube to true and saves.
	 * With device music that is undone at once and the explanation dialog is shown. Item 1
	 * unchecks first, and getYouTubeToken checks the box again only on success. Cancelling
	 * unchecks.
	 */
	private void getTokenGoogleAccount(){
		
		String names[] = {getString(R.string.channel_axi), getString(R.string.channel_user)};
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle(getString(R.string.select_youtube_chennel))
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							AmemApp.youTubeChannel = "axi";
							setTokenGoogleAccount("", "");
							EasyTracker.getTracker().sendEvent("summary_page", "change", "youtube", null);
							youTubeChannelName.setText(R.string.channel_axi);
							if(AmemApp.musicFromDevice){
								addToYouTubeCheckBox.setChecked(false);		
								youTubeChannelName.setText(R.string.space);
								AmemApp.addToYouTube = false;
								showYoutubeNoAudioCollection();
							}
						}else{
							addToYouTubeCheckBox.setChecked(false);		
							youTubeChannelName.setText(R.string.space);
							AmemApp.addToYouTube = false;
							getYouTubeToken();
						}
					}
			})		
			.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							addToYouTubeCheckBox.setChecked(false);		
							youTubeChannelName.setText(R.string.space);
							AmemApp.addToYouTube = false;
						}
					})
			.create()
			.show();
	}
	
	/**
	 * The positive button opens the AudioAxiManager picker. Its ok callback turns upload to the
	 * "axi" channel back on and tells the host through setMuzic. Its cancel reopens this same
	 * dialog. The negative button goes to the user's own channel instead.
	 */
	private void showYoutubeNoAudioCollection() {
		new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.publish_youtube_no_audio_collection_title))
			.setMessage(getString(R.string.publish_youtube_no_audio_collection))
			.setPositiveButton(getString(R.string.axi_online_collection), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AudioAxiManager audioAxiManager = new AudioAxiManager(getActivity());
            		audioAxiManager.setOnFinishListener(new AudioAxiManager.OnFinishListener() {
						@Override
						public void ok(String name) {
							AmemApp.addToYouTube = true;
							addToYouTubeCheckBox.setChecked(true);
							youTubeChannelName.setText(R.string.channel_axi);
							AmemApp.youTubeChannel = "axi";
							someEventListener.setMuzic();
						}
						
						@Override
						public void cancel() {
							showYoutubeNoAudioCollection();
						}
            		});
            		audioAxiManager.show();
				}  
			})
			.setNegativeButton(getString(R.string.your_youtube_channel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getYouTubeToken();
				}
			})
			.show();
	}
			
	/**
	 * Sends an analytics event based on the current channel, stores both tokens, sets addToYouTube
	 * to true and persists everything through Utils.saveSettings.
	 */
	private void setTokenGoogleAccount(String token, String refresh_token){
		if(AmemApp.youTubeChannel == "user"){
			EasyTracker.getTracker().sendEvent("summary_page", "selected", "youtube_user", null);
		} else {
			EasyTracker.getTracker().sendEvent("summary_page", "selected", "youtube_axi", null);
		}
		AmemApp.youTubeToken = token;
		AmemApp.youTubeRefreshToken = refresh_token;
		AmemApp.addToYouTube = true;
		Utils.saveSettings(getActivity());
	}
	
	/**
	 * Requires a logged-in user. With no stored token (empty or "null"), an OAuth authorization
	 * request for the YouTube scope is opened in WebViewAuthActivity. A stored token is reused
	 * directly and switches the channel to "user". When the user is not logged in, a dialog offers
	 * login through the host; the close button does nothing.
	 */
	private void getYouTubeToken(){
		if(AmemApp.userLogined){
			if(AmemApp.youTubeToken.equals("") || AmemApp.youTubeToken.equals("null")){
				Intent intent = new Intent(getActivity(), WebViewAuthActivity.class);
				intent.setData(Uri.parse("https://accounts.google.com/o/oauth2/auth?scope=https://www.googleapis.com/auth/youtube&redirect_uri=urn:ietf:wg:oauth:2.0:oob&response_type=code&client_id=YOUR_CLIENT_ID.apps.googleusercontent.com"));
				// Request code 100 must match the case in onActivityResult, which receives the
				// tokens.
				startActivityForResult(intent,100);
   		 	}else{
   		 		Logger.i("google token: set");
   		 		AmemApp.youTubeChannel = "user";
   		 		setTokenGoogleAccount(AmemApp.youTubeToken,AmemApp.youTubeRefreshToken);
   		 		addToYouTubeCheckBox.setChecked(true);		
				youTubeChannelName.setText(R.string.channel_user);
   		 	}
		}else{
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.info)
			.setMessage(getString(R.string.first_login))
			.setNegativeButton(R.string.login, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					someEventListener.login();
				}
			})
			.setPositiveButton(R.string.button_close, null);
			dialog.show();
		}
	}

	public void setMusic(View view){
	}

	
	
	
	/**
	 * Type 0 treats seconds as per-image time: 5 seconds × 12 images gives 60. Types 1 and 2 use
	 * seconds as the total. Any other type keeps the previous fulltime, which is 0 on a new
	 * instance.
	 */
	public void setTime(View view){
		if(AmemApp.timeType == 0){
			fulltime = AmemApp.seconds * AmemApp.imagesFiles.size();
		} else if(AmemApp.timeType == 1){
			fulltime =  AmemApp.seconds;
		} else if(AmemApp.timeType == 2){
			fulltime = AmemApp.seconds;
		}
		// The resolution setup is triggered from here rather than from onCreateView.
		setVideoResolution(view);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	// The help item opens help; other ids go to the superclass.
	    	case Main2Activity.MENU_HELP:
	    		showHelp();
	    		return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * The "show again" box starts unchecked each time. Its state is stored only when OK is
	 * pressed; dismissing the dialog keeps the old value. The catch covers getString throwing
	 * IllegalStateException when the fragment is not attached.
	 */
	public void showHelp(){
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	
			alert.setTitle(getString(R.string.ab_help));
	
			LayoutInflater inflater = getSherlockActivity().getLayoutInflater();
			View dialogLayout = inflater.inflate(R.layout.info_photo_layout, null);
	
			final CheckBox showAgainCheckBox = (CheckBox)dialogLayout.findViewById(R.id.InfoShowAgainCheckBox); 
			showAgainCheckBox.setChecked(false); 
	
			TextView text = (TextView)dialogLayout.findViewById(R.id.textInfo);
			text.setText(Html.fromHtml(getString(R.string.textSInfo)), TextView.BufferType.SPANNABLE);
	
			alert.setView(dialogLayout);
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AmemApp.summaryInfoShowAgain = showAgainCheckBox.isChecked();
				}
			});
			alert.show();
		} catch (IllegalStateException e) {
			
		}
	}
	
	// Estimates the video size from its duration and a per-resolution bitrate
	private String getVideoSize(int resolutionId){
		
		
		Logger.i("fulltime " + fulltime);
		
		String fullsize = "unknown";
		int bt;
		
		// Only ids 1 and 2 have rates, and every other id returns "unknown". The rate is higher
		// when musicFilePath is non-empty.
		switch (resolutionId) {				
			case 1:	
				if(AmemApp.musicFilePath.equals("")){
					bt = 200 * fulltime;	
				}else{
					bt = 350 * fulltime;	
				}				
				Logger.i("bt " + bt);
				
				// bt/8 is integer division before the float divide. With id 1, no music and
				// fulltime 60: bt is 12000, 12000/8 is 1500, and 1500/1024 is about 1.4648, giving
				// "1.46Mb". The format uses the default locale, so the decimal separator can be a
				// comma.
				float mb = bt/8/1024F;
				String mbs = String.format("%.2f", mb) + "Mb";						
				
				fullsize = mbs;
				break;	
			case 2:	
				if(AmemApp.musicFilePath.equals("")){
					bt = 480 * fulltime;	
				}else{
					bt = 600 * fulltime;	
				}				
				Logger.i("bt " + bt);
				
				mb = bt/8/1024F;
				mbs = String.format("%.2f", mb) + "Mb";						
				
				fullsize = mbs;
								
				break;
			default:
				fullsize = "unknown";
				break;
		};

		return fullsize;
	}
	
	/**
	 * The view argument is unused; this only reapplies tryHideLock.
	 */
	public void setResol(View view){
		tryHideLock();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			someEventListener = (onSummaryEventListener) activity;
		} catch (ClassCastException e) {
			Logger.i(e);
		}

	}
	
	/**
	 * The host must implement this. buyHighResolution gets true for HD and false for 480p. login
	 * is invoked from the not-logged-in dialog. setMuzic runs after a track is chosen from the
	 * audio picker.
	 */
	public interface onSummaryEventListener {
		public void buyHighResolution(boolean v720p);
		public void login();
		public void setMuzic();
	}
	
	public void setCheckboxs(){
		Logger.i( "setCheckboxs");
		try {
			// Once setAddToYouTube has installed its listener, this programmatic uncheck also
			// clears AmemApp.addToYouTube. Exceptions, such as views not yet bound, are logged.
			addToYouTubeCheckBox.setChecked(false);
			youTubeChannelName.setText("");
		} catch (Exception e) {
			Logger.i(e);
		}		
	}
	

	public void getSettings(View view){
		Logger.i( "getSettings!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		
		// The resolution is read from the group bound before the rebinding below, so it reflects
		// the view this fragment last bound.
		AmemApp.videoResolution = getCheckedResolutionId();
		
		try {
			// Rebinds every view field from the given view before copying the name and checkbox
			// state into AmemApp.
			videoNameEditText = (EditText)view.findViewById(R.id.videoNameEditText); 
			addToYouTubeCheckBox = (CheckBox)view.findViewById(R.id.addToYouTubeCheckBox);
			videoResolutionRadioGroup = (RadioGroup)view.findViewById(R.id.videoResolutionRadioGroup);
			radioButton1 = (RadioButton)view.findViewById(R.id.resolutionRadio0);
			radioButton2 = (RadioButton)view.findViewById(R.id.resolutionRadio1);
			radioButton3 = (RadioButton)view.findViewById(R.id.resolutionRadio2);
			radioButton4 = (RadioButton)view.findViewById(R.id.resolutionRadio3);
			
			youTubeChannelName = (TextView)view.findViewById(R.id.youTubeChannelText); 
			
			
			AmemApp.setVideoName = videoNameEditText.getText().toString();
			AmemApp.addToYouTube = addToYouTubeCheckBox.isChecked();
		} catch (Exception e) {
			Logger.i( e);
		}		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.i( "onActivityResult: Summary " + requestCode);
		switch (requestCode) {
			case 100:
				// Only a successful result with data stores the "token" and "refresh_token" extras
				// and switches to the user channel. Any other outcome leaves upload unchecked, and
				// other request codes go to the superclass.
				if(resultCode == Activity.RESULT_OK && data != null){
					Logger.i( "onActivityResult yes");
					AmemApp.youTubeChannel = "user";
					setTokenGoogleAccount(data.getStringExtra("token"),data.getStringExtra("refresh_token"));	
					addToYouTubeCheckBox.setChecked(true);		
					youTubeChannelName.setText(R.string.channel_user);
				}else{
					Logger.i( "onActivityResult no");
					addToYouTubeCheckBox.setChecked(false);
					youTubeChannelName.setText(R.string.space);
					
				}			
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}

	}
}
