/*
 * Edits a MediaItem in a dialog, changing the bound item in place as the user toggles the
 * start-player checkbox, picks a file under /mnt, chooses a player and chooses a media key.
 * onActionBound builds everything once. It fills the player collections from the apps that receive
 * media-button broadcasts, then sets up two spinners whose selection listeners write back into the
 * item. The player spinner shows only labels, and playerPackages turns the chosen label back into
 * a package name, so playerName and packageName are set together. showFileName reads item.fileName
 * and runs again after every file choice.
 */
package pelmeto;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnevo.btbutfree.R;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.MediaItem;

import state.GlobalState;

import torvilin.Action;
import torvilin.ActionDialogFragment;

public final class MediaItemEditor extends ActionDialogFragment implements
		AdapterView.OnItemSelectedListener {
	MediaItem item;
	/**
	 * Maps each shown label to its package name. It is keyed by label, so it also serves as the
	 * duplicate check during the receiver scan.
	 */
	Map<String, String> playerPackages;
	/**
	 * Both lists are filled side by side by addPlayer: playerLabels receives package names and
	 * playerNames the display labels, and only playerNames is sorted and shown.
	 */
	List<String> playerLabels, playerNames;
	/**
	 * Maps a row of the action spinner (0 to 4) to its KeyEvent key code.
	 */
	Map<Integer, Integer> keycodesByPosition;
	GlobalState globalState;

	@Override
	public int getLayoutId() {
		return R.layout.dialog_edit_mediaitem;
	}

	@Override
	public void onActionBound(Action action, View view) {
		item = (MediaItem) action;
		globalState = (GlobalState) getActivity().getApplicationContext();

		CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbStartPlayerApp);
		checkBox.setChecked(item.startPlayerApp);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				item.startPlayerApp = isChecked;
			}
		});

		Button btOpenFile = (Button) view.findViewById(R.id.btOpenFile);
		btOpenFile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogProperties properties = new DialogProperties();

				// Allows one path, file or folder, with the picker starting at /mnt and falling
				// back to it; no extension list is set.
				properties.selection_mode = DialogConfigs.SINGLE_MODE;
				properties.selection_type = DialogConfigs.FILE_AND_DIR_SELECT;
				properties.root = new File("/mnt");
				properties.error_dir = new File("/mnt");
				properties.offset = new File("/mnt");
				properties.extensions = null;

				FilePickerDialog dialog = new FilePickerDialog(getActivity(),
						properties);
				dialog.setTitle("Select a File");
				dialog.setDialogSelectionListener(new DialogSelectionListener() {

					@Override
					public void onSelectedFilePaths(String[] files) {
						// A null array clears the stored file. Otherwise only the first path is
						// kept and its last segment becomes the display name, e.g.
						// /mnt/sdcard/song.mp3 gives fileName song.mp3 and filePath the full
						// string.
						if (files != null) {
							String selectedFileString = files[0];
							File selectedFile = new File(selectedFileString);
							item.fileName = selectedFile.getName();
							item.filePath = selectedFileString;
						} else {
							item.fileName = null;
							item.filePath = null;
						}
						showFileName();
					}
				});
				dialog.show();
			}
		});

		// Every installed receiver of ACTION_MEDIA_BUTTON is a candidate player;
		// queryBroadcastReceivers lists them without sending anything.
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		PackageManager pm = getActivity().getPackageManager();
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
		playerLabels = new ArrayList<String>();
		playerNames = new ArrayList<String>();
		playerPackages = new HashMap<String, String>();
		for (int i = 0; i < receivers.size(); ++i) {
			String pkgName = receivers.get(i).activityInfo.packageName;
			// Receivers inside this app are skipped, so the editor never offers its own package.
			if (pkgName != null && !pkgName.equals(getActivity().getPackageName())) {
				String appName;
				try {
					appName = pm.getApplicationLabel(pm.getApplicationInfo(pkgName,
							PackageManager.GET_META_DATA)).toString();
				} catch (final PackageManager.NameNotFoundException e) {
					// An app whose info cannot be found is listed under its package name instead.
					appName = pkgName;
				}
				// The check is on the display label, so an app with several media-button
				// receivers, or two apps with the same label, appears once, and the first package
				// seen keeps the label.
				if (playerPackages.get(appName) == null) // no duplicates
					addPlayer(pkgName, appName);
			}
		}
		// A fixed entry with package name "system" is added after the scan, with no duplicate
		// check.
		addPlayer("system", getString(R.string.sim_headset_click));
		// One more package, when installed, is added under a fixed label unless that label is
		// already listed.
		if (isPackageInstalled("com.hyperionics.avar", pm)) {
			if (playerPackages.get("@Voice Aloud Reader") == null) // no duplicates
				addPlayer("com.hyperionics.avar", "@Voice Aloud Reader");
		}

		// Only the visible names are sorted while playerLabels keeps scan order, which is why a
		// selection is resolved through playerPackages by label rather than by index.
		Collections.sort(playerNames);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(globalState,
				R.layout.spinner_item, R.id.spinner_text, playerNames);
		Spinner spPlayer = (Spinner) dialogView.findViewById(R.id.spPlayer);
		spPlayer.setAdapter(adapter);
		spPlayer.setSelected(false);
		// With no stored player the first name in sorted order is selected; otherwise getPosition
		// finds the stored label in the sorted list.
		if (item.playerName == null) {
			spPlayer.setOnItemSelectedListener(this);
			spPlayer.setSelection(0, true);
		} else {
			spPlayer.setSelection(adapter.getPosition(item.playerName), true);
			spPlayer.setOnItemSelectedListener(this);
		}
		// The action spinner relies on three structures kept in step by index: the label list,
		// keysPositions from key code to row, and keycodesByPosition back again. A new action
		// needs an entry in all three at the same row, e.g. row 2 is play/pause both ways.
		List<String> keycodes = new ArrayList<String>();
		Map<Integer, Integer> keysPositions = new HashMap<Integer, Integer>();
		keycodesByPosition = new HashMap<Integer, Integer>();
		keycodes.add(getString(R.string.mi_play));
		keysPositions.put(KeyEvent.KEYCODE_MEDIA_PLAY, 0);
		keycodesByPosition.put(0, KeyEvent.KEYCODE_MEDIA_PLAY);
		keycodes.add(getString(R.string.mi_pause));
		keysPositions.put(KeyEvent.KEYCODE_MEDIA_PAUSE, 1);
		keycodesByPosition.put(1, KeyEvent.KEYCODE_MEDIA_PAUSE);
		keycodes.add(getString(R.string.mi_playpause));
		keysPositions.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2);
		keycodesByPosition.put(2, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		keycodes.add(getString(R.string.mi_forward));
		keysPositions.put(KeyEvent.KEYCODE_MEDIA_NEXT, 3);
		keycodesByPosition.put(3, KeyEvent.KEYCODE_MEDIA_NEXT);
		keycodes.add(getString(R.string.mi_rewind));
		keysPositions.put(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 4);
		keycodesByPosition.put(4, KeyEvent.KEYCODE_MEDIA_PREVIOUS);

		Spinner spAction = (Spinner) dialogView.findViewById(R.id.spAction);
		spAction.setAdapter(new ArrayAdapter<String>(globalState,
				R.layout.spinner_item, R.id.spinner_text, keycodes));
		// The initial row comes from the stored key code, e.g. KEYCODE_MEDIA_NEXT maps to row 3,
		// the forward label; the other branch picks play/pause at row 2.
		if (item == null) {
			spAction.setSelection(keysPositions.get(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), true);
		} else {
			spAction.setSelection(keysPositions.get(item.keycode), true);
		}
		spAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
			                           int position, long id) {
				// Translates the row back into a key code, so item.keycode holds a KeyEvent
				// constant, not a position.
				item.keycode = keycodesByPosition.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				;
			}
		});
		showFileName();
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which
	 * becomes false here.
	 */
	private static boolean isPackageInstalled(String packagename,
	                                          PackageManager packageManager) {
		try {
			packageManager.getPackageInfo(packagename, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Appends to both lists and the map in one step so the lists stay the same length; a null
	 * package or label adds nothing.
	 */
	private void addPlayer(String packageName, String label) {
		if (packageName == null || label == null)
			return;
		playerLabels.add(packageName);
		playerNames.add(label);
		playerPackages.put(label, packageName);
	}

	/**
	 * Hides the label with INVISIBLE when no file is set, which keeps its space in the layout. It
	 * reads dialogView, so it needs the dialog view to exist.
	 */
	public void showFileName() {
		TextView txtFilename = (TextView) dialogView.findViewById(R.id.txtFilename);
		if (item.fileName != null) {
			txtFilename.setText(getString(R.string.selected_file) + " "
					+ item.fileName);
			txtFilename.setVisibility(View.VISIBLE);
		} else {
			txtFilename.setText("");
			txtFilename.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Copies the chosen label into the name field when the layout has one, then sets playerName
	 * and takes packageName from playerPackages for that label.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
	                           long id) {
		EditText txtName = (EditText) dialogView.findViewById(R.id.name_edit_text);
		if (txtName != null) {
			String val = parent.getItemAtPosition(position).toString();
			txtName.setText(val);
		}
		item.playerName = parent.getItemAtPosition(position).toString();
		item.packageName = playerPackages.get(item.playerName);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
