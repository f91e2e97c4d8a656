/*
 * Keeps one file in the app cache directory under a main name with a single backup. create makes a
 * temp file to write into, commit moves the current main to the backup name and then the temp file
 * to main, and get returns main, else backup, else null.
 */
package jp.co.syrator.carewing2;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class SafeFile {
	
	public File create(Context context) throws IOException{
		return File.createTempFile("temp", null, context.getCacheDir());
	}
	
	public void commit(File src, String main, String backup, Context context){
		File cacheDir = context.getCacheDir();
		
		File backupFile = new File(cacheDir, backup);
		backupFile.delete();
		
		File mainFile = new File(cacheDir, main);
		if(mainFile.exists()){
			mainFile.renameTo(backupFile);
		}
		src.renameTo(new File(cacheDir, main));
	}
	
	public File get(String main, String backup, Context context){
		File cacheDir = context.getCacheDir();
		
		File mainFile = new File(cacheDir, main);
		if(mainFile.exists()){
			return mainFile;
		}
		else{
			File backupFile = new File(cacheDir, backup);
			if(backupFile.exists()){
				return backupFile;
			}
		}
		
		return null;
	}
}
