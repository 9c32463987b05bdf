/*
 * Shows a full-size image for a UserShare passed in the intent under "userShareObj", using files
 * in MyConfig.cachePath named after the share's picture names. If the large image is already
 * cached, it is decoded and shown at once and the progress bar is hidden. Otherwise the cached
 * thumbnail, if there is one, is shown while ImageTask fetches the large image on a background
 * thread, caches it and swaps it in on the main thread. A failed fetch leaves the thumbnail and
 * the progress bar as they are.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvarel.zalmeto.bean.UserShare;
import com.torvarel.zalmeto.common.MyConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ShowBigPicActivity extends BaseActivity {
	private LinearLayout lyProgressBar;
	private ImageView imgShow;
	private UserShare userShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_big_pic);
		// userShare must not be null, because initdata dereferences it straight away.
		userShare = (UserShare) getIntent().getSerializableExtra("userShareObj");
		imgShow = (ImageView) findViewById(R.id.imgShow);
		lyProgressBar = (LinearLayout) findViewById(R.id.lyProgressBar);
		initdata();
	}

	private void initdata() {
		// Creates the cache directory so downloadImage has a folder to write the fetched image
		// into.
		File savePath = new File(MyConfig.cachePath);
		if (!savePath.exists()) {
			savePath.mkdirs();
		}
		try {
			File vImageFile1 = new File(MyConfig.cachePath+ userShare.getPic1());
			if (vImageFile1.exists()) {
				FileInputStream fis = new FileInputStream(vImageFile1);
				// file转bitmap对象
				Bitmap bm = BitmapFactory.decodeStream(fis);
				fis.close();
				imgShow.setImageBitmap(bm);
				lyProgressBar.setVisibility(View.GONE);
			}
			else {
				// Large image not cached: show the thumbnail if it is, and fetch the large image;
				// the progress bar stays visible until that arrives.
				File vImageFile2 = new File(MyConfig.cachePath+ userShare.getPic1S());
				if (vImageFile2.exists()) {
					FileInputStream fis = new FileInputStream(vImageFile2);
					// file转bitmap对象
					Bitmap bm = BitmapFactory.decodeStream(fis);
					fis.close();
					imgShow.setImageBitmap(bm);
				}
				// Passes the URL first and the file name second; doInBackground reads them as
				// params[0] and params[1].
				new ImageTask().execute(userShare.getPic1Url(),userShare.getPic1()); // 先显示缩略图，再异步加载大图
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 异步加载大图，优先读取本地缓存，否则下载并缓存
	 * 
	 */
	class ImageTask extends AsyncTask<String, Void, BitmapDrawable> {
		private String imageUrl;
		private String imgName;

		@Override
		protected BitmapDrawable doInBackground(String... params) {
			imageUrl = params[0];// 地址,即图片的URL
			imgName = params[1];
			Bitmap bitmap = null;
			try {
				// Decodes the cached file if it exists and downloads otherwise; a decode failure
				// on either path leaves bitmap null.
				File vImageName = new File(MyConfig.cachePath + imgName);

				if (!vImageName.exists()) {
					bitmap = downloadImage();
				} else {
					FileInputStream fis = new FileInputStream(vImageName);
					// file转bitmap对象
					bitmap = BitmapFactory.decodeStream(fis);
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// A null bitmap from a failed decode or download becomes a null result, which
			// onPostExecute ignores.
			if (bitmap == null) {
				return null;
			} else {
				return new BitmapDrawable(getResources(), bitmap);
			}
		}
		@Override
		protected void onPostExecute(BitmapDrawable result) {
			// Only a non-null result replaces the thumbnail and hides the progress bar.
			if (imgShow != null && (result != null)) {
				imgShow.setImageDrawable(result);
				lyProgressBar.setVisibility(View.GONE);
			}
		}
		private Bitmap downloadImage() {
			Bitmap bitmap = null;
			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection) new URL(imageUrl).openConnection();
				// 30 * 1000 ms gives 30 seconds for connecting and another 30 for reading.
				con.setConnectTimeout(30 * 1000);
				con.setReadTimeout(30 * 1000);
				bitmap = BitmapFactory.decodeStream(con.getInputStream());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
			if ((bitmap != null)) {
				try {
					File vImageName = new File(MyConfig.cachePath + imgName);

					// Writes only when no file exists yet, so an existing cache entry is never
					// overwritten; quality 100 is the highest JPEG setting.
					if (!vImageName.exists()) {
						FileOutputStream fos = new FileOutputStream(
								vImageName);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return bitmap;
		}

	}
}
