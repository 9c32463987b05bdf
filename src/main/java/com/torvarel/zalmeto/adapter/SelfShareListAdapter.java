/*
 * Adapter that fills a ListView with a user's own shares: nickname, content, like count, post time
 * and a VIP badge, plus an avatar and one share thumbnail. Each image is looked up first in an
 * in-memory LruCache keyed by image name, then in a file under MyConfig.cachePath, and only then
 * downloaded over HTTP by an ImageTask. A download is saved to disk and to the memory cache. Each
 * ImageView is tagged with its image name so that a finished task can find the row that still
 * wants that image.
 */
package com.torvarel.zalmeto.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.bean.UserShare;
import com.torvarel.zalmeto.common.MyConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelfShareListAdapter extends BaseAdapter {

	private List<UserShare> shareInfoList; // 总数据集
	private Activity activity;// 当前布局
	private ListView listview;// 当前listview对象
	protected SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");// 数据格式

	private Map<Integer, View> shareMap = new HashMap<Integer, View>();
	private UserShare userShare = null;
	private LruCache<String, BitmapDrawable> mImageCache;// 图片的LruCache
	protected SharedPreferences commonUserInfoSp; // 用户信息缓存数据类
	protected int ifFirstPay = 1;

	/**
	 * 构造函数，初始化一些数据
	 * 
	 * @param shareInfoList
	 * @param activity
	 */
	public SelfShareListAdapter(List<UserShare> shareInfoList, Activity activity) {
		// The preference is read once, and 1 is used when the key is absent.
		commonUserInfoSp = activity.getSharedPreferences("userInfo", activity.MODE_PRIVATE);
		ifFirstPay = commonUserInfoSp.getInt("ifFirstPay", 1);
		this.shareInfoList = shareInfoList;
		this.activity = activity;
		// The cache budget is one eighth of the heap limit in bytes, and sizeOf counts bitmap
		// bytes, so both use the same unit; a 256 MB limit gives a 32 MB cache.
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		int cacheSize = maxMemory / 8;
		mImageCache = new LruCache<String, BitmapDrawable>(cacheSize) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				return value.getBitmap().getByteCount();
			}
		};
	}

	@Override
	public int getCount() {
		// A null list shows zero rows instead of throwing.
		return (shareInfoList != null) ? shareInfoList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (shareInfoList != null) ? shareInfoList.get(position) : new UserShare();
	}

	@Override
	public long getItemId(int position) {

		// The id comes from the share through getItem, so a null list yields the id of an empty
		// UserShare.
		return ((UserShare) getItem(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 保存ListView引用，供异步任务按tag查找控件
		if (listview == null) {
			// The parent is kept because ImageTask needs it for findViewWithTag and getResources;
			// no task is started before the first getView call.
			listview = (ListView) parent;
		}

		ViewHolder holder;
		if (convertView == null) {
			// 填充自定义行布局
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_item_self, null);
			holder = new ViewHolder();
			holder.imgVip = (ImageView) convertView.findViewById(R.id.imgVip);
			holder.show_icon = (ImageView) convertView.findViewById(R.id.img_show_icon);
			holder.pic1s = (ImageView) convertView.findViewById(R.id.img_show_pic1s);
			holder.tvNickName = (TextView) convertView.findViewById(R.id.tvNickName);
			holder.summary = (TextView) convertView.findViewById(R.id.summary);
			holder.tvLoveNum = (TextView) convertView.findViewById(R.id.tvLoveNum);
			holder.tvDelete = (TextView) convertView.findViewById(R.id.tvDelete);
			holder.tvAddTime = (TextView) convertView.findViewById(R.id.tvAddTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 获取当前要显示的分享
		UserShare userShare = shareInfoList.get(position);
		// The VIP badge appears only when the share's ifFirstPay is 0.
		if (userShare.getIfFirstPay() == 0) {
			holder.imgVip.setVisibility(View.VISIBLE);
		} else {
			holder.imgVip.setVisibility(View.GONE);
		}
		// 为控件赋值
		holder.tvNickName.setText(userShare.getNickName());
		holder.summary.setText(userShare.getContent());
		// The tags are set before any task starts, so a recycled row gets the new image names and
		// a late result for its old names finds no view.
		holder.show_icon.setTag(userShare.getUserIconS());
		holder.pic1s.setTag(userShare.getPic1S());

		holder.tvLoveNum.setText("" + userShare.getLoveNum());
		// addTime is in seconds; multiplying by the long 1000L gives milliseconds without int
		// overflow, so 1700000000 becomes 1700000000000.
		holder.tvAddTime.setText("" + simpleDateFormat.format(new Date(userShare.getAddTime() * 1000L)));

		// 设置链接头像，防止延时加载，覆盖上一个数据
		holder.show_icon.setImageResource(R.drawable.default_icon);
		if (mImageCache.get(userShare.getUserIconS()) != null) {// 缓存渲染图片
			holder.show_icon.setImageDrawable(mImageCache.get(userShare.getUserIconS()));
			holder.show_icon.setVisibility(View.VISIBLE);
		} else if (!userShare.getUserIconS().equals("null") && !userShare.getUserIconS().equals("")) {// 异步下载图片
			new ImageTask().execute(userShare.getUserIconSUrl(), userShare.getUserIconS());
		}
		// 设置分享图片，防止延时加载，覆盖上一个数据
		holder.pic1s.setVisibility(View.GONE);
		if (mImageCache.get(userShare.getPic1S()) != null) {// 缓存渲染图片
			holder.pic1s.setImageDrawable(mImageCache.get(userShare.getPic1S()));
			holder.pic1s.setVisibility(View.VISIBLE);
		} else if (!userShare.getPic1S().equals("null") && !userShare.getPic1S().equals("")) {// 异步下载图片
			new ImageTask().execute(userShare.getPic1SUrl(), userShare.getPic1S());
		}

		return convertView;
	}

	/**
	 * shareInfoList must be non-null and modifiable, because the rows are appended in order before
	 * the list is redrawn.
	 */
	public void addData(List<UserShare> shareInfos) {
		for (UserShare userShare : shareInfos) {
			shareInfoList.add(userShare);
		}
		notifyDataSetChanged();
	}

	/**
	 * This holds the views of one row, so a recycled row skips its findViewById lookups.
	 */
	class ViewHolder {
		ImageView show_icon;// 头像
		ImageView imgVip;// vip标志
		ImageView pic1s;// 分享图片
		TextView tvNickName;// 昵称
		TextView summary;// 分享内容
		TextView tvLoveNum;// 赞的数目
		TextView tvDelete;// 删除
		TextView tvAddTime;// 添加时间
	}

	/**
	 * 异步下载图片并缓存
	 */
	class ImageTask extends AsyncTask<String, Void, BitmapDrawable> {

		// 保存图片的文件名，如
		private String imgName;// xxx.jpg

		// 缓存没有时，下载图片的连接
		private String imageUrl;

		/**
		 * parames[0] is the download URL and parames[1] is the image name, which serves as both
		 * the file name and the cache key.
		 */
		@Override
		protected BitmapDrawable doInBackground(String... parames) {
			imageUrl = parames[0];
			imgName = parames[1];
			BitmapDrawable drawable = null;
			Bitmap bitmap = null;
			try {
				File file = new File(MyConfig.cachePath + imgName);
				if (!file.exists()) {// 本地没有缓存文件时下载
					bitmap = downloadImage();
				} else {
					FileInputStream fis = new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(fis);
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// No drawable is built when the bitmap is null, so onPostExecute leaves the view as it is.
			drawable = bitmap == null ? null : new BitmapDrawable(listview.getResources(), bitmap);
			// An entry already cached under this name is kept, so two tasks for the same image do
			// not replace each other's entry.
			if (bitmap != null && mImageCache.get(imgName) == null) {
				// 缓存所有加载成功的图片
				mImageCache.put(imgName, drawable);
			}
			return drawable;
		}

		// 根据url下载图片
		private Bitmap downloadImage() {

			// Errors are only logged, and a failed download returns null.
			HttpURLConnection connection = null;

			Bitmap bitmap = null;
			try {
				URL url = new URL(imageUrl);
				connection = (HttpURLConnection) url.openConnection();
				// Both the connect timeout and the read timeout are 30 seconds, given in
				// milliseconds.
				connection.setConnectTimeout(30 * 1000); // 30秒连接超时
				connection.setReadTimeout(30 * 1000); // 30秒读取超时
				bitmap = BitmapFactory.decodeStream(connection.getInputStream());

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			// The bitmap is written as a JPEG at quality 100 only when no file exists yet; if the
			// write fails, the decoded bitmap is still returned.
			if (bitmap != null) {
				try {
					File file = new File(MyConfig.cachePath + imgName);
					if (!file.exists()) {
						FileOutputStream fos = new FileOutputStream(file);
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

		/**
		 * This runs on the UI thread. If the row has scrolled away or now carries another tag, no
		 * view is found and nothing changes, but the image stays cached for the next getView call.
		 */
		@Override
		protected void onPostExecute(BitmapDrawable result) {
			// 根据imgName为控件标记显示不一样的图片
			ImageView imageView = (ImageView) listview.findViewWithTag(imgName);
			if (imageView != null && result != null) {
				imageView.setImageDrawable(result);
				imageView.setVisibility(View.VISIBLE);
			}
		}
	}

}
