/*
 * Builds and shows a three-entry list dialog (user ID, my page, exit) and maps a tapped position
 * back to one of the SUBMENU_ constants. showDialog fills mSubList with SubMenuDialogData entries
 * and hands it to SubMenuArrayAdapter, which fills one row per entry. The caller's listener
 * receives the tapped position and passes it to getCommandId. getCommandId reads the same
 * mSubList, so it returns a real ID only after showDialog has run. Title strings and the row
 * layout are found by name at run time through getIdentifier against the context's package.
 */
package com.norratro.vividruntime.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratro.vividruntime.gg_1666.R;

import java.util.ArrayList;

/**
 * メニューで使用するダイアログのインターフェース
 *
 */
public class MenuDialogInterface {
    /** メニュー：ユーザーID */
    public static final int SUBMENU_USERID = 1;
    /** メニュー：マイページ */
    public static final int SUBMENU_MYPAGE = 2;

    /** メニュー：終了 */
    public static final int SUBMENU_EXIT = 3;

    /**
     * Rebuilt on each showDialog call, and its order is the position order the dialog reports:
     * position 0 is user ID, 1 is my page and 2 is exit.
     */
    private ArrayList<Object> mSubList;

    /**
     * 
     * Constructor
     * 
     * @param context
     */
    public MenuDialogInterface(Context context) {

    }

    /**
     * ダイアログを表示する
     * 
     * @param context
     * @param listener
     */
    public void showDialog(Context context, DialogInterface.OnClickListener listener) {
        // Any exception while building or showing the dialog is swallowed, and nothing is reported
        // to the caller.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            mSubList = new ArrayList<Object>();
            // getIdentifier returns 0 when no string resource has that name, and that 0 is then
            // stored as the title ID.
            mSubList.add(new SubMenuDialogData(SUBMENU_USERID
                    , R.drawable.ic_menu_friendslist
                    , context.getResources().getIdentifier("opt_menu_userid"
                            , "string"
                            , context.getPackageName())));

            // This icon comes from com.norratro.R; the other two come from the app's own R.
            mSubList.add(new SubMenuDialogData(SUBMENU_MYPAGE
                    , com.norratro.R.drawable.ic_menu_info_details
                    , context.getResources().getIdentifier("opt_menu_mypage"
                            , "string"
                            , context.getPackageName())));

            mSubList.add(new SubMenuDialogData(SUBMENU_EXIT
                    , R.drawable.ic_menu_close_clear_cancel
                    , context.getResources().getIdentifier("opt_menu_exit"
                            , "string"
                            , context.getPackageName())));

            SubMenuArrayAdapter adapter = new SubMenuArrayAdapter(context, mSubList);
            // setAdapter wires up the listener so that a tap reports the row's position, which
            // getCommandId turns into an ID.
            builder.setAdapter(adapter, listener);
            builder.show();
        } catch (Exception e) {

        }
    }

    /**
     * アイテムに設定されたIDを判定
     * 
     * @param position
     * @return int
     */
    public int getCommandId(int position) {
        // 0 matches none of the SUBMENU_ constants, so it means "no command" when mSubList is null
        // because showDialog never ran, or when the position is out of range; for example,
        // position 2 gives SUBMENU_EXIT (3) and position 5 gives 0.
        int result = 0;

        try {
            SubMenuDialogData sMenu = (SubMenuDialogData)mSubList.get(position);
            result = sMenu.getId();
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * サブメニュー用アイテムデータ
     */
    public class SubMenuDialogData {

        /**
         * Icon and title hold resource IDs (a drawable and a string), not text or images.
         */
        private int mId;
        private int mIcon;
        private int mTitle;

        /**
         * constructor
         * 
         * @param id
         * @param icon
         * @param title
         */
        public SubMenuDialogData(int id, int icon, int title) {
            mId = id;
            mIcon = icon;
            mTitle = title;
        }

        /**
         * サブメニューアイテムのIDを返す
         * 
         * @return int
         */
        public int getId() {
            return mId;
        }

        /**
         * サブメニューアイテムのアイコンを返す
         * 
         * @return int
         */
        public int getIcon() {
            return mIcon;
        }

        /**
         * サブメニューアイテムのタイトルを返す
         * 
         * @return int
         */
        public int getTitle() {
            return mTitle;
        }
    }

    /**
     * AlertDialogに設定するAdapter
     */
    private class SubMenuArrayAdapter extends ArrayAdapter<Object> {

        /**
         * This is the same list object showDialog built, read by position in getView.
         */
        private ArrayList<Object> items;

        public SubMenuArrayAdapter(Context context, ArrayList<Object> list) {
            // The layout ID given to the superclass is looked up by the same name that getView
            // inflates; getView is overridden, so rows always come from that method.
            super(context, context.getResources().getIdentifier(
                "game_settings_dialog_title_icon"
                , "layout"
                , context.getPackageName()), list);
            items = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View	view;

            // Reuses a recycled row when the list supplies one; otherwise it inflates a new row
            // with no parent view attached.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                int layoutId = getContext().getResources().getIdentifier(
                        "game_settings_dialog_title_icon"
                        , "layout"
                        , getContext().getPackageName());
                view = vi.inflate(layoutId, null);
            } else {
                view = convertView;
            }
            // Missing views or a bad position throw inside this block and are swallowed, leaving
            // the row unfilled or with its recycled contents.
            try {
                int textviewId = getContext().getResources().getIdentifier(
                        "id_game_settings_dialog_title"
                        , "id"
                        , getContext().getPackageName());
                TextView textview = (TextView)view.findViewById(textviewId);

                int imageId = getContext().getResources().getIdentifier(
                        "id_game_settings_dialog_icon"
                        , "id"
                        , getContext().getPackageName());
                ImageView image = (ImageView)view.findViewById(imageId);

                SubMenuDialogData sMenu = (SubMenuDialogData)items.get(position);

                // setText with an int reads the value as a string resource ID.
                textview.setText(sMenu.getTitle());
                image.setImageResource(sMenu.getIcon());

            } catch (Exception e) {

            }
            return view;
        }
    }
}
