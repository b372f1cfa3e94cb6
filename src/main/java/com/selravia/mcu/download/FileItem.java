/*
 * One directory entry shown by FileListAdapter, with the selection flag that its row checkbox
 * sets.
 */
package com.selravia.mcu.download;

import java.io.File;

public class FileItem {
	public File file;
	public boolean selected;
	final FileListAdapter adapter;
	
	public FileItem(FileListAdapter adapter) {
		this.adapter = adapter;
	}

}
