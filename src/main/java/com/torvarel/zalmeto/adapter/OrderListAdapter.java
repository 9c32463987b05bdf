/*
 * Shows a list of Goods as order rows in a ListView, with the title, a bracketed type name, a
 * collect icon that reflects each item's collect flag, a detail button and, when enabled, the
 * amount paid. Rows are recycled through a ViewHolder in the view tag and rebound in getView,
 * which wires click listeners that forward the item to host callbacks set through setters. Collect
 * clicks call the host callback first, then flip the item's flag and icon, but only once setUid
 * has given a nonzero id. The inner ImageTask loads a bitmap from a disk cache file or the network
 * on a background thread. It stores the bitmap in a byte-sized memory cache and applies it to the
 * ImageView tagged with the image name.
 */
package com.torvarel.zalmeto.adapter;

import android.app.Activity;
import android.content.Context;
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

/**
 * 订单列表适配器
 */
public class OrderListAdapter extends BaseAdapter {
    private List<Goods> goodsList;
    private Activity activity;
    private LruCache<String, BitmapDrawable> mImageCache;
    protected SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");
    private ListView listview;

    private Map<Integer, View> goodsMap = new HashMap<>();

    class ViewHolder {
        TextView tvItemCon;
        TextView tvTitle;
        TextView tvType;
        TextView tvGotoDetail;
        TextView tvMoney;
        ImageView imgCollect;
        RelativeLayout rlCollect;
    }

