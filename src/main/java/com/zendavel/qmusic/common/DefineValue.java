/*
 * App-wide constants: intent action names, extra keys, and integer codes for long-press actions,
 * tabs, download list rows, overwrite policies and two kinds of menu entries. It also holds string
 * and integer codes for folder, rating and year filters. Each group is its own code space, so
 * equal numbers in different groups mean unrelated things.
 */
package com.zendavel.qmusic.common;

public class DefineValue {
    /**
     * Set at 1000, which is above every other integer code in this class, so it cannot collide
     * with them.
     */
    public static final int ID_LOGOUT = 1000;
    /**
     * The action values are plain lowercase names and must match exactly whatever compares the
     * action on the receiving side.
     */
    public static final String INTENT_ACTION_EDIT_SERVER = "action_edit_server";
    public static final String INTENT_ACTION_SETTINGS = "action_settings";
    public static final String INTENT_ACTION_SERVER_SEARCH = "action_server_search";

    /**
     * PREVIOUS_FRAGMENT_CASE uses a camel-case value while the other two keys are lowercase with
     * underscores, so copy each value exactly rather than by pattern.
     */
    public static final String KEY_VALUE_SERVER = "server";
    public static final String KEY_VALUE_FILE_ITEM = "file_item";
    public static final String PREVIOUS_FRAGMENT_CASE = "previousFragmentPageCase";

    //Action for long click menu
    public static final int ACTION_ADD_TO_NOW_PLAYING_LIST = 0x01;
    /**
     * Together with the line above, the twenty action codes cover each value from 0x00 to 0x13
     * exactly once, but they are declared out of numeric order. There is no free value below 0x14.
     */
    public static final int ACTION_ADD_TO_LOCAL_PLAYLIST = 0x0E;
    public static final int ACTION_CREATE_SHARE_LINK = 0x11;
    public static final int ACTION_PLAY = 0x00;
    public static final int ACTION_PLAYLIST_SETTINGS = 0x02;
    public static final int ACTION_DOWNLOAD = 0x03;
    public static final int ACTION_ADD_TO_PLAYLIST = 0x04;
    public static final int ACTION_DETAIL_INFO = 0x05;
    public static final int ACTION_SEND = 0x06;
    public static final int ACTION_RENAME = 0x07;
    public static final int ACTION_DELETE = 0x08;
    public static final int ACTION_REMOVE_FROM_NOW_PLAYING_LIST = 0x09;
    public static final int ACTION_MOVE_TO_PUBLIC_AREA = 0x0A;
    public static final int ACTION_ADD_TO_MY_FAVORITE = 0x12;
    public static final int ACTION_VIEW = 0x0F;
    public static final int ACTION_REMOVE_FROME_THE_PLAYLIST = 0x0D;
    public static final int ACTION_RE_SHARE = 0x13;
    public static final int ACTION_REMOVE_FORM_MY_FAVORITE = 0x10;
    public static final int ACTION_MOVE_TO_PRIVATE_COLLECTION = 0x0B;
    public static final int ACTION_RECOVERY = 0x0C;

    /**
     * Tab ids run from 0 to 5 without gaps.
     */
    public static final int TAB_ID_ARTIST = 0x00;
    public static final int TAB_ID_ALBUM = 0x01;
    public static final int TAB_ID_SONGS = 0x02;
    public static final int TAB_ID_GENRE = 0x03;
    public static final int TAB_ID_PLAYLIST = 0x04;
    public static final int TAB_ID_EXTERNAL = 0x05;

    public static String TASK_TYPE_MANUAL = "task_type_manual";
    public static String TASK_TYPE_AUTO = "task_type_auto";

    /**
     * Row types 0 to 5: the manual group numbers its task before its header, while the completed
     * group numbers its header (2) before its task (3), and the auto group again puts the task (4)
     * before the header (5).
     */
    public static final int LIST_TYPE_MANUAL_TASK = 0x00;
    public static final int LIST_TYPE_MANUAL_DL_HEADER = 0x01;
    public static final int LIST_TYPE_COMPLETED_HEADER = 0x02;
    public static final int LIST_TYPE_COMPLETED_TASK = 0x03;
    public static final int LIST_TYPE_AUTO_TASK = 0x04;
    public static final int LIST_TYPE_AUTO_DL_HEADER = 0x05;

    public static final int UPDATE_OVERWRITE_POLICY_UPLOAD = 0x0;
    public static final int UPDATE_OVERWRITE_POLICY_DOWNLOAD = 0x1;

