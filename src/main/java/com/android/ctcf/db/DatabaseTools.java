/*
 * Places the database bundled as a raw resource into the app's databases directory on first run,
 * so later opens find a ready file. delete removes that file, so the next init copies it again.
 * The path is built from the system data directory and the package name.
 */
package com.android.ctcf.db;

import android.content.Context;
import android.os.Environment;

import com.android.ctcf.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 输出软件自带数据库。
 */
public class DatabaseTools {

	public static final int VERSION = 2;

	public static final String DATABASE_NAME = "ctcf_loan";

	private static final String DATABASE_PATH = Environment.getDataDirectory().getAbsolutePath() + "/data/com.android.ctcf/databases";

	public static void delete() {
		File file = new File(DATABASE_PATH + "/" + DATABASE_NAME);
		if (file.exists()) {
			file.delete();
		}
	}

	public static void init(Context context) {
		checkDatabase(context, DATABASE_NAME, R.raw.loan);
	}

	public static void checkDatabase(Context context, String databaseName, int rawID) {
		try {
			File databaseDir = new File(DATABASE_PATH);
			if (!databaseDir.exists()) {
				// mkdir makes only the last directory, so its parents must already exist.
				databaseDir.mkdir();
			}

			String databaseFilename = DATABASE_PATH + "/" + databaseName;
			File databaseFile = new File(databaseFilename);
			// An existing file is kept as it is, even if it came from an older bundle; only delete
			// forces a fresh copy.
			if (!(databaseFile.exists())) {
				InputStream is = context.getResources().openRawResource(rawID);
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(databaseFilename);
					byte[] buffer = new byte[81920];
					int count = 0;
					// Copies in blocks of up to 81920 bytes until read reports no more data.
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
					}
				} finally {
					if (fos != null) {
						fos.close();
					}
					is.close();
				}
			}
		} catch (Exception e) {
			// Any failure is printed and a partly written file removed, so the next start copies
			// the database again.
			e.printStackTrace();
			new File(DATABASE_PATH + "/" + databaseName).delete();
		}
	}
}
