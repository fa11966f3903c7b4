/*
 * Binds a list of FileItem entries to list or grid cells, draws thumbnails with Glide, tracks
 * which items are selected, and gives each item a popup menu for share, rename, move, delete and
 * restore. The static layoutRes decides the cell layout, and through it grid mode and the title
 * length limit. The constructor derives icon sizes from the screen size and stores them in
 * AppConfig. Selection lives in each FileItem's selected flag, which the checkbox and touch
 * listeners write through the position tag that getView sets. Delete and restore call back into
 * the hosting MainActivity, move starts MoveFileActivity, and share copies the file on a
 * background task before it opens the system chooser.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import adapters.DirectoryListAdapter;
import evsatec.common.config.AppConfig;
import evsatec.gallery.vault.ClearCacheService;
import evsatec.gallery.vault.FileItem;
import evsatec.gallery.vault.MainActivity;
import evsatec.gallery.vault.MoveFileActivity;
import evsatec.gallery.vault.R;
import solneto.applock.AppDialogs;
import solneto.applock.AppLockUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * NewApi lint is suppressed for the whole class, so API-level guards such as the Material dialog
 * theme check are written by hand with Build.VERSION.
 */
@SuppressLint("NewApi")
public class GalleryAdapter extends BaseAdapter {

	/**
	 * The caller's list is stored as given, not copied, so changes the caller makes to it appear
	 * once notifyDataSetChanged runs.
	 */
	ArrayList<FileItem> items;

