/*
 * Lists either the subdirectories or the plain files under a child path of a base directory,
 * sorted by path. Folders named .svn are left out of directory listings. An empty array replaces
 * null, so callers can loop over the result without checks.
 */
package calrinor.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class DirectoryListing {
	private File directory;

	private FileFilter directoryFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			if (file.isFile())
				return false;
			if (file.getName().equals(".svn"))
				return false; // hide Subversion folders
			return true;
		}
	};

	private FileFilter fileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isFile();
		}
	};

	public void setDirectory(File directory) {
		this.directory = directory;
	}
	public File getDirectory() {
		return directory;
	}

	public File[] getList(String child, FileFilter filter) {
		File subdir = new File(directory, child);
		// get the filtered directory listing:
		File[] files = subdir.listFiles(filter);
		// listFiles returns null when the path is not a directory or cannot be read.
		if(files==null) files = new File[0];
		Arrays.sort(files);
		return files;
	}

	public File[] getDirectories(String child) {
		return getList(child, directoryFilter);
	}

	public File[] getFiles(String child) {
		return getList(child, fileFilter);
	}
}
