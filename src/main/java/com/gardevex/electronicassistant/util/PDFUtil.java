package com.gardevex.electronicassistant.util;

import java.io.File;

public class PDFUtil {
	/**
	 * Deletes the PDF files in dir and in the folders below it; other files stay.
	 */
	public static void refreshFileList(String dir) {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				refreshFileList(file.getPath());
			} else if (file.getName().toLowerCase().endsWith(".pdf")) {
				file.delete();
			}
		}
	}
}
