/*
 * Orders files by byte length from File.length(); the asc flag goes to FileComparator.
 */
package com.zendavel.qmusic.filemanager;

import java.io.File;

class SizeComparator extends FileComparator{
	
	public SizeComparator(boolean asc){
		super(asc);
	}
	
	protected int comp(File lhs, File rhs) {
		return Long.valueOf(lhs.length()).compareTo(rhs.length());
	}
	
}
