/*
 * Copies one file's bytes into another through an 8 KB buffer, closing both streams even when a
 * read or write throws.
 */
package com.obnonor.iProSecu2.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/**
	 * Copies src over dst. A missing folder or an unwritable dst throws FileNotFoundException.
	 */
	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			// dst is opened only after src, so a missing src leaves dst untouched; the nested
			// finally blocks close out before in.
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
