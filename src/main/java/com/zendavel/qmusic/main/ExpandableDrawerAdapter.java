/*
 * Supplies a two-level drawer menu to an ExpandableListView. Group rows come from a list of
 * MenuItemData, and each group's children are looked up in a map keyed by that group object. Each
 * item's integer type picks its icon, decides whether the widget frame or the home leaf buttons
 * show, and sets how selection is highlighted. Selection lives in three fields: the group and
 * child positions given to setSelectedInfo, and the id of a tapped home leaf view, which the two
 * click handlers update before forwarding to listeners set through setters. The list setters only
 * swap references and do not refresh the list.
 */
package com.zendavel.qmusic.main;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;

import java.util.HashMap;
import java.util.List;

public class ExpandableDrawerAdapter extends BaseExpandableListAdapter {
    /**
     * Used only to obtain the layout inflater in the constructor.
     */
    private Context mContext = null;
    private LayoutInflater mLayoutInflater = null;
    /**
     * Group rows in display order; while null, the adapter reports zero groups.
     */
    private List<MenuItemData> mMenuItemDataGroupList = null;
    /**
     * Children are found through HashMap lookup by the group object, so each key must be equal to
     * the matching element of the group list.
     */
    private HashMap<MenuItemData, List<MenuItemData>> mMenuItemDataChildList = null;

    private View.OnClickListener mChildLeafOnClickListener = null;
    private View.OnClickListener mCustomGroupOnClickListener = null;

    /**
     * Maps a group position to the isExpanded flag last passed to getGroupView; only type 11
     * groups are written here.
     */
    private HashMap<Integer, Boolean> mGropuExpandedInfo = new HashMap<Integer, Boolean>();

    private int mGroupPositionSelected = -1; // -1: nonSelection
    private int mChildPositionSelected = -1; // -1: nonSelection
    /**
     * Holds the id of the home leaf button last tapped, which getChildView marks as selected each
     * time it redraws the home item.
     */
    private int mChildLeafSelectedViewId = -1; // -1: nonSelection