	/**
	 * layoutRes must already hold the wanted layout, because gridMode is fixed here from it and
	 * this instance never sees later changes. Sizes scale from a 720-pixel base. In portrait with
	 * a width of 1080, iconSize is 1080*100/720 = 150 and thumbSize is 1080*134/720 = 201. In
	 * landscape the height is used, so a height of 1080 gives 150 and 171.
	 */
	public GalleryAdapter(Activity activity, ArrayList<FileItem> list, boolean hidePopup) {
		this.hidePopup = hidePopup;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
		items = list;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		gridMode = layoutRes == R.layout.raw_item_grid;
		// AppConfig.iconSize and thumbSize are static, so each new adapter overwrites the sizes
		// that every other reader sees.
		if (isLandscape(activity.getResources().getConfiguration().orientation)) {
			AppConfig.iconSize = (heightBase * 100) / 720;
			AppConfig.thumbSize = (heightBase * 114) / 720;
		} else {
			AppConfig.iconSize = (widthBase * 100) / 720;
			AppConfig.thumbSize = (widthBase * 134) / 720;
		}
		// largeParams uses the smaller iconSize and goes to list cells; smallParams uses thumbSize
		// and goes to grid cells, as getView chooses by gridMode.
		largeParams = new RelativeLayout.LayoutParams(AppConfig.iconSize, AppConfig.iconSize);
		smallParams = new RelativeLayout.LayoutParams(AppConfig.thumbSize, AppConfig.thumbSize);
		wrapParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Centering is added only in portrait; in landscape the thumbnails keep RelativeLayout's
		// default top-left placement.
		if (!isLandscape(activity.getResources().getConfiguration().orientation)) {
			largeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			smallParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			largeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
	}

	private boolean isLandscape(int orientation) {
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * This flag is static and shared by every adapter. It starts false, the first inflation sets
	 * it, and nothing here resets it. Until it is set, getView ignores convertView and inflates a
	 * new row.
	 */
	public static boolean inflating = false;
	boolean hidePopup;

	/**
	 * Only the flags change; checkboxes show the change when the list rebinds, so callers need
	 * notifyDataSetChanged afterwards.
	 */
	public void clearSelection() {
		for (FileItem item : items) {
			item.selected = false;
		}
	}

	/**
	 * On Lollipop and later the dialog gets the Material light alert theme. SHARE runs the size
	 * check before any copy, and CANCEL only dismisses. The label reads Video, Picture, or Text
	 * File for any other type.
	 */
	private void showShareDialog(final FileItem item) {
		AlertDialog.Builder ab=null;
		if (Build.VERSION.SDK_INT >=
		        Build.VERSION_CODES.LOLLIPOP) {
		   ab = new AlertDialog.Builder(activity,android.R.style.Theme_Material_Light_Dialog_Alert);
		}
		else ab=new AlertDialog.Builder(activity);
		
		ab.setTitle("Confirm");
		ab.setMessage("Share "+(item.type == AppConfig.TYPE_VIDEO? "Video" : (item.type==AppConfig.TYPE_IMAGE? "Picture" : "Text File"))+" outside locker? Locker will close during share.");
		ab.setPositiveButton("SHARE", new ShareSizeCheckListener(item));
		ab.setNegativeButton("CANCEL", new CancelClickListener());
		AlertDialog dlg = ab.create();
		dlg.show();

	}

	/**
	 * Static, so changing it affects every adapter built afterwards; only raw_item_grid means grid
	 * mode, and any other layout means list mode.
	 */
	public static int layoutRes = R.layout.raw_item_list;

	/**
	 * Sets the visibility of the selection overlay and the checkbox; the popup button takes the
	 * opposite state. It takes effect on the next getView, so callers need notifyDataSetChanged.
	 */
	public void setOverlayVisibility(int visibility) {
		overlayVisibility = visibility;
	}

	/**
	 * The chooser gets a copy, not the original path: /x/beach.jpg is copied to <external
	 * storage>/Android/data/<package>/.noMedia/beach.jpg. A later share of a file with the same
	 * name overwrites that copy. The copy and the chooser both run in CopyShareTask.
	 */
	public void shareFile(String path) {
		// the file is copied into the app's own folder before it is shared
		File tempShareFolder = new File(Environment.getExternalStorageDirectory()+"/Android/data/"+activity.getPackageName()+"/.noMedia");
		if (!tempShareFolder.exists()) {
			tempShareFolder.mkdirs();
		}
		String noMediaPath = tempShareFolder.getAbsolutePath() + "/"+new File(path).getName();
		new CopyShareTask(path, noMediaPath).execute();

	}

	/**
	 * Returns a new list in item order; the FileItem objects are the adapter's own, so editing
	 * them changes the cells.
	 */
	public ArrayList<FileItem> getSelectedItems() {
		ArrayList<FileItem> list = new ArrayList<FileItem>();
		for (FileItem item : items) {
			if (item.isSelected())
				list.add(item);
		}
		return list;
	}

	/**
	 * Only the flag is set, with no rebind; a position outside items throws
	 * IndexOutOfBoundsException from ArrayList.get.
	 */
	public void selectItem(int position) {
		items.get(position).setSelected(true);
	}

	/**
	 * Same walk as getSelectedItems but collects paths; the result is empty when nothing is
	 * selected.
	 */
	public ArrayList<String> getSelectedPaths() {
		ArrayList<String> list = new ArrayList<String>();
		for (FileItem item : items) {
			if (item.isSelected())
				list.add(item.path);
		}
		return list;
	}

	/**
	 * Static: each constructor replaces it with the inflater of the newest activity, and getView
	 * in every adapter uses that one.
	 */
	private static LayoutInflater inflater;

	/**
	 * Stored as the row's tag at inflation. Only title, container and checkBox are wired once;
	 * thumb, mask and popupButton are looked up again on every bind.
	 */
	private class ViewHolder {
		TextView title;
		ImageView thumb;
		ImageView popupButton;
		LinearLayout container;
		ImageView mask;
		ToggleButton checkBox;

	}

	/**
	 * Field initializers run before the constructor body, so these read AppConfig's screen size at
	 * construction time; a size set later is not picked up.
	 */
	int widthBase = AppConfig.screenWidth;
	int heightBase = AppConfig.screenHeight;
	/**
	 * GONE by default, so a new adapter starts outside selection mode with the popup button shown.
	 */
	int overlayVisibility = View.GONE;

	/**
	 * A row is reused only when convertView exists and the static inflating flag is set; otherwise
	 * a new row is inflated and its listeners are attached once. Every bind then sets overlay
	 * visibility, a shortened title, popup state, border, a thumbnail for the item's type, and the
	 * position tags.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView != null && inflating) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(layoutRes, null);
			holder = new ViewHolder();
			inflating = true;
			holder.container = (LinearLayout) convertView.findViewById(R.id.ll_main);
			holder.container.setOnTouchListener(new TouchSelectListener());
			holder.title = (TextView) convertView.findViewById(R.id.textView1);
			holder.title.setTypeface(AppLockUtils.typeface);
			holder.checkBox = (ToggleButton) convertView
					.findViewById(R.id.toggleButton1);
			holder.checkBox.setOnCheckedChangeListener(new CheckedChangeListener());
			convertView.setTag(holder);
		}
		holder.checkBox.setVisibility(overlayVisibility);
		holder.container.setVisibility(overlayVisibility);
		// In grid mode, holiday_photo_01.jpg (20 characters) becomes holiday_phot.. (12 characters
		// plus two dots). In list mode the same name is kept whole, because only names longer than
		// 20 are cut.
		String title = items.get(position).name;
		if (gridMode) {
			if (title.length() > 12)
				title = title.substring(0, 12) + "..";
		} else {
			if (title.length() > 20)
				title = title.substring(0, 20) + "..";
		}
		holder.title.setText(title);
		holder.thumb = (ImageView) convertView.findViewById(R.id.imageButton1);
		holder.mask = (ImageView) convertView.findViewById(R.id.ivMask);
		holder.popupButton = (ImageView) convertView.findViewById(R.id.iv_popup);
		// The menu button shows only outside selection mode. hidePopup hides it in every mode and
		// attaches no listener.
		holder.popupButton.setVisibility(overlayVisibility==View.GONE?View.VISIBLE:View.GONE);
		if (hidePopup) {
			holder.popupButton.setVisibility(View.GONE);
		} else
			holder.popupButton.setOnClickListener(new ItemMenuListener(position));
		// The media border is set first; a video then overwrites it with the green border below.
		if (items.get(position).isMedia)
			((RelativeLayout) holder.thumb.getParent())
					.setBackgroundResource(R.drawable.borderxml);
		else
			((RelativeLayout) holder.thumb.getParent())
					.setBackgroundResource(0);

		// Each type branch sets mask visibility itself because rows are recycled; a type outside
		// these four leaves thumb and mask as the recycled row had them.
		final String path = items.get(position).path;
		int type = items.get(position).type;
		// A video cell is sized like an image, gets the video_thumb mask over it, and swaps the
		// media border for the green one. error_video shows while loading and if loading fails.
		if (type == AppConfig.TYPE_VIDEO) {
			if (gridMode) {
				holder.thumb.setLayoutParams(smallParams);
			} else
				holder.thumb.setLayoutParams(largeParams);
			holder.mask.setVisibility(View.VISIBLE);
			((RelativeLayout) holder.thumb.getParent())
					.setBackgroundResource(R.drawable.green_borderxml);
			holder.mask.setImageResource(R.drawable.video_thumb);
			Glide.with(activity).load(path).centerCrop().crossFade()
			.placeholder(R.drawable.error_video).error(R.drawable.error_video)
					.into(holder.thumb);
		} else if (type == AppConfig.TYPE_FOLDER) {
			// Folders show a fixed icon at its own size through wrapParams, in a grid or list
			// variant, with no mask.
			holder.mask.setVisibility(View.GONE);
			holder.thumb.setLayoutParams(wrapParams);
			if (gridMode)
				Glide.with(activity).load("").dontAnimate()
						.placeholder(R.drawable.folder_icon_grid)
							.into(holder.thumb);
			else
				Glide.with(activity).load("").dontAnimate()
						.placeholder(R.drawable.folder_icon)
						.into(holder.thumb);
		} else if (type == AppConfig.TYPE_IMAGE) {
			holder.mask.setVisibility(View.GONE);
			if (gridMode) {
				holder.thumb.setLayoutParams(smallParams);
			} else
				holder.thumb.setLayoutParams(largeParams);
			// Image thumbnails are not written to Glide's disk cache; error_image covers both
			// loading and failure.
			Glide.with(activity).load(path)
			.placeholder(R.drawable.error_image).centerCrop().error(R.drawable.error_image).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.thumb);
		} else if (type == AppConfig.TYPE_TEXT) {
			// Text files get fixed icons the same way folders do.
			holder.mask.setVisibility(View.GONE);
			holder.thumb.setLayoutParams(wrapParams);
			if (gridMode) {
				Glide.with(activity).load("").dontAnimate().placeholder(R.drawable.text_icon_grid).into(holder.thumb);
			}else {
				Glide.with(activity).load("").dontAnimate().placeholder(R.drawable.text_icon).into(holder.thumb);
			}
		}
		// The tags are set before setChecked because setChecked fires CheckedChangeListener, which
		// reads the tag to find its item. With the old tag, a recycled box would write this item's
		// state onto the earlier position.
		holder.checkBox.setTag(position);
		holder.container.setTag(position);
		holder.checkBox.setChecked(items.get(position).selected);

		return convertView;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int location) {
		return items.get(location);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when items before it are added or removed.
		return position;
	}

	class CancelClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	class ShareSizeCheckListener implements DialogInterface.OnClickListener {
		private final FileItem item;

		ShareSizeCheckListener(FileItem item) {
			this.item = item;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// File.length gives 0 for a missing file, so that case passes the check and goes on to
			// copying.
			long size = new File(item.path).length();

			// The division truncates. 210,000,000 bytes / 1,048,576 = 200.27, which becomes 200
			// and is still allowed; the limit trips only from 201 whole megabytes up.
			long megaValue = (size/(1024*1024));

			if (megaValue > 200) {

				// The delete dialog layout is reused as a notice: the cancel row is hidden, and
				// the confirm row, relabelled OK, only closes it.
				final Dialog constraintDialog = new Dialog(activity, R.style.CustomDialogTheme);
				View view = activity.getLayoutInflater().inflate(R.layout.delete_dialog, null);
				constraintDialog.setContentView(view);
				((TextView) view.findViewById(R.id.textView1)).setText("Size Limit!!!!");
				((TextView) view.findViewById(R.id.tv_dialogText)).setText("sorry, you can not share more than 200 MB of file from locker at a time. \n" +
						"you tried to share "+megaValue+" MB file");
				((TextView) view.findViewById(R.id.tvDelete)).setText("OK");
				view.findViewById(R.id.rlCancel).setVisibility(View.GONE);
				view.findViewById(R.id.rlConfirm).setOnClickListener(new DismissClickListener(constraintDialog));
				constraintDialog.show();
			} else {
				shareFile(item.path);
			}
		}

		class DismissClickListener implements View.OnClickListener {
			private final Dialog constraintDialog;

			DismissClickListener(Dialog constraintDialog) {
				this.constraintDialog = constraintDialog;
			}

			@Override
			public void onClick(View v) {
				constraintDialog.dismiss();
			}
		}
	}

	/**
	 * Created on each bind with that row's position. showMenu looks the item up again at tap time,
	 * so the menu acts on whatever item holds that position then.
	 */
	class ItemMenuListener implements View.OnClickListener {
		private final int position;

		ItemMenuListener(int position) {
			this.position = position;
		}

		/**
		 * Builds a fresh popup for each tap, each entry with its own listener. Share, rename and
		 * move hold the FileItem; delete and restore hold the position for MainActivity.
		 */
		private void showMenu(View anchorView, int position) {
			final PopupWindow popup = new PopupWindow(activity);
			final FileItem item = ((FileItem) getItem(position));
			View menuLayout = activity.getLayoutInflater().inflate(
					R.layout.pop_menu_item, null);
			// Share is offered only for files; otherwise the menu entry is removed.
			if (item.isFile) {
				menuLayout.findViewById(R.id.item_share).setOnClickListener(
						new ShareClickListener(popup, item));
			} else
				menuLayout.findViewById(R.id.item_share).setVisibility(View.GONE);

			menuLayout.findViewById(R.id.item_rename).setOnClickListener(
					new RenameClickListener(popup, item));
			menuLayout.findViewById(R.id.item_move).setOnClickListener(
					new MoveClickListener(popup, item));
			menuLayout.findViewById(R.id.item_delete).setOnClickListener(
					new DeleteClickListener(popup, position));
			menuLayout.findViewById(R.id.item_restore).setOnClickListener(
					new RestoreClickListener(popup, position));

			popup.setContentView(menuLayout);
			popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// A background is set so that, with outside touch enabled, a tap outside the popup
			// closes it.
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.setOutsideTouchable(true);
			popup.setFocusable(true);
			// The width is fixed at 150 dp. The offsets below are raw pixels: 10 right and 100 up
			// from the anchor's bottom-left corner.
			popup.setWidth((int) (AppLockUtils.dpToPx(150, activity)));
			popup.showAsDropDown(anchorView, 10, -100);
		}

		/**
		 * Offers a list of target folders. Picking one stores it in AppConfig.restorePath and asks
		 * MainActivity to restore the item at the captured position.
		 */
		class RestoreClickListener implements View.OnClickListener {
			private final PopupWindow popup;
			private final int position;

			RestoreClickListener(PopupWindow popup, int position) {
				this.popup = popup;
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				popup.dismiss();
				// Until a folder has been picked, the default is a folder named after the app at
				// the root of external storage.
				if(AppConfig.restorePath == null){
					AppConfig.restorePath = Environment.getExternalStorageDirectory()+"/"+activity.getResources().getString(R.string.app_name);
				}
				final ArrayList<String> dirNames = new ArrayList<String>();
				final ArrayList<String> dirPaths = new ArrayList<String>();
				dirNames.add("Timer folder (internal memory)");
				// The first entry takes whatever AppConfig.restorePath holds, which after any
				// earlier pick is that folder.
				dirPaths.add(AppConfig.restorePath);
				// getExternalFilesDirs returns one directory per storage volume. For a card,
				// /storage/ABCD/Android/data/<package>/files/Timer loses the middle part and
				// becomes /storage/ABCD/Timer.
				File[] list = ContextCompat.getExternalFilesDirs(activity,"Timer");
				if (list!=null&&list.length>1) {
					// the second entry belongs to the removable sdcard
					String sdCardPath = new File(list[1], "")
							.getAbsolutePath().replace("/Android/data/"+activity.getPackageName()+"/files", "");
					// If the package name survives the replace, the path did not have the expected
					// layout, and the sdcard entry is left out.
					if (!sdCardPath.contains(activity.getPackageName())) {
						dirNames.add("Timer folder (external sdcard)");
						dirPaths.add(sdCardPath);
					}

				} 

				final Dialog chooseDialog = new Dialog(activity, R.style.CustomDialogTheme);
				View view = activity.getLayoutInflater().inflate(R.layout.dialog_restore_chooser, null);
				((TextView)view.findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
				ListView listView = (ListView) view.findViewById(R.id.lvDirs);
				// dirNames and dirPaths are parallel lists, so the tapped index picks the matching
				// path.
				DirectoryListAdapter dirAdapter = new DirectoryListAdapter(dirNames, dirPaths, activity);
				listView.setAdapter(dirAdapter);
				listView.setOnItemClickListener(new FolderPickListener(chooseDialog, dirPaths, position));
				chooseDialog.setContentView(view);
				chooseDialog.show();
			}

			class FolderPickListener implements AdapterView.OnItemClickListener {
				private final Dialog chooseDialog;
				private final ArrayList<String> dirPaths;
				private final int position;

				FolderPickListener(Dialog chooseDialog, ArrayList<String> dirPaths, int position) {
					this.chooseDialog = chooseDialog;
					this.dirPaths = dirPaths;
					this.position = position;
				}

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
					chooseDialog.dismiss();
					// The pick is stored in shared static state and becomes the first entry the
					// next restore offers.
					AppConfig.restorePath = dirPaths.get(which);
					if(AppConfig.restorePath == null){
						AppConfig.restorePath = Environment.getExternalStorageDirectory()+"/"+activity.getResources().getString(R.string.app_name);
					}
					// The folder is created if it is missing before the restore call. The host
					// activity must be a MainActivity, or the cast throws.
					File file = new File(AppConfig.restorePath);
					if (!file.exists()) {
						file.mkdirs();
					}
					((MainActivity) activity).restoreItem(position);
				}
			}
		}

		/**
		 * Only the confirm row deletes, by calling MainActivity.deleteItem with the position
		 * captured at bind time and then closing the dialog; cancel only closes it.
		 */
		class DeleteClickListener implements View.OnClickListener {
			private final PopupWindow popup;
			private final int position;

			DeleteClickListener(PopupWindow popup, int position) {
				this.popup = popup;
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				popup.dismiss();

				final Dialog deleteDialog = new Dialog(activity, R.style.CustomDialogTheme);
				View view = activity.getLayoutInflater().inflate(R.layout.delete_dialog, null);
				deleteDialog.setContentView(view);
				view.findViewById(R.id.rlConfirm).setOnClickListener(new ConfirmDeleteListener(position, deleteDialog));
				view.findViewById(R.id.rlCancel).setOnClickListener(new CancelDeleteListener(deleteDialog));

				deleteDialog.show();
			}

			class CancelDeleteListener implements View.OnClickListener {
				private final Dialog deleteDialog;

				CancelDeleteListener(Dialog deleteDialog) {
					this.deleteDialog = deleteDialog;
				}

				@Override
				public void onClick(View v) {
					deleteDialog.dismiss();
				}
			}

			class ConfirmDeleteListener implements View.OnClickListener {
				private final int position;
				private final Dialog deleteDialog;

				ConfirmDeleteListener(int position, Dialog deleteDialog) {
					this.position = position;
					this.deleteDialog = deleteDialog;
				}

				@Override
				public void onClick(View v) {
					((MainActivity) activity).deleteItem(position);
					deleteDialog.dismiss();
				}
			}
		}

		class MoveClickListener implements View.OnClickListener {
			private final PopupWindow popup;
			private final FileItem item;

			MoveClickListener(PopupWindow popup, FileItem item) {
				this.popup = popup;
				this.item = item;
			}

			@Override
			public void onClick(View v) {
				popup.dismiss();

				// MoveFileActivity gets the path in the filePath extra, and its result returns to
				// the activity's onActivityResult under request code 9510.
				Intent moveIntent = new Intent(activity, MoveFileActivity.class);
				moveIntent.putExtra("filePath", item.path);
				activity.startActivityForResult(moveIntent, 9510);
			}
		}

		class RenameClickListener implements View.OnClickListener {
			private final PopupWindow popup;
			private final FileItem item;

			RenameClickListener(PopupWindow popup, FileItem item) {
				this.popup = popup;
				this.item = item;
			}

			/**
			 * Reuses custom_dialog in rename mode by showing rlRename and hiding rlCreate. The
			 * field is prefilled with the current name, and the cursor is placed at its end.
			 */
			@Override
			public void onClick(View v) {
				popup.dismiss();
				final Dialog fileNameDialog = new Dialog(activity, R.style.CustomDialogTheme);
				LayoutInflater layoutInflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View promptView = layoutInflater.inflate(R.layout.custom_dialog,
						null);
				TextView title = (TextView) promptView
						.findViewById(R.id.textView1);
				title.setTypeface(AppLockUtils.typeface);
				title.setText("Rename");
				promptView.findViewById(R.id.rlRename).setVisibility(View.VISIBLE);
				promptView.findViewById(R.id.rlCreate).setVisibility(View.GONE);

				final RelativeLayout btnCancelRename = (RelativeLayout) promptView
						.findViewById(R.id.rlCancel);
				final EditText edittext = (EditText) promptView
						.findViewById(R.id.editText1);
				String nameModified = item.name;
				// File names drop their extension for editing; a name without a dot is shown whole.
				if (item.isFile) {
					edittext.setHint("Enter file name");
					// Only the last dot counts: a.b.jpg is edited as a.b.
					if (nameModified.contains("."))
						nameModified = nameModified.substring(0,
								nameModified.lastIndexOf("."));
				}
				edittext.setText(nameModified);
				try {
					edittext.setSelection(nameModified.length());
				} catch (Exception e) {
				}
				edittext.setTypeface(AppLockUtils.typeface);
				promptView.findViewById(R.id.rlRename).setOnClickListener(
						new RenameConfirmListener(item, edittext, fileNameDialog));
				btnCancelRename.setOnClickListener(new RenameCancelListener(fileNameDialog));

				fileNameDialog.setContentView(promptView);
				fileNameDialog.show();

			}

			class RenameCancelListener implements View.OnClickListener {
				private final Dialog fileNameDialog;

				RenameCancelListener(Dialog fileNameDialog) {
					this.fileNameDialog = fileNameDialog;
				}

				@Override
				public void onClick(View v) {
					fileNameDialog.dismiss();
				}
			}

			class RenameConfirmListener implements View.OnClickListener {
				private final FileItem item;
				private final EditText et;
				private final Dialog fileNameDialog;

				RenameConfirmListener(FileItem item, EditText et, Dialog fileNameDialog) {
					this.item = item;
					this.et = et;
					this.fileNameDialog = fileNameDialog;
				}

				@Override
				public void onClick(View v) {
					// Clicks are disabled while this runs and re-enabled on each failure path; on
					// success the dialog closes instead.
					v.setClickable(false);
					File file = new File(item.path);
					String oldName = file.getName();
					String newName = et.getText().toString();
					String extension = "";
					// The old extension is always appended: beach.jpg edited to sunset becomes
					// sunset.jpg, but typing sunset.png gives sunset.png.jpg. Directories and
					// names without a dot get no extension.
					if (newName.length() > 0) {
						if (!file.isDirectory() && oldName.contains("."))
							extension = "."
									+ oldName
									.substring(oldName.lastIndexOf(".") + 1,
											oldName.length());
						// The new name stays in the same parent folder as the old one.
						File newFile = new File(file.getParent() + "/" + newName
								+ extension);
						// An existing target stops the rename before renameTo, so no file is
						// overwritten; a failed renameTo leaves the item as it was.
						if (newFile.exists()) {
							AppDialogs.showMessage(
									activity,
									"Name already exists. try another name");
							v.setClickable(true);
							return;
						}
						if (!file.renameTo(newFile)) {
							AppDialogs.showMessage(activity,
									"Can not rename. try another name");
							v.setClickable(true);
							return;
						}
						// Both branches update the item in place and rebind the list; the stored
						// name includes the extension.
						if (item.isFile) {
							item.name = newName + extension;
							item.path = newFile.getPath();
							fileNameDialog.dismiss();
							GalleryAdapter.this.notifyDataSetChanged();
						} else {
							// The original path is gone after renameTo, so this delete finds nothing.
							file.delete();
							item.name = newName + extension;
							item.path = newFile.getPath();
							fileNameDialog.dismiss();
							GalleryAdapter.this.notifyDataSetChanged();
						}

					} else {
						AppDialogs.showMessage(activity,
								"Enter Some name first.");
						v.setClickable(true);
						return;
					}
				}
			}
		}

		class ShareClickListener implements View.OnClickListener {
			private final PopupWindow popup;
			private final FileItem item;

			ShareClickListener(PopupWindow popup, FileItem item) {
				this.popup = popup;
				this.item = item;
			}

			@Override
			public void onClick(View v) {
				popup.dismiss();
				showShareDialog(item);
			}
		}

		@Override
		public void onClick(View v) {
			showMenu(v, position);
		}
	}

	/**
	 * Writes the box state to the item named by the box's position tag. It fires on user taps and
	 * also on getView's setChecked.
	 */
	class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton button,
									 boolean isChecked) {
			items.get((int) (button.getTag())).setSelected(isChecked);
		}
	}

