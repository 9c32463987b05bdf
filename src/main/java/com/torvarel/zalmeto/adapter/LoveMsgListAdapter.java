/*
 * Binds LoveMsg records to love_item rows, each showing the nickname, the message, the flower
 * count, the add time, a VIP badge, a sent or received label and the sender's icon. Taps on the
 * icon and on the row background go to two callbacks the host sets. Icons come from a memory
 * LruCache keyed by icon name, or from an ImageTask that loads them from disk or HTTP and sets
 * them on whichever row still carries that name as its tag. setUid chooses the direction label,
 * and addData appends rows.
 */
package com.torvarel.zalmeto.adapter;

import android.app.Activity;
import android.content.res.Resources;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.bean.LoveMsg;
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
import java.util.List;

public class LoveMsgListAdapter extends BaseAdapter {
	
	private List<LoveMsg>					loveMsgInfoList;
	protected SimpleDateFormat		simpleDateFormat =	new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private ItemClickCallBack 			itemClickCallBack;
	private ItemBgClickCallBack 		itemBgClickCallBack;
	private int 										uid														= 0;
	
	public interface ItemClickCallBack{
		
		public void returnItemClick(LoveMsg loveMsgInfo);
		
	}
	
	public interface ItemBgClickCallBack{
		
		public void returnItemBgClick(LoveMsg loveMsgInfo);
		
	}
	
	private ListView listview;
	private Activity activity;
	private LruCache<String, BitmapDrawable> mImageCache;
	
	public LoveMsgListAdapter(List<LoveMsg> loveMsgInfoList, Activity activity){
		this.loveMsgInfoList = loveMsgInfoList;
		this.activity = activity;
		// The cache budget is an eighth of the maximum heap in bytes, since sizeOf counts bitmap
		// bytes; a 64 MB heap gives 8 MB.
		int memClass = (int) Runtime.getRuntime().maxMemory() / 8;
		mImageCache = new LruCache<String, BitmapDrawable>(memClass) {

			protected int sizeOf(String key, BitmapDrawable value) {
				return value.getBitmap().getByteCount();
			}
		};
	}

