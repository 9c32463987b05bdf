/*
 * Shows the first guide page by inflating chat_viewpager_one into its container without attaching
 * it, leaving the fragment manager to add the view; init has no body and onClick's switch has only
 * a default branch.
 */
package com.torvarel.zalmeto.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torvarel.zalmeto.StudyPlan.R;

/**   
 * @ClassName: GuideOneFragment  
 * @Description: 引导页面一
 */
public class GuideOneFragment extends Fragment implements View.OnClickListener {

	private Drawable bgDrawable;
	private LinearLayout lyBg;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_viewpager_one, container,
				false);
		return view;
	}

	private void init(View view) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}
}