	/**
	 * Copies sourcePath to destPath off the UI thread and then opens the chooser. The copied flag
	 * tells onFileCopied whether a copy exists. As an AsyncTask it must be started from the UI
	 * thread.
	 */
	class CopyShareTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progress;
		boolean copied;
		private final String sourcePath;
		private final String destPath;

		CopyShareTask(String sourcePath, String destPath) {
			this.sourcePath = sourcePath;
			this.destPath = destPath;
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// A failed copy leaves copied false, and onPostExecute then shares nothing.
				FileUtils.copyFile(new File(sourcePath), new File(destPath));
				copied = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is not cancelable, so the user waits for the copy to finish before the
			// chooser can open.
			if (Build.VERSION.SDK_INT >=
					Build.VERSION_CODES.LOLLIPOP) {
				progress = new ProgressDialog(activity);
			}
			else progress=new ProgressDialog(activity);
			progress.setCancelable(false);
			progress.setMessage("preparing...");
			progress.show();
		}

		@Override
		protected void onPostExecute(Void unused) {
			onFileCopied(unused);
		}

		protected void onFileCopied(Void unused) {
			try {
				// the shared copy is cleaned up by ClearCacheService after five minutes
				AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
				// The alarm is set before the copy result is checked. Request code 520 with
				// FLAG_UPDATE_CURRENT yields the same PendingIntent each time, and
				// AlarmManager.set replaces any alarm for it. Repeated shares therefore move the
				// cleanup to 300,000 ms after the latest one.
				alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 60 * 1000,
						PendingIntent.getService(activity, 520, new Intent(activity, ClearCacheService.class),
								PendingIntent.FLAG_UPDATE_CURRENT));
				// The progress dialog is dismissed before the chooser opens; an exception in this
				// block dismisses it and shows a message.
				progress.dismiss();
				if (!copied) {
					AppDialogs.showMessage(activity, "Can not prepare the file for sharing");
					return;
				}
				Uri uri;
				// Android N and later need a content URI from FileProvider under the authority
				// package name plus .provider; earlier versions pass a plain file URI.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					uri = FileProvider.getUriForFile(activity, activity.getPackageName()+ ".provider",  new File(destPath) );
				} else
					uri = Uri.fromFile(new File(destPath));
				Intent share = new Intent(
						Intent.ACTION_SEND);
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						destPath.substring(destPath.lastIndexOf(".") + 1).toLowerCase());
				share.setType(type != null ? type : "*/*");
				share.putExtra(Intent.EXTRA_STREAM,
						uri);
				activity.startActivity(Intent.createChooser(
						share, "Share image using"));
			} catch (Exception e) {
				progress.dismiss();
				AppDialogs.showMessage(activity, "Can not share the file");
			}
		}
	}

	/**
	 * Returns true for every event, so the row takes the whole gesture. Only ACTION_UP toggles,
	 * which means a touch that starts on the row toggles it when it ends, even after moving. The
	 * rebind then updates the checkbox through setChecked.
	 */
	class TouchSelectListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				int pos = (int) v.getTag();
				items.get(pos).setSelected(
						!items.get(pos).selected);
				GalleryAdapter.this.notifyDataSetChanged();
			}
			return true;
		}
	}

	/**
	 * The host activity is used for inflating, dialogs, Glide and system services; delete and
	 * restore also cast it to MainActivity.
	 */
	Activity activity;
	ArrayList<String> paths = new ArrayList<String>();
	RelativeLayout.LayoutParams smallParams, largeParams, wrapParams;
	boolean gridMode;
}
