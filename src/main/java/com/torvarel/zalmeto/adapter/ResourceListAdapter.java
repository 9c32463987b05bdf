/*
 * Lists Resource items as rows showing a name and one of two buttons: the play button when the
 * item is free or ifFirstPay is 0, the other button otherwise. Both buttons pass the row's
 * Resource to the CommonButtonClickCallBack. An inner AsyncTask loads an image from a file under
 * MyConfig.cachePath, or downloads it and saves it there. It keeps the result in an LruCache and
 * sets it on the ImageView in the list tagged with the image name. The ListView is taken from the
 * parent of the first getView call, so the task depends on getView having run first.
 */
package com.torvarel.zalmeto.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.bean.Resource;
import com.torvarel.zalmeto.common.MyConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceListAdapter extends BaseAdapter {
	private List<Resource> resourceList;
	private Activity activity;
	protected SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	private MsgClickCallBack msgClickCallBack;
	private DeleteResourceClickCallBack deleteResourceClickCallBack;
	private IconClickCallBack iconClickCallBack;
	private PicClickCallBack picClickCallBack;
	private CommonButtonClickCallBack commonButtonClickCallBack;
	private Map<Integer, View> shareMap = new HashMap<Integer, View>();
	private ListView listview;
	private Resource resource = null;
	private Boolean msgImgShow = true;
	private Boolean deleteTvShow = false;
	private int uid = 0;
	/**
	 * The default of 1 means only free items show the play button until setIfFirstPay(0) is
	 * called.
	 */
	private int ifFirstPay = 1;

	private LruCache<String, BitmapDrawable> mImageCache;

	public ResourceListAdapter(List<Resource> resourceList, Activity activity) {
		super();
		this.resourceList = resourceList;
		this.activity = activity;
		// maxMemory is in bytes and the cache gets one eighth of it, e.g. a 256 MB heap allows 32
		// MB.
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		int cacheSize = maxMemory / 8;
		mImageCache = new LruCache<String, BitmapDrawable>(cacheSize) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				// Entries are weighed by bitmap byte count, the same unit as the limit, so
				// eviction follows memory use rather than entry count.
				return value.getBitmap().getByteCount();
			}
		};
	}

	public void setCommonButtonClickCallBack(
			CommonButtonClickCallBack commonButtonClickCallBack) {
		this.commonButtonClickCallBack = commonButtonClickCallBack;
	}

	public void setMsgClickCallBack(MsgClickCallBack msgClickCallBack) {
		this.msgClickCallBack = msgClickCallBack;
	}

	public void setIconClickCallBack(IconClickCallBack iconClickCallBack) {
		this.iconClickCallBack = iconClickCallBack;
	}

	public void setPicClickCallBack(PicClickCallBack picClickCallBack) {
		this.picClickCallBack = picClickCallBack;
	}

	public void setDeleteResourceClickCallBack(
			DeleteResourceClickCallBack deleteResourceClickCallBack) {
		this.deleteResourceClickCallBack = deleteResourceClickCallBack;
	}

	@Override
	public int getCount() {
		// A null list shows as empty, and getItem then returns a blank Resource instead of
		// failing.
		if (resourceList != null) {
			return resourceList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (resourceList != null) {
			return resourceList.get(position);
		}
		return new Resource();
	}

	@Override
	public long getItemId(int position) {
		return ((Resource) getItem(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent is cast to ListView and kept from the first call only; ImageTask uses it for
		// resources and tag lookups.
		if (listview == null)
			listview = (ListView) parent;
		ViewHolder viewHolder;
		final Resource resource = resourceList.get(position);
		// Inflation and view lookups happen only for a new row; a recycled row brings its
		// ViewHolder back through its tag.
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(parent
					.getContext());
			convertView = layoutInflater
					.inflate(R.layout.resource_item, null); // 绑定layout
			viewHolder = new ViewHolder();
			viewHolder.tvShowName = (TextView) convertView
					.findViewById(R.id.tvShowName);
			viewHolder.btnPlay = (Button) convertView
					.findViewById(R.id.btnPlay);
			viewHolder.btnNoPlay = (Button) convertView
					.findViewById(R.id.btnNoPlay);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tvShowName.setText(resource.getShowName());
		// Both visibilities are set in each branch because a recycled row may arrive in either
		// state.
		if (resource.getIfFree() == 1 || ifFirstPay == 0) {
			viewHolder.btnPlay.setVisibility(View.VISIBLE);
			viewHolder.btnNoPlay.setVisibility(View.GONE);
		} else {
			viewHolder.btnPlay.setVisibility(View.GONE);
			viewHolder.btnNoPlay.setVisibility(View.VISIBLE);	
		}
		// Listeners are replaced on every bind so that a recycled row does not keep a listener
		// holding the earlier row's Resource.
		viewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonButtonClickCallBack != null) {
					commonButtonClickCallBack.returnCommonButtonResource(resource);
				}
			}
		});
		viewHolder.btnNoPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonButtonClickCallBack != null) {
					commonButtonClickCallBack.returnCommonButtonResource(resource);
				}
			}
		});
		return convertView;
	}

	/**
	 * The list is emptied without notifying, so the view changes only on a later
	 * notifyDataSetChanged, such as the one in addData.
	 */
	public void clearData() {
		resourceList.clear();
	}
	public void setIfFirstPay(int ifFirstPay ){
		this.ifFirstPay=ifFirstPay;
	}
	/**
	 * Items are appended in order, and the list is notified once after all of them are added.
	 */
	public void addData(List<Resource> resourceList) {
		for (Resource res : resourceList) {
			this.resourceList.add(res);
		}
		notifyDataSetChanged();
	}

	class ViewHolder {
		TextView tvShowName;
		Button btnPlay;
		Button btnNoPlay;
	}

	/**
	 * Run with the image URL as the first parameter and the cache file name as the second; the
	 * name is also the ImageView tag and the cache key.
	 */
	class ImageTask extends AsyncTask<String, Void, BitmapDrawable> {
		private String imageUrl;
		private String imgName;

		@Override
		protected BitmapDrawable doInBackground(String... params) {
			imageUrl = params[0];
			imgName = params[1];
			Bitmap bitmap = null;
			try {
				File f = new File(MyConfig.cachePath + imgName);
				// The disk copy is preferred; a file that fails to decode yields a null bitmap,
				// and then nothing is cached or shown.
				if (!f.exists()) {
					bitmap = downloadImage();
				} else {
					FileInputStream fis = new FileInputStream(f);
					bitmap = BitmapFactory.decodeStream(fis);
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmap == null) {
				return null;
			}
			BitmapDrawable bd = new BitmapDrawable(listview.getResources(),
					bitmap);
			// Only the first drawable stored under a name is kept; later loads of the same name
			// still return their own drawable.
			if (mImageCache.get(imgName) == null) {
				mImageCache.put(imgName, bd);
			}
			return bd;
		}

		@Override
		protected void onPostExecute(BitmapDrawable result) {
			// This runs on the main thread; if the tagged row has scrolled away or been rebound to
			// another tag, no view is found and the image is dropped.
			ImageView iv = (ImageView) listview.findViewWithTag(imgName);
			if (iv != null && result != null)
				iv.setImageDrawable(result);
		}

		private Bitmap downloadImage() {
			HttpURLConnection con = null;
			Bitmap bitmap = null;
			try {
				URL url = new URL(imageUrl);
				con = (HttpURLConnection) url.openConnection();
				// Connect and read each time out after 30 s, and the connection is closed in
				// finally even when decoding or the request fails, which leaves the bitmap null.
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
			if (bitmap != null) {
				try {
					File f = new File(MyConfig.cachePath + imgName);
					// The image is written as JPEG at quality 100 only if no file exists yet, so
					// an existing cache file is never overwritten.
					if (!f.exists()) {
						FileOutputStream fos = new FileOutputStream(f);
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

	public interface IconClickCallBack {
		public abstract void returnIconResource(Resource resource);
	}

	public interface DeleteResourceClickCallBack {
		public abstract void returnDeleteResource(Resource resource);
	}

	public interface MsgClickCallBack {
		public abstract void returnLoveResource(Resource resource);
	}

	public interface PicClickCallBack {
		public abstract void returnPicResource(Resource resource);
	}

	/**
	 * This is the only callback the buttons in getView invoke, and the same one serves both of
	 * them.
	 */
	public interface CommonButtonClickCallBack {
		public abstract void returnCommonButtonResource(
				Resource resource);
	}

	public void setMsgImgShow(Boolean msgImgShow) {
		this.msgImgShow = msgImgShow;
	}

	public void setDeleteTvShow(Boolean deleteTvShow) {
		this.deleteTvShow = deleteTvShow;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}
}
