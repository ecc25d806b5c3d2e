package calrinor.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

/**
 * Utility for parsing through directories
 *
 */
public class DirectoryUtil {
	
	public static void recurseDirectory(List<File> list, File path, FileFilter filter) {
		recurseDirectory(list, path, filter, -1);
	}
	
	/**
	 * Recurse a directory structure looking for files which match the provided filter.
	 * Directories themselves are not added to the list, but the 
	 * contained files within the directories will be matched and added to the list.
	 * @param list List of files to which matching files will be added
	 * @param path Path to directory where this method will operate
	 * @param filter Filter used to determine which files are added to the list
	 * @param maxDepth Depth of recursion required. When a value of -1 is provided, all levels are searched.
	 */
	public static void recurseDirectory(List<File> list, File path, FileFilter filter, int maxDepth) {
		// The filter also decides which directories are descended into. A directory it rejects is
		// never searched.
		File[] files = path.listFiles(filter);
		if(files != null) {
			for(File f : files) {
				if(f.isDirectory()) {
					// Recurse file trees
					// Any level above zero will be decremented by one
					if(maxDepth != 0) {
						// With depth 1, only one level of subdirectories is searched. A negative
						// depth is passed on unchanged, so it never reaches zero.
						recurseDirectory(list, f, filter, (maxDepth > 0 ? maxDepth-1 : maxDepth));
					}
				} else {
					list.add(f);
				}
			}
		}
	}
	
	/**
	 * The path itself is deleted after its filtered contents. The result of delete is ignored, so
	 * a directory still holding rejected entries stays in place.
	 */
	public static void deleteFiles(File path, FileFilter filter) throws IOException {
		if(path.isDirectory()) {
			for(File sub : path.listFiles(filter)) {
				deleteFiles(sub, filter);
			}
		}
		path.delete();
	}
}
