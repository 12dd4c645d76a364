/*
 * Builds two menus once, at construction: a main list and an "about" list. Either one can then be
 * shown in an AlertDialog, with rows drawn by an inner adapter. Each entry pairs a JacketMenuBase
 * command id with icon and text resource ids, looked up by name through PackageResource. The
 * constructor flags decide which entries exist. show records which list it displayed, so
 * getCommandId can map a clicked row index back to a command; callers must therefore resolve
 * clicks against the most recent show.
 */
package com.norratro.sns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratro.service.PackageResource;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.DispUtil;
import com.norratro.utils.android.RuntimeLog;

import java.util.ArrayList;

public class GameMenuDialog {
	private ArrayList<Object> menuItems;
	private ArrayList<Object> aboutItems;
	/**
	 * Written by show and read by getCommandId; without it a row index would be looked up in the
	 * wrong list.
	 */
	private boolean aboutMode;
	/**
	 * Only affects text colour in MenuAdapter.getView.
	 */
	private boolean webViewMode = false;

	public GameMenuDialog(final Context context, final boolean login, final boolean mainLogin, final boolean hasLicense, final boolean webView) {
		webViewMode = webView;

			// Always four entries in this order, so index 0 is COMMAND_CLOSE when mainLogin is
			// true and COMMAND_FINISH otherwise, followed by refresh, notifications and more.
			menuItems = new ArrayList<Object>(){{
				if (mainLogin) {
					add(new DialogMenuItem(JacketMenuBase.COMMAND_CLOSE, PackageResource.getInstance().getIdentifier("drawable", "ggee_menu_finish"), PackageResource.getInstance().getIdentifier("string", "ggee_jacket_webview_close")));
				} else {
					add(new DialogMenuItem(JacketMenuBase.COMMAND_FINISH, PackageResource.getInstance().getIdentifier("drawable", "ggee_menu_finish"), PackageResource.getInstance().getIdentifier("string", "ggee_MainFinish_OKButton")));
				}
				add(new DialogMenuItem(JacketMenuBase.COMMAND_REFRESH, PackageResource.getInstance().getIdentifier("drawable", "ggee_menu_refresh"), PackageResource.getInstance().getIdentifier("string", "ggee_jacket_webview_refresh")));
				add(new DialogMenuItem(JacketMenuBase.COMMAND_NOTIFICATIONS, PackageResource.getInstance().getIdentifier("drawable", "ggee_menu_notifications"), PackageResource.getInstance().getIdentifier("string", "ggee_menu_loader_notifications")));
				add(new DialogMenuItem(JacketMenuBase.COMMAND_MORE, PackageResource.getInstance().getIdentifier("drawable", "ggee_menu_more"), PackageResource.getInstance().getIdentifier("string", "ggee_Main_more_menu")));
			}};
			// Entries here pass 0 as the icon id, so no row shows an icon; the list holds 1 to 6
			// items, e.g. hasLicense, login and a fit-capable display with mainLogin false gives
			// all 6, while every flag off and mainLogin true leaves only clear-cache.
			aboutItems = new ArrayList<Object>(){{
				if (hasLicense) {
					add(new DialogMenuItem(JacketMenuBase.COMMAND_LICENSES, 0, PackageResource.getInstance().getIdentifier("string", "ggee_Main_about_licenses")));
					add(new DialogMenuItem(JacketMenuBase.COMMAND_VERIFY, 0, PackageResource.getInstance().getIdentifier("string", "ggee_jacket_webview_game_verify")));
				}
				if (login) {
					add(new DialogMenuItem(JacketMenuBase.COMMAND_GAME_INIT, 0, PackageResource.getInstance().getIdentifier("string", "ggee_jacket_webview_game_init")));
				}
				add(new DialogMenuItem(JacketMenuBase.COMMAND_CLEAR_CACHE, 0, PackageResource.getInstance().getIdentifier("string", "ggee_jacket_webview_clean")));
				if (DispUtil.isAppDispFit(context.getResources())) {
					int id = 0;
					int strid = 0;
					boolean needFitUI = DispUtil.getUserSetting(context);
					// The entry offers the opposite of the current setting: with fitting on it
					// offers COMMAND_SCALE_OFF, otherwise COMMAND_SCALE_ON.
					if (needFitUI) {
						id = JacketMenuBase.COMMAND_SCALE_OFF;
						strid = PackageResource.getInstance().getIdentifier("string", "ggee_jacket_webview_game_scale_off");
					} else {
						id = JacketMenuBase.COMMAND_SCALE_ON;
						strid = PackageResource.getInstance().getIdentifier("string", "ggee_jacket_webview_game_scale_on");
					}
					add(new DialogMenuItem(id, 0, strid));
				}
				if (!mainLogin) {
					add(new DialogMenuItem(JacketMenuBase.COMMAND_VERSION, 0, PackageResource.getInstance().getIdentifier("string", "ggee_Main_about_version")));
				}
			}};
	}