	@Override
	public int getCount() {
		if(loveMsgInfoList != null){
			return loveMsgInfoList.size();
		}else{
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if(loveMsgInfoList != null){
			return loveMsgInfoList.get(position);
		}else{
			return new UserShare();
		}
	}

	@Override
	public long getItemId(int position) {
		return ((LoveMsg) getItem(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Kept from the first bind, because ImageTask uses it for resources and to find the tagged
		// icon.
		if (listview == null) {
			listview = (ListView) parent;
		}
		ViewHolder holder;
		// Child views are looked up only on inflate; a recycled row reuses the holder stored in
		// its tag.
		if(convertView == null){
	    	convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.love_item, null);
	    	holder = new ViewHolder();
	    	holder.imgVip = (ImageView)convertView.findViewById(R.id.imgVip);
	    	holder.rlBg = (RelativeLayout)convertView.findViewById(R.id.rlBg);
	    	holder.show_icon = (ImageView)convertView.findViewById(R.id.img_show_icon);
	    	holder.tvNickName = (TextView)convertView.findViewById(R.id.tvNickName);
	    	holder.summary = (TextView)convertView.findViewById(R.id.summary);
	    	holder.tvFlowerNum = (TextView)convertView.findViewById(R.id.tvFlowerNum);
	    	holder.tvType = (TextView)convertView.findViewById(R.id.tvType);
	    	holder.tvAddTime = (TextView)convertView.findViewById(R.id.tvAddTime);
	    	convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final LoveMsg loveMsg = loveMsgInfoList.get(position);
		// VIP badge is shown when ifFirstPay is 0 and hidden otherwise, as rows are recycled.
		if(loveMsg.getIfFirstPay() == 0){
			holder.imgVip.setVisibility(View.VISIBLE);
		}else{
			holder.imgVip.setVisibility(View.GONE);
		}
		holder.tvNickName.setText(loveMsg.getNickName());
		// An empty nickname hides the view, and the else branch shows it again on recycled rows.
		if(loveMsg.getNickName().equals("")){
			holder.tvNickName.setVisibility(View.GONE);
		}else{
			holder.tvNickName.setVisibility(View.VISIBLE);
		}
		
		holder.summary.setText(loveMsg.getMessage());
		// ImageTask's onPostExecute searches for this tag, so a recycled row that now carries
		// another name won't receive a late image meant for this one.
		holder.show_icon.setTag(loveMsg.getUserIconS());
		// Listeners are set again on each bind so that they capture this position's message and
		// not the one a recycled row showed before.
		holder.show_icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(itemClickCallBack != null){
					itemClickCallBack.returnItemClick(loveMsg);
				}
			}
		});
		holder.rlBg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(itemBgClickCallBack != null){
					itemBgClickCallBack.returnItemBgClick(loveMsg);
				}
			}
		});
		
		// A matching fromUid gives the 发出 (sent) label, and anything else gives 收到 (received).
		// Before setUid, uid is 0, so messages with fromUid 0 read as sent.
		if(loveMsg.getFromUid() == uid){
			holder.tvType.setText("<-（发出）");
		}else{
			holder.tvType.setText("->（收到）");
		}
		
		
		Resources res = activity.getResources();
		// Sets the default icon first, so a recycled row doesn't show the previous message's
		// picture while its own loads.
		holder.show_icon.setImageDrawable((BitmapDrawable)res.getDrawable(R.drawable.default_icon));
		
		// A cache hit sets the drawable at once. On a miss, a name equal to "" or to the text
		// "null" keeps the default, and any other name starts a task with the URL and that name as
		// the key.
		if(mImageCache.get(loveMsg.getUserIconS()) != null && !loveMsg.getUserIconS().equals("")){
			holder.show_icon.setImageDrawable(mImageCache.get(loveMsg.getUserIconS()));
		}else if(!loveMsg.getUserIconS().equals("null") && !loveMsg.getUserIconS().equals("")){
			new ImageTask().execute(loveMsg.getUserIconSUrl(), loveMsg.getUserIconS());
		}
		
		// addTime is in seconds. Multiplying by 1000L in long arithmetic gives milliseconds for
		// Date: 90 becomes 90 000 ms, and values above 2 147 483 don't overflow int.
		holder.tvAddTime.setText("" + simpleDateFormat.format(new Date(loveMsg.getAddTime() * 1000L)));
		holder.tvFlowerNum.setText("" + loveMsg.getFlowerNum());
	    	return convertView;
	}

	class ViewHolder {
		
		RelativeLayout rlBg;
		ImageView show_icon;
		TextView summary;
		TextView tvNickName;
		TextView tvFlowerNum;
		TextView tvAddTime;
		TextView tvType;
		ImageView imgVip;

	}
	
	/**
	 * params[0] is the URL and params[1] is the icon name, used as both the file name under
	 * MyConfig.cachePath and the cache key. A file that exists is decoded, otherwise the image is
	 * downloaded, and null comes back on failure.
	 */
	class ImageTask extends AsyncTask<String, Void, BitmapDrawable> {
		private String imageUrl;
		private String imgName;

		@Override
		protected BitmapDrawable doInBackground(String... params) {
			Bitmap bitmap = null;
			this.imageUrl = params[0];
			this.imgName = params[1];
			try{
				File file = new File(MyConfig.cachePath + imgName);
				if(!file.exists()){
					bitmap = this.downloadImage();
				}else{
					FileInputStream fis = new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(fis);
					fis.close();
				}
			}catch(IOException ie){
				ie.printStackTrace();
			}
			// 当任务执行完后，对返回的图片进行缓存
			if(bitmap == null){
				return null;
			}else{
				BitmapDrawable dlImg = new BitmapDrawable(listview.getResources(), bitmap);
				// An entry already cached under this name is kept rather than replaced.
				if (mImageCache.get(imgName) == null) {
					mImageCache.put(imgName, dlImg);
				}
				return dlImg;
			}
		}

		@Override
		protected void onPostExecute(BitmapDrawable bitmapDrawable) {
			// 通过Tag找到我们需要的 ImageView，如果该ImageView所在的item已被移出了
			// 屏幕范围，久则只需要将该bitmapDrawable对象缓存即可。
			ImageView imageView = (ImageView) listview.findViewWithTag(imgName);
			// Null when the row has scrolled away or its icon now carries another tag; the
			// drawable then stays only in the cache.
			if (imageView != null && bitmapDrawable != null) {
				imageView.setImageDrawable(bitmapDrawable);
			}
		}

		/**
		 * 建立HTTP请求，并获得 Bitmap 对象。
		 * 
		 * @return 解析后的 Bitmap 对象
		 */
		private Bitmap downloadImage() {
			HttpURLConnection con = null;
			Bitmap bitmap = null;
			try {
				URL url = new URL(imageUrl);
				con = (HttpURLConnection) url.openConnection();
				// Connect and read each time out after 30 000 ms; a failure is logged and returns
				// null.
				con.setConnectTimeout(30 * 1000);
				con.setReadTimeout(30 * 1000);
				bitmap = BitmapFactory.decodeStream(con.getInputStream());
			} catch (MalformedURLException mue) {
				mue.printStackTrace();
			} catch (IOException ie) {
				ie.printStackTrace();
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
			
			if(bitmap != null){
				try{
					File file = new File(MyConfig.cachePath + imgName);
					// Written as JPEG at quality 100 only when absent, so later loads of this name
					// read from disk.
					if(!file.exists()){
						FileOutputStream fos = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
						fos.close();
					}
				}catch(IOException ie){
					ie.printStackTrace();
				}
			}
			return bitmap;
		}

	}
	
	/**
	 * Clears in place without notifying; the redraw comes from the next addData.
	 */
	public void clearData(){
		this.loveMsgInfoList.clear();
	}

	/**
	 * Appends every message and notifies once, after the loop.
	 */
	public void addData(List<LoveMsg> addLoveMsgInfoList){
		for(LoveMsg loveMsgInfo : addLoveMsgInfoList){
			this.loveMsgInfoList.add(loveMsgInfo);
		}
		notifyDataSetChanged();
	}

	public void setUid(int uid){
		this.uid = uid;
	}
	
	public void setItemClickCallBack(ItemClickCallBack itemClickCallBack) {
		this.itemClickCallBack = itemClickCallBack;
	}
	
	public void setItemBgClickCallBack(ItemBgClickCallBack itemBgClickCallBack) {
		this.itemBgClickCallBack = itemBgClickCallBack;
	}

}
