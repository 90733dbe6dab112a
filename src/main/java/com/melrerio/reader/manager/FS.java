/*
 * Resolves paths under one app folder on external storage and uses them to open streams, create
 * folders, check existence and read sizes, with audio helpers that prefix an audio folder, a
 * module and a file name. The single instance is built on the first getInstance call and sets the
 * shared root folder. If external storage is mounted, it creates that folder when absent;
 * otherwise it logs and shows a long toast. Every audio helper builds its path with pathJoin
 * before delegating to the plain method, which resolves it against that root.
 */
package com.melrerio.reader.manager;

import android.os.Environment;
import android.widget.Toast;

import com.melrerio.reader.App;
import com.melrerio.reader.util.Zlog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FS {

	private static final String APP_DIR = "acme_reader";
	/**
	 * Static but assigned only in the constructor, so it is set once getInstance has run, and it
	 * stays null when storage was not mounted.
	 */
	private static File appDirFile;
	private static final String AUDIO_DIR = "audio";

	public FileInputStream getFIS(String path) throws FileNotFoundException {
		File f = new File(appDirFile, path);
		FileInputStream fis = new FileInputStream(f);
		return fis;
	}

	public FileInputStream getAudioFIS(String module, String name)
			throws FileNotFoundException {
		return getFIS(pathJoin(AUDIO_DIR, module, name));
	}

	public FileOutputStream getFOS(String path) throws FileNotFoundException {
		File f = new File(appDirFile, path);
		FileOutputStream fos = new FileOutputStream(f);
		return fos;
	}

	public FileOutputStream getAudioFOS(String module, String name)
			throws FileNotFoundException {
		return getFOS(pathJoin(AUDIO_DIR, module, name));
	}

	/**
	 * mkdirs returns false when the folder already exists as well as when creation fails, so the
	 * result alone cannot tell the two apart.
	 */
	public boolean makeDir(String relativePath) {
		File dir = new File(appDirFile, relativePath);
		return dir.mkdirs();
	}

	public boolean makeAudioDir(String module) {
		return makeDir(pathJoin(AUDIO_DIR, module));
	}

	public boolean exist(String path) {
		return new File(appDirFile, path).exists();
	}

	public boolean existAudioModule(String path) {
		return exist(pathJoin(AUDIO_DIR, path));
	}

	public boolean existAudioFile(String module, String file) {
		return exist(pathJoin(AUDIO_DIR, module, file));
	}

	/**
	 * A missing file and an empty file both give 0.
	 */
	public long getSize(String path) {
		File f = new File(appDirFile, path);
		return f.exists() ? f.length() : 0;
	}

	public long getAudioSize(String module, String file) {
		return getSize(pathJoin(AUDIO_DIR, module, file));
	}

	public File getFile(String path) {
		return new File(appDirFile, path);
	}

	public File getAudioFile(String module, String name) {
		return getFile(pathJoin(AUDIO_DIR, module, name));
	}

	private FS() {

		if (sdcardReadable()) {
			File sdroot = Environment.getExternalStorageDirectory();
			appDirFile = new File(sdroot.getAbsolutePath(), APP_DIR);
			if (!appDirFile.exists()) {
				if (appDirFile.mkdirs()) {
					// DO NOTHING
				} else {
					Zlog.e("Create app root folder failed!!");
				}
			}
		} else {
			Zlog.e("SD Card not readable, FS not available");
			Toast.makeText(App.appInstance(),
					"SD card not available, please turn on SD card to use this app",
					Toast.LENGTH_LONG).show();
		}

	}

	public static FS getInstance() {
		return InstanceHolder.instance;
	}

	public boolean sdcardReadable() {
		String status = Environment.getExternalStorageState();
		return status.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * A separator goes before each later part, and null parts after the first are skipped. For
	 * example, (audio, m1, null, a.mp3) gives audio/m1/a.mp3 where the separator is /. A null
	 * array gives the separator alone.
	 */
	public static String pathJoin(String... path) {
		if (path != null) {

			StringBuilder sb = new StringBuilder(path[0]);
			for (int i = 1; i < path.length; i++) {
				if (path[i] != null) {
					sb.append(File.separator).append(path[i]);
				}
			}
			return sb.toString();
		} else {
			return File.separator;
		}
	}

	private static class InstanceHolder {
		public static FS instance = new FS();
	}
}
