/*
 * Extracts a zip file from disk into a directory, entry by entry, through one ZipInputStream and
 * one shared buffer.
 */
package com.ixberix.cmaflashcard.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压资源包
 */
public class UnzipManager {

	private Context context;

	public UnzipManager(Context context) {
		this.context = context;
	}

	/** 将 zipPath 解压到目录 dir */
	public void unzip(String zipPath, String dir) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
		try {
			// Each entry's canonical path is compared with the target directory's. An entry whose
			// path does not begin with it stops the whole extraction with an IOException, and
			// files already written stay.
			String root = new File(dir).getCanonicalPath();
			byte[] buf = new byte[4096];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				if (!file.getCanonicalPath().startsWith(root)) {
					throw new IOException("bad entry " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are created for files whose directory entries are absent or come
				// later in the archive.
				file.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(file);
				int len;
				// read returns -1 at the end of the current entry, so this loop copies exactly one
				// entry.
				while ((len = zis.read(buf)) != -1) {
					fos.write(buf, 0, len);
				}
				fos.close();
			}
		} finally {
			// The stream is closed on success and on error.
			zis.close();
		}
	}
}
