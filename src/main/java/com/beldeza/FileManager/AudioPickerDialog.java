/*
 * Lets the user walk the external storage tree and pick an audio file for the slideshow.
 * showDirectory rebuilds two parallel lists, the File objects and their labels in the adapter, so
 * one list position indexes both. A tap on a folder or on ".." calls showDirectory again. A tap on
 * a file calls chooseFile, which finds the MusicFragment among the activity's fragments, hands it
 * the path and closes the dialog. Browsing starts at the storage root.
 */
package com.beldeza.FileManager;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.Utils;
import com.weltedex.activity.MusicFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Browses folders and audio files on external storage; ".." goes up. A chosen file goes to the
 * activity's MusicFragment (setMusicFile checks the size).
 */
public class AudioPickerDialog extends DialogFragment {

	/**
	 * Matched against the lower-cased extension, so "SONG.MP3" matches. Files with any other
	 * extension are hidden; folders are always listed.
	 */
	private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "wav", "ogg", "m4a", "aac", "flac");

	/**
	 * Parallel to the adapter: entry i is the file behind row i.
	 */
	private final ArrayList<File> files = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private TextView pathTextView;

	public static AudioPickerDialog newInstance() {
		return new AudioPickerDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.audio_picker_layout, container, false);
		getDialog().setTitle(R.string.audio_picker_title);
		pathTextView = (TextView) view.findViewById(R.id.audioPickerPath);
		ListView listView = (ListView) view.findViewById(R.id.audioPickerList);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				File file = files.get(position);
				if (file.isDirectory()) {
					showDirectory(file);
				} else {
					chooseFile(file);
				}
			}
		});
		showDirectory(Environment.getExternalStorageDirectory());
		return view;
	}

	private void showDirectory(File directory) {
		pathTextView.setText(directory.getPath());
		files.clear();
		adapter.clear();
		File parent = directory.getParentFile();
		// The root has no parent, so no ".." row appears there and row 0 is the first real entry.
		if (parent != null) {
			files.add(parent);
			adapter.add("..");
		}
		ArrayList<File> content = new ArrayList<File>();
		File[] list = directory.listFiles();
		// listFiles returns null for a folder it cannot read, which is then shown with only the
		// ".." row.
		if (list != null) {
			for (File f : list) {
				if (f.isDirectory() || AUDIO_EXTENSIONS.contains(Utils.getFileExt(f.getName()).toLowerCase(Locale.US)))
					content.add(f);
			}
		}
		// By name, then folders first (the second sort is stable).
		Collections.sort(content, Utils.fileNameComparator);
		Collections.sort(content, Utils.directoriesFirstComparator);
		for (File f : content) {
			files.add(f);
			adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		}
		adapter.notifyDataSetChanged();
	}

	private void chooseFile(File file) {
		Logger.i("AudioPickerDialog " + file.getPath());
		MusicFragment musicFragment = null;
		List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
		if (fragments != null) {
			// If several MusicFragment instances are present, the last one in the manager's list
			// receives the file.
			for (Fragment fragment : fragments) {
				if (fragment instanceof MusicFragment)
					musicFragment = (MusicFragment) fragment;
			}
		}
		// When no MusicFragment is found, the choice is dropped and the dialog still closes.
		if (musicFragment != null)
			musicFragment.setMusicFile(file.getPath());
		dismiss();
	}
}
