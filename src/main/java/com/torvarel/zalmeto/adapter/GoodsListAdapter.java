/*
 * Binds a list of Goods to course_item rows, showing the title, the type name in brackets, a
 * collect icon and, if enabled, a price. Taps on the collect image, the collect area and the
 * detail link go to callbacks the host sets. The two collect taps also flip the item's collect
 * flag and icon once a nonzero uid is set. The host changes the shared list through addData,
 * updateGoods and clearData, and an inner AsyncTask loads images from disk or HTTP into a memory
 * LruCache keyed by image name.
 */
package com.torvarel.zalmeto.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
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

import com.synobex.moudle_goods_and_orders.bean.Goods;
import com.torvarel.zalmeto.StudyPlan.R;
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

public class GoodsListAdapter extends BaseAdapter {
	
	/**
	 * Stored by reference, so addData and clearData change the caller's list in place; getView
	 * reads it without a null check.
	 */
	private List<Goods>																	goodsList;
	protected SimpleDateFormat														simpleDateFormat	= new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private Map<Integer, View>	goodsMap			= new HashMap<Integer, View>();
	private Goods																			goods							= null;
	private TitleClickCallBack														titleClickCallBack;
	private ButtonClickCallBack							  		buttonClickCallBack;
	private ImgClickCallBack 															imgClickCallBack;
	private RlCollectClickCallBack											  rlCollectClickCallBack;
	/**
	 * Stays 0 until setUid. While it is 0, collect taps still reach the callbacks, but
	 * changeCollectStatus leaves the icon and the flag unchanged.
	 */
	private int 																					uid = 0;
	private LruCache<String, BitmapDrawable> mImageCache;
	private boolean displayCollect;
	private boolean																				showMoney;
	/**
	 * Read from the userInfo preferences in the constructor, and 1 when no value is stored.
	 */
	protected int ifFirstPay							= 1;
	protected SharedPreferences	commonUserInfoSp;

	public interface TitleClickCallBack{
		
		public void returnTitleGoods(Goods goods);
		
	}
	
	public interface ButtonClickCallBack{
		
		public void returnButtonGoods(Goods goods);
		
	}
	
	public interface ImgClickCallBack{
		
		public void returnImgGoods(Goods goods);
		
	}
	
	public interface RlCollectClickCallBack{
		
		public void returnRlCollectGoods(Goods goods);
		
	}
	
	private ListView listview;
	private Activity activity;
	
	public GoodsListAdapter(List<Goods> goodsList, Activity activity){
		commonUserInfoSp = activity.getSharedPreferences("userInfo", 0);
		ifFirstPay = commonUserInfoSp.getInt("ifFirstPay", 1);
		this.goodsList = goodsList;
		this.activity = activity;
		// The budget is an eighth of the maximum heap in bytes, because sizeOf weighs each entry
		// by its bitmap byte count. For example, a 64 MB heap gives 8 MB, and the least recently
		// used drawables are evicted beyond that.
		int memClass = (int) Runtime.getRuntime().maxMemory() / 8;
		mImageCache = new LruCache<String, BitmapDrawable>(memClass) {

			protected int sizeOf(String key, BitmapDrawable value) {
				return value.getBitmap().getByteCount();
			}
		};
	}

