/*
 * Routes each import choice to its handler and reports back with RESULT_OK so the caller reloads.
 * Image and video picks return a "paths" list, which onActivityResult moves one by one into
 * AppConfig.currentPath through moveIntoVault, counting successes for the toast. A note is created
 * empty and then edited in ViewNoteActivity, and a folder comes from a name dialog. Audio, files
 * and contacts are started without a result and leave this screen open.
 */
package evsatec.gallery.vault;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import evsatec.common.config.AppConfig;
import evsatec.multiImage.NewImageAlbumActivity;
import evsatec.multiVideo.NewVideoAlbumActivity;

/**
 * The vault's "add" screen, started by MainActivity for result: images and videos picked from the
 * device's albums are moved into AppConfig.currentPath, a note or a folder is made there, audio,
 * files and contacts open their own vault screens. RESULT_OK tells MainActivity to reload.
 */
public class ImportActivity extends Activity implements View.OnClickListener {

	/**
	 * Set to the latest instance on each onCreate and never cleared here.
	 */
	public static ImportActivity instance;
	/**
	 * Shared by the image and video pickers, since both return the same "paths" list.
	 */
	static final int REQUEST_MEDIA = 77;
	static final int REQUEST_NOTE = 78;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_import);
		for (int id : new int[] { R.id.btnImages, R.id.btnVideos, R.id.btnNote, R.id.btnFolder,
				R.id.btnAudio, R.id.btnFiles, R.id.btnContacts })
			findViewById(id).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnImages:
			startActivityForResult(new Intent(this, NewImageAlbumActivity.class), REQUEST_MEDIA);
			break;
		case R.id.btnVideos:
			startActivityForResult(new Intent(this, NewVideoAlbumActivity.class), REQUEST_MEDIA);
			break;
		case R.id.btnNote:
			// The millisecond timestamp gives each note its own name, for example
			// Note_123456789.txt.
			File note = new File(AppConfig.currentPath, "Note_" + System.currentTimeMillis() + ".txt");
			try {
				// The empty file is made before the editor opens, so ViewNoteActivity receives the
				// path of an existing file.
				note.createNewFile();
			} catch (Exception e) {
				Toast.makeText(this, "Note could not be created", Toast.LENGTH_SHORT).show();
				return;
			}
			startActivityForResult(new Intent(this, ViewNoteActivity.class).putExtra("filePath", note.getAbsolutePath())
					.putExtra("isnew", true), REQUEST_NOTE);
			break;
		case R.id.btnFolder:
			showFolderDialog();
			break;
		case R.id.btnAudio:
			startActivity(new Intent(this, CalcVaultActivity.class).putExtra("Type", "Audio"));
			break;
		case R.id.btnFiles:
			startActivity(new Intent(this, CalcVaultActivity.class).putExtra("Type", "Files"));
			break;
		case R.id.btnContacts:
			startActivity(new Intent(this, ContactsActivity.class));
			break;
		}
	}

	private void showFolderDialog() {
		final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.custom_dialog);
		final EditText name = (EditText) dialog.findViewById(R.id.editText1);
		dialog.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.rlCreate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed, so a name of only spaces counts as empty.
				String folderName = name.getText().toString().trim();
				File folder = new File(AppConfig.currentPath, folderName);
				if (folderName.length() == 0) {
					Toast.makeText(ImportActivity.this, "Enter Some name first.", Toast.LENGTH_SHORT).show();
				} else if (folder.exists()) {
					Toast.makeText(ImportActivity.this, "Name already exists", Toast.LENGTH_SHORT).show();
				} else if (folder.mkdirs()) {
					dialog.dismiss();
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// a saved note returns to the vault; a cancelled one leaves this screen as it was
		if (requestCode == REQUEST_NOTE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
		// A REQUEST_NOTE result always stops here. Only a completed media pick that carries data
		// goes on to the move.
		if (requestCode != REQUEST_MEDIA || resultCode != RESULT_OK || data == null)
			return;
		ArrayList<String> paths = data.getStringArrayListExtra("paths");
		int moved = 0;
		// Each path is moved on its own, and a failure only lowers the count. Example: three picks
		// with one failure show "2 file(s) hidden".
		for (String path : paths) {
			if (moveIntoVault(new File(path))) moved++;
		}
		Toast.makeText(this, moved + " file(s) hidden", Toast.LENGTH_SHORT).show();
		// Set even when nothing moved, so the caller reloads anyway.
		setResult(RESULT_OK);
		finish();
	}

	/** Moves the file into the open vault folder and drops it from the device's gallery. */
	private boolean moveIntoVault(File source) {
		File target = new File(AppConfig.currentPath, source.getName());
		// renameTo works only within one file system. Otherwise the bytes are copied and the
		// source deleted, and moved then reflects that delete.
		boolean moved = source.renameTo(target);
		if (!moved) {
			try {
				InputStream in = new FileInputStream(source);
				OutputStream out = new FileOutputStream(target);
				byte[] buffer = new byte[8192];
				int read;
				// Copies up to 8192 bytes per pass until read returns -1.
				while ((read = in.read(buffer)) > 0)
					out.write(buffer, 0, read);
				in.close();
				out.close();
				moved = source.delete();
			} catch (Exception e) {
				// A copy that throws reports failure and skips the media-store update.
				return false;
			}
		}
		// Runs whether or not the source was deleted. It removes the media-store row for the old
		// path so the device gallery stops listing it.
		getContentResolver().delete(MediaStore.Files.getContentUri("external"),
				MediaStore.MediaColumns.DATA + "=?", new String[] { source.getAbsolutePath() });
		return moved;
	}
}
