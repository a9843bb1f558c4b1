/*
 * Zips a folder tree into one archive and unzips such an archive back into a folder, using a
 * private recursive walk for zipping and a shared buffered copy loop for both directions.
 */
package com.bravoto.bbddbackup.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.attribute.FileTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtility {

	/**
	 * Zips the contents of the folder into zipFile. Entry names are relative to the folder, so
	 * unzipping into another folder gives back the same tree; empty subfolders are kept. Files keep
	 * their modification time to the second, which rsync compares when a partial backup is made
	 * against an unzipped copy.
	 */
	public static void zipDirectory(File directory, File zipFile) throws IOException {
		// The stream is closed in the finally block even if the walk fails part way, so the file
		// handle is always released, but a partly written archive is left on disk.
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			zip(directory, "", zos);
		} finally {
			zos.close();
		}
	}

	private static void zip(File directory, String prefix, ZipOutputStream zos) throws IOException {
		// listFiles returns null when the path is not a readable folder, and an empty array for an
		// empty one, so only an unreadable folder raises the error.
		File[] files = directory.listFiles();
		if (files == null) {
			throw new IOException("no se puede leer el directorio " + directory);
		}
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				// The trailing "/" is what makes ZipEntry.isDirectory true in unzip, and writing
				// this entry before recursing is what keeps empty subfolders.
				zos.putNextEntry(new ZipEntry(name + "/"));
				zos.closeEntry();
				zip(file, name + "/", zos);
			} else {
				ZipEntry entry = new ZipEntry(name);
				// The time must be set before putNextEntry, because the local entry header is
				// written at that moment.
				entry.setLastModifiedTime(FileTime.fromMillis(file.lastModified()));
				zos.putNextEntry(entry);
				InputStream in = new FileInputStream(file);
				try {
					copy(in, zos);
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
		}
	}

	/**
	 * Unzips zipFile into the folder, creating it and any subfolders as needed; files get back
	 * their modification time.
	 */
	public static void unzip(File zipFile, File directory) throws IOException {
		directory.mkdirs();
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(directory, entry.getName());
				String base = directory.getCanonicalPath();
				String target = file.getCanonicalPath();
				// The separator is appended so that a sibling such as /data/x2 does not count as
				// inside /data/x; an entry named "../y" under /data/x resolves to /data/y and is
				// rejected.
				if (!target.equals(base) && !target.startsWith(base + File.separator)) {
					throw new IOException("entrada fuera del directorio: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are created here because a file entry may come before, or
					// without, its own folder entry.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						copy(zis, out);
					} finally {
						out.close();
					}
					if (entry.getLastModifiedTime() != null) {
						file.setLastModified(entry.getLastModifiedTime().toMillis());
					}
				}
				zis.closeEntry();
			}
		} finally {
			zis.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
	}
}
