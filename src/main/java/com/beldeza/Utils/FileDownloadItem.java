/*
 * Public fields with no logic; any of them may be null until set.
 */
package com.beldeza.Utils;

/**
 * One entry of the local ".names" index: the file's name in SlideShowCreator, the remote url it
 * came from and the name shown for it.
 */
public class FileDownloadItem {
	public String name;
	public String url;
	public String showname;
}