	@Override
	public int getCount() {
		if(goodsList != null){
			return goodsList.size();
		}else{
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if(goodsList != null){
			return goodsList.get(position);
		}else{
			return new Goods();
		}
	}

	@Override
	public long getItemId(int position) {
		return ((Goods) getItem(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Keeps the first parent seen, because ImageTask needs it for resources and to find tagged
		// image views.
		if (listview == null) {
			listview = (ListView) parent;
		}
		ViewHolder holder = new ViewHolder();
		// Only a fresh inflate looks up the child views; a recycled row reuses the holder kept in
		// its tag, and the one just created is discarded.
		if(convertView == null){
	    	convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.course_item, null);
	    	holder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
	    	holder.tvGotoDetail = (TextView)convertView.findViewById(R.id.tvGotoDetail);
	    	holder.tvItemCon = (TextView)convertView.findViewById(R.id.tvItemCon);
	    	holder.tvMoney = (TextView)convertView.findViewById(R.id.tvMoney);
	    	holder.tvType = (TextView)convertView.findViewById(R.id.tvType);
	    	holder.imgCollect = (ImageView)convertView.findViewById(R.id.imgCollect);
	    	holder.rlCollect = (RelativeLayout)convertView.findViewById(R.id.rlCollect);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Goods goods = goodsList.get(position);
		holder.tvTitle.setText(goods.getTitle());
		holder.tvType.setText("[" + goods.getTypeName() + "]");
		
		// Resets the icon from the item's own flag on every bind, so a recycled row doesn't keep
		// the previous item's icon.
		changeListCollectStatus(goods, holder);
		final ViewHolder finalHolder = holder;
		// Listeners are set again on each bind so that they capture this position's goods. The
		// callback runs before the toggle and so sees the flag as it was before the tap; with no
		// callback set, nothing changes.
		holder.imgCollect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(imgClickCallBack != null){
					imgClickCallBack.returnImgGoods(goods);
					changeCollectStatus(goods, finalHolder);
				}
			}
		});
		holder.rlCollect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(rlCollectClickCallBack != null){
					rlCollectClickCallBack.returnRlCollectGoods(goods);
					changeCollectStatus(goods, finalHolder);					
				}
			}
		});
		holder.tvGotoDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(buttonClickCallBack != null){
					buttonClickCallBack.returnButtonGoods(goods);
				}
			}
		});
		// A true flag hides the collect area, and a false flag leaves its visibility as it was.
		if(displayCollect){
			holder.rlCollect.setVisibility(View.GONE);
		}
		
		if(showMoney){
			// Price type 1 gets a yuan sign: price 12 shows "￥12 " and then the type name, while
			// other types show only the number and the name.
			if(goods.getPriceType() == 1){
				holder.tvMoney.setText("￥" + goods.getPrice() + " " + goods.getPriceTypeName());
			}else{
				holder.tvMoney.setText(goods.getPrice() + " " + goods.getPriceTypeName());
			}
			holder.tvMoney.setVisibility(View.VISIBLE);
		}
		
	    	return convertView;
	}

	class ViewHolder {
		
		TextView tvTitle;
		TextView tvItemCon;
		RelativeLayout rlCollect;
		TextView tvMoney;
		TextView tvType;
		TextView tvGotoDetail;
		ImageView imgCollect;

	}
	
	/**
	 * params[0] is the image URL, and params[1] is a name used both as the file name under
	 * MyConfig.cachePath and as the memory cache key. An existing file is decoded; otherwise the
	 * image is downloaded. The result is null if IO or decoding fails.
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
					bitmap = downloadImage();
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
				// Keeps an entry already stored under this name, so a second task for the same
				// name doesn't replace it.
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
			// findViewWithTag returns null when no visible row still carries this name as its tag,
			// so the drawable then stays only in the cache.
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
				// Connect and read each time out after 30 000 ms; a failure is logged and leaves
				// bitmap null.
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
					// Written as JPEG at quality 100 only when the file is absent, so later tasks
					// for this name decode it from disk instead of the network.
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
	 * Flips the shared Goods flag and shows the icon for the new state: a collected item gets
	 * collect_no and false, any other gets collect and true. Because the flag lives on the Goods
	 * object, the next bind through changeListCollectStatus shows the same state.
	 */
	private void changeCollectStatus(Goods goods, ViewHolder holder){
		if(uid != 0){
			Resources res = GoodsListAdapter.this.activity.getResources();
			if(goods.isCollect()){
				holder.imgCollect.setImageDrawable((BitmapDrawable)res.getDrawable(R.drawable.collect_no));
				goods.setCollect(false);
			}else{
				holder.imgCollect.setImageDrawable((BitmapDrawable)res.getDrawable(R.drawable.collect));
				goods.setCollect(true);
			}
		}
	}
	
	private void changeListCollectStatus(Goods goods, ViewHolder holder){
			Resources res = GoodsListAdapter.this.activity.getResources();
			if(goods.isCollect()){
				holder.imgCollect.setImageDrawable((BitmapDrawable)res.getDrawable(R.drawable.collect));
			}else{
				holder.imgCollect.setImageDrawable((BitmapDrawable)res.getDrawable(R.drawable.collect_no));
			}
	}
	
	/**
	 * Empties the list in place without notifying the view; the notify in addData redraws it.
	 */
	public void clearData(){
		this.goodsList.clear();
	}
	
	/**
	 * Copies the collect and hasBuy flags onto the first item with the same id and refreshes the
	 * view, with i counting that item's index. For example, with ids 4, 7 and 9, an update for 7
	 * stops at index 1. With no match, nothing changes and nothing is redrawn.
	 */
	public void updateGoods(Goods goodsItem){
		int i = 0;

		for(Goods goods : goodsList){
			if(goods.getId() != goodsItem.getId()){
				i += 1;
				continue;
			}else{
				goods.setCollect(goodsItem.isCollect());
				goods.setHasBuy(goodsItem.isHasBuy());
				goodsList.set(i, goods);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	public void setDisplayCollect(boolean displayCollect){
		this.displayCollect = displayCollect;
	}
	
	public void setShowMoney(boolean showMoney){
		this.showMoney = showMoney;
	}

	/**
	 * Appends in order and notifies once, after the loop.
	 */
	public void addData(List<Goods> addGoodsList){
		for(Goods goods : addGoodsList){
			goodsList.add(goods);
		}
		notifyDataSetChanged();
	}

	public void setButtonClickCallBack(ButtonClickCallBack buttonClickCallBack) {
		this.buttonClickCallBack = buttonClickCallBack;
	}
	
	public void setTitleClickCallBack(TitleClickCallBack titleClickCallBack) {
		this.titleClickCallBack = titleClickCallBack;
	}
	
	public void setImgClickCallBack(ImgClickCallBack imgClickCallBack) {
		this.imgClickCallBack = imgClickCallBack;
	}
	
	public void setRlCollectClickCallBack(RlCollectClickCallBack rlCollectClickCallBack) {
		this.rlCollectClickCallBack = rlCollectClickCallBack;
	}
	
	public void setUid(int uid){
		this.uid = uid;
	}

}
