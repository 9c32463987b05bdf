/*
 * Decodes a raw resource into a Bitmap, preferring RGB_565, which uses two bytes per pixel and no
 * alpha instead of four bytes for ARGB_8888; the resource stream is closed whether decoding
 * returns or throws.
 */
package com.torvarel.zalmeto.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图片处理
 */
public class ImageDeail {

	/**
	 * 以较省内存的方式读取资源图片
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
