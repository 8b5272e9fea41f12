/*
 * Unpacks the game data from the APK on first launch, then starts Main on the disc image. If
 * layxj.iso already exists in this package's obb folder, init jumps straight to Main. Otherwise it
 * creates the folders, shows the progress dialog and runs CopyFromAssets, which copies the image
 * plus the PSP asset tree off the UI thread. A Handler then dismisses the dialog and either jumps
 * or finishes.
 */
package com.sky;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {

	String PSPPATH = Environment.getExternalStorageDirectory().getPath();
	String DATAPATH;
	ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setTheme(android.R.style.Theme_Black);

		DATAPATH = Environment.getExternalStorageDirectory().getPath()
				+ "/Android/obb/" + this.getPackageName();
		init();

	}

	/**
	 * Streams one asset to des/filename in 1024-byte chunks; des must already exist. Any exception
	 * is printed and turns into false.
	 */
	private Boolean CopyAssetsFile(String filename, String des) {
		boolean isSuccess = true;

		AssetManager assets = this.getAssets();
		String newFileName = des + "/" + filename;
		try (InputStream in = assets.open(filename);
				OutputStream out = new FileOutputStream(newFileName)) {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} catch (Exception e) {
			isSuccess = false;
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Treats a non-empty asset listing as a directory: it mirrors the directory under des and
	 * recurses into each child, stopping at the first failure. An empty listing is treated as a
	 * file and copied.
	 */
	private Boolean CopyAssetsDir(String src, String des) {
		boolean isSuccess = true;
		String[] files;
		try {
			files = this.getResources().getAssets().list(src);
		} catch (IOException e) {
			return false;
		}

		if (files.length != 0) {
			File dir = new File(des + "/" + src);
			if (!dir.exists())
				dir.mkdir();
			for (int i = 0; i < files.length; i++) {
				isSuccess = CopyAssetsDir(src + "/" + files[i], des);
				if (!isSuccess)
					break;
			}
		} else {
			isSuccess = CopyAssetsFile(src, des);
		}
		return isSuccess;
	}

	public void init() {
		// The image's presence alone decides whether unpacking is skipped.
		File file = new File(DATAPATH + "/layxj.iso");
		if (file.exists()) {
			jump();
		} else {
			String obb = Environment.getExternalStorageDirectory().getPath()
					+ "/Android/obb/";
			File obbfile = new File(obb);
			// mkdir makes a single level, so the obb parent is created before the package folder
			// inside it.
			if (!obbfile.exists())
				obbfile.mkdir();
			File datafile = new File(DATAPATH);
			if (!datafile.exists())
				datafile.mkdir();
			progressDialog = ProgressDialog.show(MainActivity.this, "正在解压数据包",
					"请稍候...");
			new CopyFromAssets().execute("");
		}
	}

	public void jump() {

		String game_path = Environment.getExternalStorageDirectory()
				+ "/Android/obb/" + this.getPackageName() + "/layxj.iso";

		Intent intent = new Intent(MainActivity.this, Main.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("flag", "1");
		intent.setData(Uri.parse(game_path));
		startActivity(intent);
		finish();
	}

	class CopyFromAssets extends AsyncTask<String, Integer, Integer> {

		/**
		 * The handler is built while init runs on the UI thread, so the dialog, the toasts and
		 * jump run there too.
		 */
		private Handler handler = new Handler() {
			public void handleMessage(Message message) {
				switch (message.what) {
				case 1:
					progressDialog.dismiss();
					Toast.makeText(MainActivity.this, "数据包解压完成,祝您游戏愉快！",
							Toast.LENGTH_SHORT).show();
					jump();
					break;
				case 0:
					progressDialog.dismiss();
					Toast.makeText(MainActivity.this, "数据包解压失败",
							Toast.LENGTH_SHORT).show();
					finish();
					break;
				}
			}
		};

		@Override
		protected Integer doInBackground(String... params) {
			try {
				// The non-short-circuit & runs the PSP copy even when the image copy fails.
				boolean isSuccess = CopyAssetsFile("layxj.iso", DATAPATH)
						& CopyAssetsDir("PSP", PSPPATH);
				// A partly unpacked pack must not leave layxj.iso, whose presence skips unpacking.
				if (!isSuccess)
					new File(DATAPATH + "/layxj.iso").delete();
				Message mes = new Message();
				mes.what = isSuccess ? 1 : 0;
				handler.sendMessage(mes);
				return 1;
			} catch (Exception e) {
				return 0;
			}

		}
	}

}
