/*
 * Shows the third guide page by inflating chat_viewpager_three into its container without
 * attaching it. init reads the three_paper drawable through ImageDeail as a bitmap, wraps it in a
 * BitmapDrawable and sets it as the background of the lyBg layout found in the given view;
 * onClick's switch has only a default branch.
 */
package com.torvarel.zalmeto.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.common.ImageDeail;

/**   
 * @ClassName: GuideThreeFragment  
 * @Description: 引导页面三
 */
public class GuideThreeFragment extends Fragment implements View.OnClickListener {

	private Drawable bgDrawable;
	private LinearLayout lyBg;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_viewpager_three, container,
				false);
		return view;
	}

	private void init(View view) {
		// Uses getActivity as the context, so it needs the fragment to be attached.
		Bitmap bitmap = ImageDeail.readBitMap(
				this.getActivity(), R.drawable.three_paper);
		// The single-argument BitmapDrawable constructor takes no Resources, so the bitmap is not
		// scaled for screen density.
		bgDrawable = new BitmapDrawable(bitmap);
		lyBg = (LinearLayout) view.findViewById(R.id.lyBg);
		// View.setBackground needs API level 16 or higher.
		lyBg.setBackground(bgDrawable);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}
}
