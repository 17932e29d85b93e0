package com.renridor.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyroza.nadmediatuner.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

	/**
	 * Copies the how-to guide (raw/howto) to a file that a PDF viewer can read, and returns the
	 * intent that opens it.
	 */
	public static Intent getPdfFileIntent(Context context) throws IOException {
		File file = new File(context.getExternalFilesDir(null), "howto.pdf");
		InputStream in = context.getResources().openRawResource(R.raw.howto);
		FileOutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/pdf");
		return intent;
	}
}