    //Menu item type for left menu.
    public static final int MENU_ITEM_TYPE_UNKNOWN              = -1;
    /**
     * Left menu types start at -1 for unknown and then run from 0 to 13 without gaps. They are
     * numbered separately from the main menu types below, so HOME is 0 here but 1 there.
     */
    public static final int MENU_ITEM_TYPE_HOME                 = 0;
    public static final int MENU_ITEM_TYPE_HOME_LEAF            = 1;
    public static final int MENU_ITEM_TYPE_NOW_PLAYING          = 2;
    public static final int MENU_ITEM_TYPE_PRIVATE_COLLECTION   = 3;
    public static final int MENU_ITEM_TYPE_QSYNC                = 4;
    public static final int MENU_ITEM_TYPE_PLAYLIST             = 5;
    public static final int MENU_ITEM_TYPE_MY_FAVORITE          = 6;
    public static final int MENU_ITEM_TYPE_RECENTLY_ADDED       = 7;
    public static final int MENU_ITEM_TYPE_FREQUENTELY_PLAY     = 8;
    public static final int MENU_ITEM_TYPE_TRASH_CAN            = 9;
    public static final int MENU_ITEM_TYPE_DOWNLOAD_FOLDER      = 10;
    public static final int MENU_ITEM_TYPE_SERVER_ROOT          = 11;
    public static final int MENU_ITEM_TYPE_FOLDER               = 12;
    public static final int MENU_ITEM_TYPE_LOGOUT               = 13;

    //Menu item type for main menu.
    public static final int MAIN_MENU_ITEM_TYPE_NAS_NAME            = 0;
    /**
     * Main menu types run from 0 to 18. This set has entries with no left-menu counterpart, such
     * as SONG, ARTIST and TUNEIN, and lacks others, such as LOGOUT and DOWNLOAD_FOLDER.
     */
    public static final int MAIN_MENU_ITEM_TYPE_HOME                = 1;
    public static final int MAIN_MENU_ITEM_TYPE_SONG                = 2;
    public static final int MAIN_MENU_ITEM_TYPE_ARTIST              = 3;
    public static final int MAIN_MENU_ITEM_TYPE_ALBUM               = 4;
    public static final int MAIN_MENU_ITEM_TYPE_GENRE               = 5;
    public static final int MAIN_MENU_ITEM_TYPE_NOW_PLAYING         = 6;
    public static final int MAIN_MENU_ITEM_TYPE_FOLDER              = 7;
    public static final int MAIN_MENU_ITEM_TYPE_PRIVATE_COLLECTION  = 8;
    public static final int MAIN_MENU_ITEM_TYPE_QSYNC               = 9;
    public static final int MAIN_MENU_ITEM_TYPE_PLAYLIST            = 10;
    public static final int MAIN_MENU_ITEM_TYPE_SMART_PLAYLIST      = 11;
    public static final int MAIN_MENU_ITEM_TYPE_MY_FAVORITE         = 12;
    public static final int MAIN_MENU_ITEM_TYPE_RECENTLY_ADDED      = 13;
    public static final int MAIN_MENU_ITEM_TYPE_FREQUENTELY_PLAY    = 14;
    public static final int MAIN_MENU_ITEM_TYPE_TUNEIN              = 15;
    public static final int MAIN_MENU_ITEM_TYPE_MY_FAVORITE_RADIO   = 16;
    public static final int MAIN_MENU_ITEM_TYPE_SHARED_CENTER       = 17;
    public static final int MAIN_MENU_ITEM_TYPE_TRASH_CAN           = 18;

    //Folder type and filter options.
    public static final String FILTER_FOLDER_TYPE_DEFAULT       = "default";
    /**
     * Folder filter values are lowercase words; DEFAULT and ALL are distinct values.
     */
    public static final String FILTER_FOLDER_TYPE_ALL           = "all";
    public static final String FILTER_FOLDER_TYPE_PRIVATE       = "private";
    public static final String FILTER_FOLDER_TYPE_QSYNC         = "qsync";
    public static final String FILTER_FOLDER_TYPE_TUNEIN        = "tunein";

    //Rating filter option.
    public static final int RATING_CONDITION_ALL = 0;
    /**
     * Rating condition 0 is ALL, and 1 to 3 line up with the operator strings below in the order
     * larger, smaller, equal.
     */
    public static final int RATING_CONDITION_LARGER = 1;
    public static final int RATING_CONDITION_SMALLER = 2;
    public static final int RATING_CONDITION_EQUAL = 3;

    //Date filter option.
    public static final int YEAR_CONDITION_ALL = 0;
    /**
     * Year conditions use the same 0 to 3 numbering as the rating conditions and add 4 for a
     * range, which has no single operator string below.
     */
    public static final int YEAR_CONDITION_LARGER = 1;
    public static final int YEAR_CONDITION_SMALLER = 2;
    public static final int YEAR_CONDITION_EQUAL = 3;
    public static final int YEAR_CONDITION_BETWEEN = 4;

    //Filter operator.
    public static final String FILTER_OPERATOR_LARGER = ">";
    /**
     * Single-character operators, one each for larger, smaller and equal.
     */
    public static final String FILTER_OPERATOR_SMALLER = "<";
    public static final String FILTER_OPERATOR_EQUAL = "=";

    //Handler message what.
    public static final int HANDLER_MESSAGE_NONE = 0;

}