    /**
     * Takes two string parameters, the image URL first and the cache file name second; the file
     * name also keys the memory cache and must equal the tag of the target ImageView.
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
                // A file already on disk is decoded instead of downloaded again; an IOException
                // leaves bitmap null, which ends the task with a null result.
                File file = new File(MyConfig.cachePath + imgName);
                if (!file.exists()) {
                    bitmap = downloadImage();
                } else {
                    FileInputStream fis = new FileInputStream(file);
                    bitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable bitmapDrawable = new BitmapDrawable(
                    listview.getResources(), bitmap);
            // An entry already cached under the same name is kept, so when two tasks load one
            // image the first drawable stays cached while each task still returns its own.
            if (mImageCache.get(imgName) == null) {
                mImageCache.put(imgName, bitmapDrawable);
            }
            return bitmapDrawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable result) {
            // Looking the view up by tag instead of holding a reference means a row recycled for
            // another image no longer carries this tag and is left alone; a null result or a
            // missing view skips the update.
            ImageView imgView = (ImageView) listview.findViewWithTag(imgName);
            if (imgView != null && null != result) {
                imgView.setImageDrawable(result);
            }
        }

        /**
         * 根据传入的URL地址下载图片
         */
        private Bitmap downloadImage() {
            HttpURLConnection connection = null;
            Bitmap bitmap = null;
            try {
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                // Both timeouts are in milliseconds, so 30 * 1000 gives 30 seconds each for
                // connecting and for reading.
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                bitmap = BitmapFactory.decodeStream(connection.getInputStream());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // disconnect runs in finally, so the connection is released whether decoding
                // succeeded or threw.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (bitmap != null) {
                try {
                    File file = new File(MyConfig.cachePath + imgName);
                    // The file is written only if it still does not exist, as JPEG at quality 100;
                    // a write failure is logged and the downloaded bitmap is still returned.
                    if (!file.exists()) {
                        FileOutputStream out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }
    }

    private boolean displayCollect;
    private boolean showMoney;

    public void setDisplayCollect(boolean displayCollect) {
        this.displayCollect = displayCollect;
    }
    public void setShowMoney(boolean showMoney) {
        this.showMoney = showMoney;
    }

    private ButtonClickCallBack buttonClickCallBack;

    public interface ButtonClickCallBack {
        void returnButtonGoods(Goods goods);
    }

    /**
     * Appends to the list passed to the constructor, then refreshes once; an empty list still
     * triggers a refresh.
     */
    public void addData(List<Goods> list) {
        for (Goods com : list) {
            goodsList.add(com);
        }
        notifyDataSetChanged();
    }

    // titleclick
    private TitleClickCallBack titleClickCallBack;

    public interface TitleClickCallBack {
        void returnTitleGoods(Goods goods);
    }

    // img click
    private ImgClickCallBack imgClickCallBack;

    public interface ImgClickCallBack {
        void returnImgGoods(Goods goods);
    }

    // collect layout click
    private RlCollectClickCallBack rlCollectClickCallBack;

    public interface RlCollectClickCallBack {
        void returnRlCollectGoods(Goods goods);
    }

    // if first pay
    protected int ifFirstPay = 1;
    protected SharedPreferences commonUserInfoSp;

    /**
     * Reads ifFirstPay from the private userInfo preferences, using 1 when the key is absent.
     * Sizes the image cache at an eighth of the heap limit in bytes, e.g. 32 MB for a 256 MB
     * limit, since sizeOf returns each bitmap's byte count.
     */
    public OrderListAdapter(List<Goods> goodsList, Activity activity) {
        commonUserInfoSp = activity.getSharedPreferences("userInfo",
                Context.MODE_PRIVATE);
        ifFirstPay = commonUserInfoSp.getInt("ifFirstPay", 1);
        this.goodsList = goodsList;
        this.activity = activity;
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
        if (goodsList != null) {
            return goodsList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (goodsList != null) {
            return goodsList.get(position);
        }
        return new Goods();
    }

    @Override
    public long getItemId(int position) {
        Goods goods = (Goods) getItem(position);

        return goods.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (listview == null) {
            listview = (ListView) parent;
        }
        // A fresh holder is created on every call but replaced by the stored one when a row is
        // recycled, so only the inflate branch fills its fields.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.order_item, null);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvGotoDetail=(TextView)convertView.findViewById(R.id.tvGotoDetail);
            holder.tvItemCon=(TextView)convertView.findViewById(R.id.tvItemCon);
            holder.tvMoney = (TextView) convertView.findViewById(R.id.tvMoney);
            holder.tvType = (TextView) convertView.findViewById(R.id.tvType);
            holder.imgCollect = (ImageView) convertView
                    .findViewById(R.id.imgCollect);
            holder.rlCollect = (RelativeLayout) convertView
                    .findViewById(R.id.rlCollect);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Goods goods = goodsList.get(position);

        holder.tvTitle.setText(goods.getTitle());

        holder.tvType.setText("[" + goods.getTypeName() + "]");

        // The listeners need a final reference to this row's holder so they can redraw its icon
        // after a click.
        final ViewHolder finalHolder = holder;
        // The icon is set from the item's flag on every bind because a recycled row still shows
        // the icon of its previous item.
        changeListCollectStatus(goods, holder);
        holder.imgCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host callback runs before the toggle, so it sees the collect state from
                // before the click; when no callback is set, nothing toggles.
                if (imgClickCallBack != null) {
                    imgClickCallBack.returnImgGoods(goods);
                    changeCollectStatus(goods, finalHolder);
                }
            }
        });
        holder.rlCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rlCollectClickCallBack != null) {
                    rlCollectClickCallBack.returnRlCollectGoods(goods);
                    changeCollectStatus(goods, finalHolder);
                }
            }
        });
        holder.tvGotoDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(buttonClickCallBack!=null){
                    buttonClickCallBack.returnButtonGoods(goods);
                }
            }
        });

        // When displayCollect is true, the collect area is hidden.
        if (displayCollect) {
            holder.rlCollect.setVisibility(View.GONE);
        }

        if (showMoney) {
            // Price type 1 shows the old price with a yuan sign, e.g. an old price of 99 with type
            // name X becomes 实付: ￥99 X; any other type shows the current price without the sign.
            if (goods.getPriceType() == 1) {
                holder.tvMoney.setText("实付: ￥" + goods.getOldPrice() + " "
                        + goods.getPriceTypeName());
            } else {
                holder.tvMoney.setText("实付: "
                        + goods.getPrice() + " "
                        + goods.getPriceTypeName());
            }
            holder.tvMoney.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    // change reverse status and the data.And change view stats.
    private void changeCollectStatus(Goods goods, ViewHolder holder) {
        // With uid 0, the default before setUid, clicks leave both the icon and the item's flag
        // unchanged; otherwise both flip together, so the next bind draws the same icon.
        if (uid != 0) {
            Resources res = activity.getResources();
            if (goods.isCollect()) {
                holder.imgCollect.setImageDrawable((BitmapDrawable) res
                        .getDrawable(R.drawable.collect_no));
                goods.setCollect(false);
            } else {
                holder.imgCollect.setImageDrawable((BitmapDrawable) res
                        .getDrawable(R.drawable.collect));
                goods.setCollect(true);
            }
        }
    }

    /**
     * Only reads the flag; unlike changeCollectStatus, it never changes the item.
     */
    private void changeListCollectStatus(Goods goods, ViewHolder holder) {
        Resources res = activity.getResources();
        if (goods.isCollect()) {
            holder.imgCollect.setImageDrawable((BitmapDrawable) res
                    .getDrawable(R.drawable.collect));
        } else {
            holder.imgCollect.setImageDrawable((BitmapDrawable) res
                    .getDrawable(R.drawable.collect_no));
        }
    }

    /**
     * Empties the constructor's list without notifying the view; a following addData call triggers
     * the refresh.
     */
    public void clearData() {
        goodsList.clear();
    }



    /**
     * Matches by id and copies the collect and bought flags onto the existing element instead of
     * replacing it. Only the first match is updated and the list refreshed; with no match, nothing
     * changes and no refresh happens.
     */
    public void updateGoods(Goods goods) {
        int i = 0;
        for (Goods g : goodsList) {
            if (g.getId() == goods.getId()) {
                g.setCollect(goods.isCollect());
                g.setHasBuy(goods.isHasBuy());
                goodsList.set(i, g);
                notifyDataSetChanged();
                break;
            }
            i++;
        }
    }

    private int uid = 0;

    /**
     * A nonzero uid enables the collect toggling in changeCollectStatus; 0 disables it.
     */
    public void setUid(int uid) {
        this.uid = uid;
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

    public void setRlCollectClickCallBack(
            RlCollectClickCallBack rlCollectClickCallBack) {
        this.rlCollectClickCallBack = rlCollectClickCallBack;
    }
}
