/*
 * Shows a usage disclaimer with the app's name inserted into it, and when the user taps the
 * confirm button it opens RegisterActivity and finishes itself.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ReadActivity extends BaseActivity {
	private TextView tvRead;
	private Button btOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.read);

		tvRead = (TextView) findViewById(R.id.tvRead);

		// The app name is read from string resources at run time and placed inside the
		// parentheses.
		String readString = "请您详细阅读本《软件声明》。只有您选择同意本软件声明才能使用此软件。\n"
				+ "本软件仅可用于对儿童或者老人的监督，在关键时刻帮助孩子或者老人，切不可用于任何非法用途。\n"
				+ "严禁利用("
				+ getString(R.string.app_name)
				+ ")侵犯他人隐私。由于本软件导致的隐私泄露和其它不良后果，均由用户自行承担，软件作者及出售者不负任何责任！";

		tvRead.setText(readString);

		btOk = (Button) findViewById(R.id.btOk);

		btOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivity(new Intent(ReadActivity.this,
						RegisterActivity.class));
				// Finishing here means back from the registration screen does not return to the
				// disclaimer.
				finish();
			}
		});

	}

}
