/*
 * Lets the user extend an expiry time by spending gold, at 30 gold per month and 1 gold per day.
 * The month and day fields are edited by typing or with the +/- buttons, and every text change
 * runs changeToTime. That method enables or disables commit, rejects totals above the inherited
 * gold balance, and computes nowTime and payGold. Commit sends nowTime in seconds and payGold
 * through CommonUserControler.putGold. On success the callback writes the new gold and expiry into
 * userInfoSharedPreferences and resets both fields. The inherited toTime is in seconds, so it is
 * multiplied by 1000 wherever it becomes a Date.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.GeniusPlan2.R;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.interfaces.LoadingInf;

import java.util.Date;

public class AddTimeActivity extends BaseActivity implements LoadingInf,
		View.OnClickListener {
	private TextView tvRecharge;
	private TextView tvGold;
	private TextView tvPayGold;
	private TextView tvToTime;
	private EditText etMonthNum;
	private EditText etDayNum;
	private Button btnMonthAdd;
	private Button btnMonthDel;
	private Button btnDayAdd;
	private Button btnDayDel;
	private Button btnCommit;
	private LinearLayout lyProgressBar;
	private CommonUserControler userControler; // 业务工具类

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_use_time);

		initView();
		initData();
	}

	// 找到控件
	private void initView() {
		tvRecharge = (TextView) findViewById(R.id.tvRecharge);
		tvGold = (TextView) findViewById(R.id.tvGold);
		tvPayGold = (TextView) findViewById(R.id.tvPayGold);
		tvToTime = (TextView) findViewById(R.id.tvToTime);
		etMonthNum = (EditText) findViewById(R.id.etMonthNum);
		etMonthNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// ifConti is false only while changeToTime restores the previous values; setText
				// fires this watcher again, and the guard stops that from re-entering
				// changeToTime.
				if (ifConti) {
					changeToTime();
				}
			}
		});
		etDayNum = (EditText) findViewById(R.id.etDayNum);
		etDayNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (ifConti) {
					changeToTime();
				}
			}
		});
		btnMonthAdd = (Button) findViewById(R.id.btnMonthAdd);
		btnMonthAdd.setOnClickListener(this);
		btnMonthDel = (Button) findViewById(R.id.btnMonthDel);
		btnMonthDel.setOnClickListener(this);
		btnDayAdd = (Button) findViewById(R.id.btnDayAdd);
		btnDayAdd.setOnClickListener(this);
		btnDayDel = (Button) findViewById(R.id.btnDayDel);
		btnDayDel.setOnClickListener(this);
		btnCommit = (Button) findViewById(R.id.btnCommit);
		btnCommit.setOnClickListener(this);
		loadInitView();
	}

	private void initData() {
		userControler = new CommonUserControler(this);
		// gold and toTime are inherited and already loaded when this runs; the toTime seconds are
		// turned into milliseconds for Date.
		tvGold.setText(gold + "");
		tvToTime.setText(simpleDateFormat.format(new Date(toTime * 1000L)));
		tvRecharge.setOnClickListener(this);
	}

	@Override
	public void loadInitView() {
		// Looks the progress bar up in the shared base library's resources, not the app's own R.
		lyProgressBar = (LinearLayout) findViewById(com.torvarel.zalmeto.mybasecode.R.id.lyProgressBar);

	}

	/**
	 * Last month/day pair that fit the gold balance, written back into the fields when a new total
	 * costs too much.
	 */
	private int historyM = 0;
	private int historyD = 0;

	private void changeToTime() {

		int month = 0;
		int day = 0;

		// An empty field counts as 0.
		if (etMonthNum.getText().toString().equals("")) {

		} else {
			month = Integer.parseInt(etMonthNum.getText().toString());
		}
		if (etDayNum.getText().toString().equals("")) {

		} else {
			day = Integer.parseInt(etDayNum.getText().toString());
		}
		// Commit stays disabled until at least one of month or day is positive.
		if (month <= 0 && day <= 0) {
			btnCommit.setEnabled(false);
			btnCommit.setTextColor(getResources().getColor(com.torvarel.zalmeto.mybasecode.R.color.gray_c));
		} else {
			btnCommit.setEnabled(true);
			btnCommit
					.setTextColor(getResources().getColor(com.torvarel.zalmeto.mybasecode.R.color.money_color));
		}
		// 金币校验，不可用过多的金币
		if (month * 30 + day > gold) {
			btnCommit.setEnabled(false);
			btnCommit.setTextColor(getResources().getColor(com.torvarel.zalmeto.mybasecode.R.color.gray_c));
			ifConti = false;
			int historyM = this.historyM;
			int historyD = this.historyD;
			Toast.makeText(activity, "金币不足", Toast.LENGTH_SHORT).show();
			etDayNum.setText("" + historyD);
			etMonthNum.setText("" + historyM);
			ifConti = true;
			return;
		}
		historyM = month;
		historyD = day;
		// Adds (month*30+day) days, converted to milliseconds, to the current expiry; 65 days adds
		// 65*24*3600 = 5,616,000 seconds, times 1000.
		long newTime = toTime * 1000L;
		payGold = month * 30 + day;
		long otherTime = Long.parseLong("" + ((month * 30 + day) * 24 * 3600))
				* 1000L;
		nowTime = newTime + otherTime;
		tvToTime.setText(simpleDateFormat.format(new Date(nowTime)));
		tvPayGold.setText(month * 30 + day + "金币");
	}

	/**
	 * 点击控件的消息响应
	 * */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvRecharge:
			this.startActivity(new Intent(this, RechargeActivity.class));
			break;
		case R.id.btnMonthAdd:
			// Each button only rewrites the text, and the watcher then recalculates cost and
			// expiry.
			if (etMonthNum.getText().toString().equals("")) {
				monthDeail = 0;
			} else {
				monthDeail = Integer.parseInt(etMonthNum.getText().toString());
			}
			etMonthNum.setText(++monthDeail + "");
			break;
		case R.id.btnMonthDel:
			// An empty or zero field stays as it is, so the buttons never make a count negative.
			if (etMonthNum.getText().toString().equals("")) {
				monthDeail = 0;
				return;
			} else {
				monthDeail = Integer.parseInt(etMonthNum.getText().toString());
			}
			if (monthDeail == 0) {
				return;
			}
			etMonthNum.setText(--monthDeail + "");
			break;
		case R.id.btnDayAdd:
			if (etDayNum.getText().toString().equals("")) {
				dayDeail = 0;
			} else {
				dayDeail = Integer.parseInt(etDayNum.getText().toString());
			}
			etDayNum.setText(++dayDeail + "");
			break;
		case R.id.btnDayDel:
			if (etDayNum.getText().toString().equals("")) {
				dayDeail = 0;
				return;
			} else {
				dayDeail = Integer.parseInt(etDayNum.getText().toString());
			}
			if (dayDeail == 0) {
				return;
			}
			etDayNum.setText(--dayDeail + "");
			break;
		case R.id.btnCommit:
			// Commit is disabled and the progress bar shown until the callback arrives, which
			// blocks duplicate submissions.
			btnCommit.setEnabled(false);
			btnCommit.setTextColor(getResources().getColor(com.torvarel.zalmeto.mybasecode.R.color.gray_c));
			lyProgressBar.setVisibility(View.VISIBLE);
			userControler.putGold(nowTime / 1000 + "",
					payGold + "", new CommonUserControler.StringDataCallBack() {

						@Override
						public void stringData(final int code,
								final String newGold) {
							btnCommit.setEnabled(true);
							btnCommit.setTextColor(getResources().getColor(
									com.torvarel.zalmeto.mybasecode.R.color.money_color));
							lyProgressBar.setVisibility(View.GONE);
							// Success needs both code 1 and a non-empty gold value, which is
							// parsed as a float for storage.
							if (1 == code && !newGold.equals("")) {
								Toast.makeText(AddTimeActivity.this, "恭喜，延期成功", 1).show();
								SharedPreferences.Editor editor = userInfoSharedPreferences
										.edit();
								editor.putFloat("gold",
										Float.parseFloat(newGold));
								// Stored in seconds, the same unit the expiry is read in.
								editor.putLong("toTime", nowTime / 1000);
								editor.commit();
								tvGold.setText(newGold);
								// These resets fire the watchers, which rerun changeToTime and
								// disable commit again because both counts are now zero.
								etDayNum.setText("0");
								etMonthNum.setText("0");
								tvToTime.setText(simpleDateFormat
										.format(new Date(nowTime)));
							} else {
								Toast.makeText(AddTimeActivity.this, "延期失败!", 1).show();
							}
						}
					});
			break;
		default:
			break;
		}
	}

	/**
	 * nowTime is the new expiry in milliseconds and payGold its cost; both are set by changeToTime
	 * and read on commit.
	 */
	private long nowTime = 0;
	private boolean ifConti = true;
	private int payGold = 0;

	int monthDeail = 0;
	int dayDeail = 0;

	private void gotoWeb(String url) {
		Intent intent = new Intent();
		intent.putExtra("goUrl", url);
		this.startActivity(intent);
	}

}
