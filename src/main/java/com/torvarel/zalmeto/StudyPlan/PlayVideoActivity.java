/*
 * Plays the video of a Resource passed in the launching intent and resumes it where the user last
 * left it. The start offset is read from the private "videoInfo" preferences, keyed by the
 * resource's file name, when the activity is created. onPrepared seeks to that offset once the
 * player is ready and hides the loading bar. Pressing back stores the current position under the
 * same key before finishing, so the next launch for that file continues from there.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.torvarel.zalmeto.bean.Resource;

public class PlayVideoActivity extends BaseActivity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener {
	VideoView videoView;

	/**
	 * Offset in milliseconds that onPrepared seeks to; it stays 0 when nothing has been stored for
	 * the file.
	 */
	int seek = 0;
	private LinearLayout lyProgressBar;
	private Resource resource;
	private SharedPreferences videoInfoSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoInfoSharedPreferences = getSharedPreferences("videoInfo",
				Context.MODE_PRIVATE);
		setContentView(R.layout.play_video);
		lyProgressBar = (LinearLayout) findViewById(R.id.lyProgressBar);
		initdata();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initdata() {
		Intent intent = getIntent();
		// If the extra is missing, the video view is never set up and the loading bar stays
		// visible.
		resource = (Resource) intent.getSerializableExtra("resourceObj");

		if (resource != null) {
			seek = videoInfoSharedPreferences
					.getInt(resource.getFileName(), 0);
			videoView = (VideoView) findViewById(R.id.mVideoView);
			videoView.setVideoPath(resource.getDownUrl());
			videoView.requestFocus();
			videoView.canSeekForward();

			videoView.setMediaController(new MediaController(PlayVideoActivity.this));
			videoView.setOnPreparedListener(this);
			videoView.start();
			videoView.setOnInfoListener(this);
		}
	}

	/**
	 * 监听返回键，退出前保存当前播放位置
	 * */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& event.getAction() != KeyEvent.ACTION_UP) {
			// Only the first down event of a held back key saves the position and finishes;
			// auto-repeats are ignored.
			if (event.getRepeatCount() == 0) {
				// A position of 0 is not written, so an offset stored earlier is kept when
				// playback never moved.
				if (videoView != null && resource != null
						&& videoView.getCurrentPosition() > 0) {// 退出activity的情况
					SharedPreferences.Editor edit = videoInfoSharedPreferences
							.edit();
					edit.putInt(resource.getFileName(),
							videoView.getCurrentPosition());
					edit.commit();
				}
				finish();
			}
		}
		// Back is consumed here; other keys (volume, media) go on to the default handling.
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Example: a stored value of 90000 restarts the video 90 seconds in.
		videoView.seekTo(seek);
		lyProgressBar.setVisibility(View.GONE);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

}
