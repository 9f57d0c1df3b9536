package com.zendavel.qmusic.filemanager;

import java.io.File;
import java.util.Comparator;

/**
 * Base of the file orderings: subclasses compare two files in ascending order in comp, and asc
 * false turns the order around.
 */
abstract class FileComparator implements Comparator<File> {
	private boolean mAscending;

	public FileComparator(boolean asc) {
		mAscending = asc;
	}

	protected abstract int comp(File lhs, File rhs);

	public int compare(File lhs, File rhs) {
		return mAscending ? comp(lhs, rhs) : comp(rhs, lhs);
	}
}