	public void show(Context context, DialogInterface.OnClickListener listener, boolean about) {
		try {
			aboutMode = about;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			DialogUtil.setInvalidSearchButton(builder);
			builder.setTitle(PackageResource.getInstance().getIdentifier("string", "ggee_menu_title"));
			// The adapter wraps the same list instance that getCommandId reads, so a clicked
			// position is a valid index into it.
			if (about) {
		        builder.setAdapter(new MenuAdapter(context, aboutItems), listener);
			} else {
		        builder.setAdapter(new MenuAdapter(context, menuItems), listener);
			}
	        builder.show();
		} catch (Exception e) {
			// On failure only a log line is written; no dialog appears and the listener is never
			// called.
			RuntimeLog.e("show error", e);
		}
	}

	/**
	 * Returns 0 when the index is out of range or the list is unset, so a 0 result cannot be told
	 * apart from a command whose id is 0.
	 */
	public int getCommandId(int which) {
		try {
			return ((DialogMenuItem) (aboutMode ? aboutItems : menuItems).get(which)).getCommandId();
		} catch (Exception e) {
			RuntimeLog.e("getCommandId error", e);
		}
		return 0;
	}

	/**
	 * Immutable triple; an icon id of 0 tells the adapter to hide the icon.
	 */
	public class DialogMenuItem {
		private int commandId;
		private int iconResId;
		private int textResId;

		public DialogMenuItem(int commandId, int iconResId, int textResId) {
			this.commandId = commandId;
			this.iconResId = iconResId;
			this.textResId = textResId;
		}
		public int getCommandId() {
			return commandId;
		}
		public int getIconResId() {
			return iconResId;
		}
		public int getTextResId() {
			return textResId;
		}
	}

	/**
	 * Keeps its own reference to the list because getView casts entries to DialogMenuItem directly
	 * instead of using getItem.
	 */
	private class MenuAdapter extends ArrayAdapter<Object> {
		private ArrayList<Object> items;

		public MenuAdapter(Context context, ArrayList<Object> items) {
			super(context, PackageResource.getInstance().getIdentifier("layout", "ggee_list_dialog_title_icon"), items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; a new one is inflated with no parent.
			View v = convertView;
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(PackageResource.getInstance().getIdentifier("layout", "ggee_list_dialog_title_icon"), null);
	        }
	        try {
				TextView title = (TextView) v.findViewById(PackageResource.getInstance().getIdentifier("id", "ggee_id_list_dialog_title"));
				ImageView icon = (ImageView) v.findViewById(PackageResource.getInstance().getIdentifier("id", "ggee_id_list_dialog_icon"));

				DialogMenuItem item = (DialogMenuItem) items.get(position);
				title.setText(item.getTextResId());
				// Black text is forced only in web-view mode; otherwise the layout's colour
				// applies.
				if (webViewMode) {
					title.setTextColor(Color.BLACK);
				}
				if (item.getIconResId() == 0) {
					icon.setVisibility(View.GONE);
				} else {
					icon.setImageResource(item.getIconResId());
				}
			} catch (Exception e) {
				// A missing view id or a wrong item type is only logged, and the row is returned
				// possibly half filled.
				RuntimeLog.e("getView error", e);
			}
	        return v;
		}
	}
}
