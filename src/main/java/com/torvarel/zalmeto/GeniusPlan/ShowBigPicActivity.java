/*
 * Shows a shared picture at full size for the UserShare passed in the intent under "userShareObj".
 * Cached files in MyConfig.cachePath are named by getPic1 for the large image and getPic1S for the
 * small one. initdata shows the cached large image at once, or else the cached small one while
 * ImageTask loads the large one off the main thread. The task downloads it, caches it as a JPEG
 * under the large name, and onPostExecute shows it and hides the progress bar. If loading fails,
 * the small image (if any) and the progress bar stay on screen.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvarel.zalmeto.GeniusPlan2.R;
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
	private UserShare userShare;
	private ImageView imgShow;
	private LinearLayout lyProgressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_big_pic);
		userShare=(UserShare)getIntent().getSerializableExtra("userShareObj");
		imgShow=(ImageView)this.findViewById(R.id.imgShow);
		// The progress bar id comes from the R class of the mybasecode package, not this app's R.
		lyProgressBar=(LinearLayout)findViewById(com.torvarel.zalmeto.mybasecode.R.id.lyProgressBar);
		initdata();
		
	}

	/**
	 * Shows the cached large image when present. Otherwise it shows the cached thumbnail, if any,
	 * and fetches the large one in the background; the progress bar stays visible until it comes.
	 */
	private void initdata(){
		// The cache directory is created when absent, so a later download can write its file
		// there.
		File dir=new File(MyConfig.cachePath);
		if(!dir.exists()){
			dir.mkdirs();
		}
		File imgFile;
		try {
			// 如果大图缓存存在，直接显示大图，否则，先显示小图，再缓存大图。
			imgFile = new File(MyConfig.cachePath + userShare.getPic1());
			if (imgFile.exists()) {
				FileInputStream iconsFis = new FileInputStream(imgFile);
				imgShow.setImageBitmap(BitmapFactory.decodeStream(iconsFis));
				iconsFis.close();
				lyProgressBar.setVisibility(View.GONE);
			} else {
				imgFile = new File(MyConfig.cachePath + userShare.getPic1S());
				if (imgFile.exists()) {
					FileInputStream iconsFis = new FileInputStream(imgFile);
					imgShow.setImageBitmap(BitmapFactory.decodeStream(iconsFis));
					iconsFis.close();
				}
				// The task reads its two parameters by position: first the URL, then the cache
				// file name.
				ImageTask it = new ImageTask();
				it.execute(userShare.getPic1Url(), userShare.getPic1());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	class ImageTask extends AsyncTask<String, Void, BitmapDrawable> {
		
		private String imageUrl;
		private String imgName;

		@Override
		protected BitmapDrawable doInBackground(String... params) {
			
			imageUrl = params[0];
			imgName = params[1];
			Bitmap bitmap = null;
			try {
				File cacheImg = new File(MyConfig.cachePath + imgName);
				// The cache is checked again here; if the file exists by now, it is decoded and no
				// network request is made.
				if (!cacheImg.exists()) {
					bitmap = downloadImage();
				} else {
					FileInputStream iconsFis = new FileInputStream(cacheImg);
					bitmap = BitmapFactory.decodeStream(iconsFis);
					iconsFis.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			// Null means neither the download nor the cached file gave an image; onPostExecute
			// then changes nothing.
			if (bitmap == null) {
				return null;
			}
			return new BitmapDrawable(getResources(), bitmap);
		}
		@Override
		protected void onPostExecute(BitmapDrawable result) {
			if (imgShow != null && result != null) {
				imgShow.setImageDrawable(result);
				lyProgressBar.setVisibility(View.GONE);
			}
		}

		/**
		 * 将图片下载到本地时将其转换为bitmap。 1.同步方式将数据下载。2.根据下载的数据创建一个bitmap对象 3.将这个图片缓存在本地。
		 * 
		 * @return 解析后的bitmap对象。
		 */
		private Bitmap downloadImage() {
			HttpURLConnection con = null;
			Bitmap bitmap = null;
			try {
				URL url = new URL(imageUrl);
				con = (HttpURLConnection) url.openConnection();
				// Both connect and read timeouts are 30000 ms, so each phase of a stalled request
				// ends after 30 seconds.
				con.setConnectTimeout(30000);
				con.setReadTimeout(30000);
				// decodeStream gives null for data it cannot decode; then nothing is cached and
				// null is returned.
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

			if (bitmap != null) {
				try {
					File cacheImg = new File(MyConfig.cachePath + imgName);
					// An existing cache file is never overwritten; a new one is re-encoded as JPEG
					// at quality 100, whatever format was downloaded.
					if (!cacheImg.exists()) {
						FileOutputStream fos = new FileOutputStream(cacheImg);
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