    /**
     * Attached to the four home leaf buttons; it stores the tapped view's id before forwarding, so
     * the next redraw of the home row shows that button selected.
     */
    private View.OnClickListener homeMenuLeafItemEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.getId();
            mChildLeafSelectedViewId = view.getId();
            if (mChildLeafOnClickListener != null) {
                mChildLeafOnClickListener.onClick(view);
            }
        }
    };

    /**
     * Attached to the button in a type 11 group's widget frame; it clears the stored leaf id so no
     * home leaf button stays selected, then forwards the click.
     */
    private View.OnClickListener customGropuBtnEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.getId();
            mChildLeafSelectedViewId = -1;
            if (mCustomGroupOnClickListener != null) {
                mCustomGroupOnClickListener.onClick(view);
            }
        }
    };

    /**
     * Both lists stay null after this constructor, so every count is 0 until the setters supply
     * data.
     */
    public ExpandableDrawerAdapter(Context context) {
        this.mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ExpandableDrawerAdapter(Context context, List<MenuItemData> menuItemDataGroupList, HashMap<MenuItemData, List<MenuItemData>> menuItemDataChildList) {
        this(context);
        this.mMenuItemDataGroupList = menuItemDataGroupList;
        this.mMenuItemDataChildList = menuItemDataChildList;
    }

    @Override
    public int getGroupCount() {
        return mMenuItemDataGroupList == null ? 0 : mMenuItemDataGroupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when either collection is null or when the group has no entry in the map; for
        // example, a group at position 2 with no mapped list yields 0 rather than a size.
        return mMenuItemDataChildList == null || mMenuItemDataGroupList == null ? 0 : mMenuItemDataChildList.get(mMenuItemDataGroupList.get(groupPosition)) == null ? 0 : mMenuItemDataChildList.get(mMenuItemDataGroupList.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mMenuItemDataGroupList == null ? null : mMenuItemDataGroupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object object = null;

        if (mMenuItemDataGroupList != null && mMenuItemDataChildList != null) {
            MenuItemData groupMenuItemData = mMenuItemDataGroupList.get(groupPosition);

            if (groupMenuItemData != null) {
                // Children are fetched from the map with the group object itself, not its
                // position.
                object = mMenuItemDataChildList.get(groupMenuItemData).get(childPosition);
            }
        }

        return object;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so child ids repeat across groups; hasStableIds returning false
        // tells the list not to rely on them across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View returnedView = null;
        // A null group gives a null row view instead of an inflated one.
        MenuItemData groupMenuItemData = (MenuItemData) getGroup(groupPosition);

        if (groupMenuItemData == null) {
            returnedView = null;
        } else {
            if (convertView == null) {
                // Inflated with no parent, so layout parameters on the layout's root element are
                // not applied; a recycled convertView skips inflation entirely.
                convertView = mLayoutInflater.inflate(R.layout.element_root_menu_group_list_item, null);
            }
            if (convertView == null) {
                returnedView = null;
            } else {
                TextView viewName;
                ImageView viewIcon;
                int iconResID = -1;

                // 10: download folder group, 11: NAS group
                switch (groupMenuItemData.getType()) {
                    case 10:
                        iconResID = R.drawable.ic_download_folder_menu;
                        break;
                    case 11:
                        iconResID = R.drawable.ic_tree_nas;
                        // Expanded state is refreshed every time a type 11 group is drawn, so
                        // isGroupListExpanded reflects the most recent draw of that position.
                        mGropuExpandedInfo.put(groupPosition, isExpanded);
                        break;
                }

                viewName = (TextView) convertView.findViewById(R.id.title);
                if (viewName != null) {
                    viewName.setTypeface(null, Typeface.BOLD);
                    viewName.setText(groupMenuItemData.getName());
                }

                // The -1 start value means no icon was chosen; real resource ids are positive, so
                // only matched types replace the image.
                if (iconResID > 0) {
                    viewIcon = (ImageView) convertView.findViewById(R.id.icon);
                    viewIcon.setImageResource(iconResID);
                }

                LinearLayout widgetFrameLayout = (LinearLayout) convertView.findViewById(R.id.widget_frame);
                if(widgetFrameLayout != null){
                    // The frame is shown only for type 11 groups, and the listener is attached
                    // again on each bind because a row view may have been recycled from another
                    // group.
                    if (groupMenuItemData.getType() == 11) {
                        widgetFrameLayout.setVisibility(View.VISIBLE);
                        // Looks up the view with id 1000 inside the frame; if it is absent, no
                        // group button listener is attached.
                        View customGroupBtn = widgetFrameLayout.findViewById(1000);
                        if (customGroupBtn != null) {
                            customGroupBtn.setOnClickListener(customGropuBtnEvent);
                        }
                    } else {
                        widgetFrameLayout.setVisibility(View.GONE);
                    }
                }


                LinearLayout mGroupListItem = (LinearLayout) convertView.findViewById(R.id.rootMenuGroupListItem);
                if (mGroupListItem != null) {
                    if (groupMenuItemData.getType() != 11) {
                        // Other group types are highlighted whenever their position matches the
                        // selected group, whatever the child selection.
                        if (groupPosition == mGroupPositionSelected) {
                            mGroupListItem.setBackgroundResource(R.drawable.background_left_drawer_item_selected_purple);
                        } else {
                            mGroupListItem.setBackgroundResource(R.drawable.bg_left_drawer_group_list_selector_effect);
                        }
                    } else {
                        // A type 11 group is highlighted only when it is selected itself:
                        // setSelectedInfo(3, -1) highlights group 3, while setSelectedInfo(3, 1)
                        // leaves it plain and highlights child 1 instead.
                        if (groupPosition == mGroupPositionSelected && mChildPositionSelected == -1) {
                            mGroupListItem.setBackgroundResource(R.drawable.background_left_drawer_item_selected_purple);
                        } else {
                            mGroupListItem.setBackgroundResource(R.drawable.bg_left_drawer_group_list_selector_effect);
                        }
                    }
                }

                returnedView = convertView;
            }
        }

        return returnedView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View returnedView = null;
        // A null child gives a null row view.
        MenuItemData childMenuItemData = (MenuItemData) getChild(groupPosition, childPosition);

        if (childMenuItemData == null) {
            returnedView = null;
        } else {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.element_root_menu_child_list_item, null);
            }
            if (convertView == null) {
                returnedView = null;
            } else {
                TextView viewName;
                ImageView viewIcon;
                int iconResID = -1;

                View menuChildLeafItem = convertView.findViewById(R.id.menu_child_leaf_item);

                // Type 0 is the home item
                if (menuChildLeafItem != null) {
                    // The home leaf button strip is visible only for the type 0 item; every other
                    // child hides it.
                    if (childMenuItemData.getType() == 0) {
                        menuChildLeafItem.setVisibility(View.VISIBLE);
                    } else {
                        menuChildLeafItem.setVisibility(View.GONE);
                    }
                }

                // Types not listed here keep iconResID at -1 and leave the icon unchanged.
                switch (childMenuItemData.getType()) {
                    case 9:
                        iconResID = R.drawable.ic_trash_menu;
                        break;
                    case 0:
                        iconResID = R.drawable.ic_home_menu;
                        break;
                    case 12:
                        iconResID = R.drawable.ic_folder_menu;
                        break;
                    case 5:
                        iconResID = R.drawable.ic_playlist_menu;
                        break;
                    case 6:
                        iconResID = R.drawable.ic_my_favorite_menu;
                        break;
                    case 7:
                        iconResID = R.drawable.ic_recently_added_menu;
                        break;
                    case 8:
                        iconResID = R.drawable.ic_frequentely_play_menu;
                        break;
                    case 2:
                        iconResID = R.drawable.ic_now_playing_menu;
                        break;
                    case 4:
                        iconResID = R.drawable.ic_qsync_menu;
                        break;
                    case 3:
                        iconResID = R.drawable.ic_private_collection_menu;
                        break;
                    case 13:
                        iconResID = R.drawable.ic_logout_menu;
                        break;
                    case RootMenuListManager.MENU_ITEM_TYPE_SMART_PLAYLIST:
                        iconResID = R.drawable.ic_smart_playlist_b;
                        break;
                    case RootMenuListManager.MENU_ITEM_TYPE_TUNEIN:
                    case RootMenuListManager.MENU_ITEM_TYPE_MY_FAVORITE_RADIO:
                        iconResID = R.drawable.ic_icon_catagory_radio;
                        break;
                }

                viewName = (TextView) convertView.findViewById(R.id.title);
                if (viewName != null) {
                    viewName.setText(childMenuItemData.getName());
                }

                if (iconResID > 0) {
                    viewIcon = (ImageView) convertView.findViewById(R.id.icon);
                    viewIcon.setImageResource(iconResID);
                }

                // The four home buttons get the leaf handler and are reset to unselected first, so
                // a recycled view carries no old selection before the stored leaf id is applied
                // below.
                if (childMenuItemData.getType() == 0) {
                    if (convertView.findViewById(R.id.home_menu_songs) != null) {
                        convertView.findViewById(R.id.home_menu_songs).setOnClickListener(homeMenuLeafItemEvent);
                        convertView.findViewById(R.id.home_menu_songs).setSelected(false);
                    }

                    if (convertView.findViewById(R.id.home_menu_artist) != null) {
                        convertView.findViewById(R.id.home_menu_artist).setOnClickListener(homeMenuLeafItemEvent);
                        convertView.findViewById(R.id.home_menu_artist).setSelected(false);
                    }

                    if (convertView.findViewById(R.id.home_menu_album) != null) {
                        convertView.findViewById(R.id.home_menu_album).setOnClickListener(homeMenuLeafItemEvent);
                        convertView.findViewById(R.id.home_menu_album).setSelected(false);
                    }

                    if (convertView.findViewById(R.id.home_menu_genre) != null) {
                        convertView.findViewById(R.id.home_menu_genre).setOnClickListener(homeMenuLeafItemEvent);
                        convertView.findViewById(R.id.home_menu_genre).setSelected(false);
                    }
                }

                LinearLayout mChildListItem = (LinearLayout) convertView.findViewById(R.id.menu_child_list_item);
                if (mChildListItem != null) {
                    // A child is highlighted only when both the group and child positions match
                    // the selection.
                    if (groupPosition == mGroupPositionSelected && childPosition == mChildPositionSelected) {
                        mChildListItem.setBackgroundResource(R.drawable.background_left_drawer_item_selected_purple);
                    } else {
                        mChildListItem.setBackgroundResource(R.drawable.bg_left_drawer_leaf_list_selector_effect);
                    }

                    if (childMenuItemData.getType() == 0) {
                        // This runs after the reset above, so at most the one stored leaf button
                        // ends up selected; an id not found in this view is ignored.
                        if (mChildLeafSelectedViewId != -1 && convertView.findViewById(mChildLeafSelectedViewId) != null) {
                            convertView.findViewById(mChildLeafSelectedViewId).setSelected(true);
                        }

                        // For the home item the regular list row is hidden, leaving only the leaf
                        // button strip visible.
                        mChildListItem.setVisibility(View.GONE);
                    } else {
                        mChildListItem.setVisibility(View.VISIBLE);
                    }
                }

                returnedView = convertView;
            }
        }

        return returnedView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row accepts clicks, including the home item.
        return true;
    }

    public void setCustomChildLeafOnClickListener(View.OnClickListener customChildLeafOnClickListener) {
        this.mChildLeafOnClickListener = customChildLeafOnClickListener;
    }

    public void setCustomGroupOnClickListener(View.OnClickListener customGroupOnClickListener) {
        this.mCustomGroupOnClickListener = customGroupOnClickListener;
    }

    public void setMenuItemDataGroupList(List<MenuItemData> menuItemDataGroupList) {
        this.mMenuItemDataGroupList = menuItemDataGroupList;
    }

    public void setMenuItemDataChildList(HashMap<MenuItemData, List<MenuItemData>> menuItemDataChildList) {
        this.mMenuItemDataChildList = menuItemDataChildList;
    }

    /**
     * Takes effect on the next redraw of the rows; -1 for either position means nothing is
     * selected at that level.
     */
    public void setSelectedInfo(int groupPositionSelected, int childPositionSelected) {
        this.mGroupPositionSelected = groupPositionSelected;
        this.mChildPositionSelected = childPositionSelected;

        // Any selected group clears the stored leaf id, so a tapped home button loses its
        // highlight; setSelectedInfo(-1, -1) keeps it.
        if (groupPositionSelected != -1) {
            this.mChildLeafSelectedViewId = -1;
        }
    }

    /**
     * Returns false for positions that were never drawn or that hold a group type other than 11.
     */
    public boolean isGroupListExpanded(int gropuPosition) {
        boolean isExpanded = false;
        try {
            // The null check comes first because unboxing a missing entry would throw; the catch
            // logs anything else and keeps the false default.
            if (mGropuExpandedInfo.get(gropuPosition) != null) {
                isExpanded = mGropuExpandedInfo.get(gropuPosition);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return isExpanded;
    }


    /**
     * Sets the highlighted home leaf button directly; it is shown on the next getChildView for the
     * home item.
     */
    public void setChildLeafSelectedViewId(int childLeafSelectedViewId) {
        this.mChildLeafSelectedViewId = childLeafSelectedViewId;
    }
}
