/*
 * Lets the user walk down folders below a root and pick one. show checks the start folder and
 * hands it to showFolder, which builds one list dialog per folder: visible sub-folders sorted
 * without regard to case, with ".." first everywhere except the root. Tapping a row opens a fresh
 * dialog on the folder it names. Choose gives the listener the absolute path of the folder being
 * shown, and Cancel only closes the dialog.
 */
package com.zendavel.qmusic.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qmusic.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A folder picker on a storage: it opens at a folder and lists its sub-folders (and ".." to go
 * up, never above the storage root). Choose picks the folder shown.
 */
public class ChooseSDCardSubFolderDialog {

    private static final String PARENT_FOLDER = "..";

    public interface OnChooseFolderDialogListener {
        void onChooseFolder(String folderPath);
    }

    /**
     * Opens the picker at path (the storage root when path is not a folder under it).
     */
    public static void show(Activity activity, String path, String rootPath, OnChooseFolderDialogListener listener) {
        File root = new File(rootPath);
        File start = (path != null) ? new File(path) : root;
        // A start that is not a folder, or lies outside the root, falls back to the root.
        if (!start.isDirectory() || !isUnder(start, root)) {
            start = root;
        }
        showFolder(activity, start, root, listener);
    }

    private static void showFolder(final Activity activity, final File folder, final File root, final OnChooseFolderDialogListener listener) {
        // A tap can come in after the activity has begun finishing, so no new dialog is built then
        // and the walk ends.
        if (activity.isFinishing()) {
            return;
        }
        final List<String> names = new ArrayList<String>();
        // The absolute paths are compared, so ".." never appears at the root and the walk cannot
        // climb above it.
        if (!folder.getAbsolutePath().equals(root.getAbsolutePath())) {
            names.add(PARENT_FOLDER);
        }
        File[] subFolders = folder.listFiles();
        // listFiles gives null for a folder it cannot read, and the list then holds only "..".
        if (subFolders != null) {
            List<String> folderNames = new ArrayList<String>();
            for (File subFolder : subFolders) {
                if (subFolder.isDirectory() && !subFolder.isHidden()) {
                    folderNames.add(subFolder.getName());
                }
            }
            String[] sorted = folderNames.toArray(new String[0]);
            Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
            names.addAll(Arrays.asList(sorted));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names);
        new AlertDialog.Builder(activity)
                .setTitle(folder.getAbsolutePath())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = names.get(which);
                        File next = PARENT_FOLDER.equals(name) ? folder.getParentFile() : new File(folder, name);
                        // A missing parent falls back to the root rather than a null folder.
                        showFolder(activity, next != null ? next : root, root, listener);
                    }
                })
                .setPositiveButton(R.string.str_choose, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onChooseFolder(folder.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton(R.string.str_cancel, null)
                .show();
    }

    private static boolean isUnder(File folder, File root) {
        String folderPath = folder.getAbsolutePath();
        String rootPath = root.getAbsolutePath();
        // The "/" added to the root keeps a sibling from matching: for root "/storage/sd",
        // "/storage/sd/Music" passes but "/storage/sdcard" fails.
        return folderPath.equals(rootPath) || folderPath.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
    }
}
