/*
 * Edits the user's profile (nickname, age, sex and avatar) and shows a card photo that stays
 * local. initData fills the form from userInfoSharedPreferences and loads the avatar from
 * MyConfig.iconPath, or downloads it with ImageTask. Picking an image goes through
 * MySelectPicDialog (gallery hidden). The camera writes userIcon.jpg or card.jpg, and
 * onActivityResult uses clickIconComeFrom to decide which image the result belongs to. Head photos
 * are cropped to 128x128 and re-saved as userIconS.jpg, and only these head branches add paths to
 * filePaths. On commit, when filePaths is non-empty the files are uploaded first and the returned
 * string is passed to doUpdateUserInfo; otherwise the update gets null. Result code "1" saves the
 * user and closes the screen.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.GeniusPlan2.R;
import com.torvarel.zalmeto.bean.User;
import com.torvarel.zalmeto.common.MyConfig;
import com.torvarel.zalmeto.common.MySelectPicDialog;
import com.torvarel.zalmeto.common.ObjectSaveSharedPre;
import com.torvarel.zalmeto.control.CommonUserControler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class AddUserInfoActivity extends BaseActivity implements
		View.OnClickListener, MySelectPicDialog.OnButtonClickListener {

	private CommonUserControler commonUserControler;
	private ImageView img_icon;
	private EditText etNickName;
	private EditText etAge;
	private RadioButton rbH;
	private RadioButton rbW;
	private Button bt_commit;
	private LinearLayout ly_icon;
	private TextView tv_icon;
	private MySelectPicDialog mySelectPicDialog;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTORESOULT = 3;// 结果
	private LinearLayout lyProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_user_info);
		initView();
		initData();
	}

	protected void initView() {
		ly_icon = (LinearLayout) findViewById(R.id.ly_icon);
		ly_icon.setOnClickListener(this);
		img_icon = (ImageView) findViewById(R.id.img_icon);
		tv_icon = (TextView) findViewById(R.id.tv_icon);
		etNickName = (EditText) findViewById(R.id.etNickName);
		etAge = (EditText) findViewById(R.id.etAge);
		rbH = (RadioButton) findViewById(R.id.rbH);
		rbW = (RadioButton) findViewById(R.id.rbW);
		img_card = (ImageView) findViewById(R.id.img_card);
		btn_card = (Button) findViewById(R.id.btn_card);
		btn_card.setOnClickListener(this);
		bt_commit = (Button) findViewById(R.id.bt_commit);
		bt_commit.setOnClickListener(this);
		lyProgressBar = (LinearLayout) findViewById(com.torvarel.zalmeto.mybasecode.R.id.lyProgressBar);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Local image paths to upload on commit; only the head-icon result branches fill it.
	 */
	public ArrayList<String> filePaths;

	private void initData() {
		user = new User();
		File dir = new File(MyConfig.iconPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		filePaths = new ArrayList<String>();
		commonUserControler = new CommonUserControler(this);
		mySelectPicDialog = new MySelectPicDialog(this);
		mySelectPicDialog.hideGallery();
		mySelectPicDialog.setOnButtonClickListener(this);
		String userIconS = userInfoSharedPreferences.getString("userIconS", "");
		// A stored name that is empty or the literal text "null" means no avatar, so nothing is
		// loaded.
		if (!userIconS.equals("null") && !userIconS.equals("")) {
			try {
				File iconsFile = new File(MyConfig.iconPath + "/" + userIconS);
				if (iconsFile.exists()) {
					FileInputStream iconsFis = new FileInputStream(iconsFile);
					img_icon.setImageBitmap(BitmapFactory
							.decodeStream(iconsFis));
				} else {
					// The file is missing locally, so ImageTask gets the stored URL and file name
					// and fetches it in the background.
					Toast.makeText(activity, "头像加载中...", Toast.LENGTH_LONG).show();
					ImageTask it = new ImageTask();

					it.execute(
							userInfoSharedPreferences
									.getString("userIconSUrl", ""),
							userInfoSharedPreferences.getString("userIconS", ""));
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		// -1 (no value stored) leaves both buttons unchecked; 0 selects rbW and 1 selects rbH, the
		// same mapping commit writes back.
		int sex = userInfoSharedPreferences.getInt("sex", -1);
		switch (sex) {
		case 0:
			rbW.setChecked(true);
			break;
		case 1:
			rbH.setChecked(true);
			break;
		}

		int age = userInfoSharedPreferences.getInt("age", 0);
		// An age of 0 or no stored age leaves the field empty.
		if (age > 0) {
			etAge.setText("" + age);
		}
		etNickName.setText(userInfoSharedPreferences.getString("nickName", ""));
	}

	/**
	 * Tells onActivityResult whether a returned image is the avatar or the card, because both use
	 * the same dialog and request codes.
	 */
	private int clickIconComeFrom = 0;// 点击头像标识，供返回结构使用
	private static final int FROM_HEAD = 0;
	private static final int FROM_CARD = 1;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ly_icon:
			clickIconComeFrom = FROM_HEAD;
			mySelectPicDialog.show();
			break;
		case R.id.btn_card:
			clickIconComeFrom = FROM_CARD;
			mySelectPicDialog.show();
			break;
		case R.id.bt_commit:
			// A nickname of 10 or more characters is rejected, so at most 9 are accepted.
			if (etNickName.getText().toString().length() >= 10) {
				Toast.makeText(this, "哎呦，这昵称太长了，换个短点的吧，10字以内~", Toast.LENGTH_LONG).show();
				return;
			}
			// An empty age is written as "0" so the parse below has a number; anything above 200
			// is refused.
			if (etAge.getText().toString().equals("")) {
				etAge.setText("0");
			}
			if (Integer.parseInt(etAge.getText().toString()) > 200) {
				Toast.makeText(this, "您能活这么久呢~", Toast.LENGTH_LONG).show();
				return;
			}
			user.setNickName(etNickName.getText().toString());
			if (rbH.isChecked()) {
				user.setSex(1);
			} else if (rbW.isChecked()) {
				user.setSex(0);
			} else {
				user.setSex(-1);
			}
			user.setAge(Integer.parseInt(etAge.getText().toString()));
			lyProgressBar.setVisibility(View.VISIBLE);
			// Upload callback codes: -1 shows a network toast, 0 shows the server message if there
			// is one, and 1 passes messageRes on to the profile update.
			if (filePaths.size() > 0) {
				commonUserControler.upFiles(filePaths,
						MyConfig.ServiceUserIconDir,
						new CommonUserControler.StringDataCallBack() {

							@Override
							public void stringData(int code,
									final String messageRes) {
								lyProgressBar.setVisibility(View.GONE);
								if (-1 == code) {
									Toast.makeText(AddUserInfoActivity.this,
											"请连接网络~", Toast.LENGTH_LONG).show();
								} else if (0 == code) {
									if (!messageRes.equals("")) {
										Toast.makeText(AddUserInfoActivity.this,
												messageRes, Toast.LENGTH_LONG).show();
									}
								} else if (1 == code) {
									commonUserControler
											.doUpdateUserInfo(
													user,
													messageRes,
													new CommonUserControler.RegisterAndLoginCallBack() {
														@Override
														public void registerAndLoginRes(
																String code,
																User user) {
															lyProgressBar
																	.setVisibility(View.GONE);
															// Any other code hides the progress bar and keeps
															// the screen open with no message.
															if (code.equals("1")) {
																ObjectSaveSharedPre
																		.userSave(
																				user,
																				userInfoSharedPreferences);
																Toast.makeText(
																		AddUserInfoActivity.this,
																		"修改成功~",
																		Toast.LENGTH_LONG).show();
																finish();
															}
														}
													});
								}
							}
						});
			} else {
				commonUserControler.doUpdateUserInfo(user, null,
						new CommonUserControler.RegisterAndLoginCallBack() {

							@Override
							public void registerAndLoginRes(String code,
									User user) {
								lyProgressBar.setVisibility(View.GONE);
								if (code.equals("1")) {
									ObjectSaveSharedPre.userSave(user,
											userInfoSharedPreferences);
									Toast.makeText(AddUserInfoActivity.this,
											"修改成功~", Toast.LENGTH_LONG).show();
									finish();
								}
							}
						});
			}

			break;
		}
	}

	private User user;
	private ImageView img_card;
	private Button btn_card;
	/**
	 * Request code for the gallery pick, separate from the camera (1) and crop (3) codes.
	 */
	private final int IMAGE_OPEN = 4;

	@Override
	public void camera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File picture = null;
		// EXTRA_OUTPUT makes the camera write the full image to this file; onActivityResult reads
		// it back from the same path.
		if (clickIconComeFrom == FROM_HEAD) {
			picture = new File(MyConfig.iconPath + "/userIcon.jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture));
		} else {
			picture = new File(MyConfig.iconPath + "/card.jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture));
		}
		startActivityForResult(intent, PHOTOHRAPH);
	}

	@Override
	public void gallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, IMAGE_OPEN);
	}

	@Override
	public void cancel() {
		mySelectPicDialog.dismiss();
	}

	/**
	 * Shared between results: fis is the last stream opened on a photo file, and the card branch
	 * below decodes from it again.
	 */
	FileInputStream fis = null;
	File picture = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 0 is RESULT_CANCELED. For the head icon a cancelled crop still reads the
		// photo the camera wrote to userIcon.jpg and re-saves it as userIconS.jpg; a cancelled
		// camera changes nothing. This runs before the NONE return below.
		if (clickIconComeFrom == FROM_HEAD && resultCode == RESULT_CANCELED && requestCode == PHOTORESOULT) {
			try {
				fis = new FileInputStream(MyConfig.iconPath + "/userIcon.jpg");
				Bitmap iconphoto = BitmapFactory.decodeStream(fis);
				img_icon.setImageBitmap(iconphoto);
				try {
					File pictureSmall = new File(MyConfig.iconPath
							+ "/userIconS.jpg");
					this.filePaths.add(pictureSmall.getAbsolutePath());
					FileOutputStream fos = new FileOutputStream(pictureSmall);
					iconphoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Any other cancelled request stops here and leaves the selection dialog open.
		if (resultCode == NONE)
			return;
		// 关闭选择框
		mySelectPicDialog.dismiss();
		// 拍照
		if (requestCode == PHOTOHRAPH) {
			// Example: camera then crop leaves filePaths as [.../userIcon.jpg, .../userIconS.jpg],
			// because clear() runs here and the crop result appends the small copy.
			if (clickIconComeFrom == FROM_HEAD) {
				picture = new File(MyConfig.iconPath + "/userIcon.jpg");
				this.filePaths.clear();
				this.filePaths.add(picture.getAbsolutePath());
				startPhotoZoom(Uri.fromFile(picture));
			} else if (clickIconComeFrom == FROM_CARD) {
				try {
					// The card photo is shown as soon as the camera has written it.
					fis = new FileInputStream(MyConfig.iconPath + "/card.jpg");
					img_card.setImageBitmap(BitmapFactory.decodeStream(fis));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Returns here, so a head photo continues only when the crop result comes back as
			// PHOTORESOULT.
			return;
		}

		// 读取相册缩放图片
		if (resultCode == RESULT_OK && requestCode == IMAGE_OPEN
				&& clickIconComeFrom != FROM_CARD)
			startPhotoZoom(data.getData());
		// The crop result holds the bitmap in the "data" extra, because startPhotoZoom sets
		// return-data.
		if (requestCode == PHOTORESOULT || requestCode == IMAGE_OPEN) {
			// The cropped bitmap is shown, the hint text hidden, and the bitmap saved again as
			// JPEG at quality 100 to userIconS.jpg, whose path is appended for upload.
			if (clickIconComeFrom == FROM_HEAD) {
				// 处理结果
				Bitmap photo = data.getExtras().getParcelable("data");
				img_icon.setImageBitmap(photo);
				tv_icon.setVisibility(View.GONE);
				// 保存小图到本地
				try {
					File pictureSmall = new File(MyConfig.iconPath
							+ "/userIconS.jpg");
					this.filePaths.add(pictureSmall.getAbsolutePath());
					FileOutputStream fos = new FileOutputStream(pictureSmall);
					photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);

					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else if (clickIconComeFrom == FROM_CARD) {
				// A successful gallery pick is shown straight from its URI; other results decode
				// the stream kept in fis.
				if (resultCode == RESULT_OK && requestCode == IMAGE_OPEN) {

					Uri uri = data.getData();
					img_card.setImageURI(uri);
				} else {
					Bitmap photo = BitmapFactory.decodeStream(fis);
					img_card.setImageBitmap(photo);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 转到裁剪图片界面
	 */
	public void startPhotoZoom(Uri uri) {
		try {
			// Asks for a square 1:1 crop scaled to 128x128 and returned in the result intent,
			// which comes back under PHOTORESOULT. If starting it throws, for example because no
			// activity handles the action, the exception is only printed and no crop result
			// follows.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 128);
			intent.putExtra("outputY", 128);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, PHOTORESOULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载本地或者网络图片
	 * */
	class ImageTask extends AsyncTask<String, Void, BitmapDrawable> {
		/**
		 * Set from the execute arguments in doInBackground and read by downloadImage on the same
		 * background thread.
		 */
		private String imageUrl;
		private String imgName;

		@Override
		protected BitmapDrawable doInBackground(String... params) {

			// params[0] is the image URL and params[1] is the local file name, in the order
			// initData passes them.
			imageUrl = params[0];
			imgName = params[1];
			Bitmap bitmap = null;
			try {
				File cacheImg = new File(MyConfig.iconPath + imgName);
				if (!cacheImg.exists()) {
					bitmap = downloadImage();
				} else {
					FileInputStream iconsFis = new FileInputStream(cacheImg);
					bitmap = BitmapFactory.decodeStream(iconsFis);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// An IOException or a bitmap that fails to decode gives null, and onPostExecute then
			// leaves the current image unchanged.
			if (bitmap == null) {
				return null;
			}
			return new BitmapDrawable(getResources(), bitmap);
		}

		@Override
		protected void onPostExecute(BitmapDrawable result) {
			// Runs on the UI thread, so the view can be updated here.
			if (img_icon != null && result != null) {
				img_icon.setImageDrawable(result);
			}
		}

		/**
		 * 建立HTTP请求，并获取Bitmap对象。
		 * 
		 * @return 解析后的Bitmap对象
		 */
		private Bitmap downloadImage() {
			HttpURLConnection con = null;
			Bitmap bitmap = null;
			try {
				URL url = new URL(imageUrl);
				con = (HttpURLConnection) url.openConnection();
				// Connect and read each time out after 30 seconds; on any failure the method
				// returns null.
				con.setConnectTimeout(30 * 1000);
				con.setReadTimeout(30 * 1000);
				bitmap = BitmapFactory.decodeStream(con.getInputStream());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The connection is closed whether or not decoding succeeded.
				if (con != null) {
					con.disconnect();
				}
			}
			// 保存文件到本地
			if (bitmap != null) {

				try {
					File cacheImg = new File(MyConfig.iconPath + "/" + imgName);
					// A file that already exists is left as it is; otherwise the download is
					// stored so that initData can load it locally next time.
					if (!cacheImg.exists()) {
						FileOutputStream fos = new FileOutputStream(cacheImg);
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

}
