/*
 * Lets the user compose a share of text and at most one picture, and pages through the user's own
 * earlier shares with a delete option. A picture chosen through MySelectPicDialog comes back in
 * onActivityResult, where it is saved as a full JPEG and a downsampled copy, both recorded in
 * filePaths and shown in the grid. On submit, any files are uploaded first, and the upload result
 * is passed to doAddShare. The share list reloads from page 1 through initShareListData, and
 * onLoad appends later pages while nowPage and totalPage track the position.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.GeniusPlan2.R;
import com.torvarel.zalmeto.adapter.ShareListAdapter;
import com.torvarel.zalmeto.bean.UserShare;
import com.torvarel.zalmeto.common.AutoListView;
import com.torvarel.zalmeto.common.MyConfig;
import com.torvarel.zalmeto.common.MySelectPicDialog;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.ui.MyDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddMessageActivity extends BaseActivity implements
		View.OnClickListener, MySelectPicDialog.OnButtonClickListener, AdapterView.OnItemClickListener,
		AutoListView.OnLoadListener, ShareListAdapter.DeleteUserShareClickCallBack {
	
	private CommonUserControler commonUserControler;
	
	/**
	 * 图片对话框
	 * */
	private MySelectPicDialog mySelectPicDialog;

	/**
	 * Request code for gallery picks; its value 4 keeps it apart from the camera, crop and cancel
	 * codes below.
	 */
	private final int IMAGE_OPEN = 4;
	private TextView tv_add_share;
	private EditText et_content;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTORESOULT = 3;// 结果
	/**
	 * Equals Activity.RESULT_CANCELED (0), so onActivityResult treats it as the cancel result
	 * code.
	 */
	public static final int NONE = 0;
	public static final int PHOTOZOOM = 2; // 缩放

	/** 待上传图片路径 */
	public ArrayList<String> filePaths;
	/** 图片保存目录 */
	private String dirPath = "";

	/**
	 * 上传图片
	 * */
	private GridView gridView;
	private ShareListAdapter shareListAdapter;
	private SimpleAdapter simpleAdapter;
	/**
	 * Grid rows keyed by "itemImage"; row 0 is always the add-picture placeholder and row 1, when
	 * present, the chosen picture.
	 */
	private ArrayList<HashMap<String, Object>> imageItem;
	private Bitmap bmp;
	private String pathImage;

	/**
	 * 分享
	 * */
	private AutoListView lvShareList; // 分享list
	/**
	 * 进度条
	 */
	private LinearLayout lyProgressBar;
	
	/**
	 * Current share page; -1 is used by onLoad as an end-of-list marker.
	 */
	private int nowPage = 1;
	/**
	 * Page count from the first page's response, 0 until it arrives, so onLoad reports the end
	 * before then.
	 */
	private int totalPage = 0;

	FileInputStream fis = null;
	File picture = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_message);
		initView();
		initData();
	}

	protected void initView() {
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);

		et_content = (EditText) findViewById(R.id.et_content);
		tv_add_share = (TextView) findViewById(R.id.tv_add_share);
		tv_add_share.setOnClickListener(this);

		lvShareList = (AutoListView) findViewById(R.id.lvShareList);
		lyProgressBar = (LinearLayout) findViewById(com.torvarel.zalmeto.mybasecode.R.id.lyProgressBar);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The picture directory is resolved and created here rather than in onCreate, so camera
		// and save paths depend on onResume having run.
		dirPath = MyConfig.picPath;
		File file = new File(dirPath);
		if (!file.exists()) {
			file.mkdirs();
		}

	}

	private void initData() {
		filePaths = new ArrayList<String>();
		commonUserControler=new CommonUserControler(this);
		
		mySelectPicDialog = new MySelectPicDialog(this);
		mySelectPicDialog.setOnButtonClickListener(this);

		// The placeholder bitmap becomes the first grid item, which onItemClick treats as the add
		// button.
		bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.gridview_addpic);
		imageItem = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("itemImage", bmp);
		imageItem.add(map);
		simpleAdapter = new SimpleAdapter(this, imageItem,
				R.layout.griditem_addpic, new String[] { "itemImage" },
				new int[] { R.id.imageView1 });
		// SimpleAdapter cannot bind a Bitmap to an ImageView by itself, so this binder sets it
		// directly and returns false for anything else.
		simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if (view instanceof ImageView && data instanceof Bitmap) {
					ImageView i = (ImageView) view;
					i.setImageBitmap((Bitmap) data);
					return true;
				}
				return false;
			}
		});
		gridView.setAdapter(simpleAdapter);

		// 分享
		shareListAdapter = new ShareListAdapter(new ArrayList<UserShare>(),activity);
		// The list shows only the user's own shares, with the delete control enabled and message
		// and comment icons hidden.
		shareListAdapter.setUid(uid);
		shareListAdapter.setMsgImgShow(false);
		shareListAdapter.setCommentImgShow(false);

		lvShareList.setAdapter(shareListAdapter);
		lvShareList.setOnLoadListener(this);
		shareListAdapter.setDeleteTvShow(true);
		shareListAdapter.setDeleteUserShareClickCallBack(this);


		// 获取分享数据
		initShareListData();
	}
	
	/**
	 *  获取分享数据
	 * */
	private void initShareListData(){	
		// Resets to page 1 and empties the adapter, so both initial loading and reloading after a
		// delete start from a clean list.
		nowPage=1;
		shareListAdapter.clearData();
		commonUserControler.getShareListByUid(userInfoSharedPreferences.getInt(
				"uid", 0),nowPage, new CommonUserControler.ArrayListDataCallBack() {
			
			@Override
			public void arrayListData(int flag, List arrayList,
					Map otherInfo) {
				
				lvShareList.onLoadComplete();
				// A flag of 1 means success; any other flag sets a result size of 0 so the list
				// shows no further items.
				if (1 == flag) {
					
					if (otherInfo.get("totalPage")!=null) {
						totalPage=Integer.parseInt(otherInfo.get("totalPage").toString());
						lvShareList.setPageSize(totalPage);
					}
					lvShareList.setResultSize(arrayList.size());
					
					shareListAdapter.addData(arrayList);		
				}else {					
					lvShareList.setResultSize(0);
				}
			}
		});
	}
	

	/**
	 * 提交分享事件
	 * */
	@Override
	public void onClick(View view) {
		// Posting is refused only when the text is empty and no picture files are pending; either
		// one alone is enough.
		if (R.id.tv_add_share == view.getId()) {
			// 提交分享
			if (et_content.getText().toString().equals("")
					&& filePaths.size() == 0) {

				Toast.makeText(AddMessageActivity.this,
						"哦~发点什么吧~自拍照或者文字~", Toast.LENGTH_LONG).show();
			} else {
				
				// 有图
				lyProgressBar.setVisibility(View.VISIBLE);
				// With pictures, the upload must finish before the share is created, because its
				// returned string is sent as the share's picture data.
				if (filePaths.size() > 0) {

					commonUserControler.upFiles(filePaths,MyConfig.ServiceUserImageDir , new CommonUserControler.StringDataCallBack() {
						
						@Override
						public void stringData(int flag, String str) {
							
							lyProgressBar.setVisibility(View.GONE);
							// A flag of -1 means no network, 0 means a failure whose message is
							// shown if it is not empty, and 1 means success.
							if (-1 == flag) {
								Toast.makeText(AddMessageActivity.this,"请连接网络~", Toast.LENGTH_LONG).show();
							} else if (0 == flag) {
								if (!str.equals("")) {
									Toast.makeText(AddMessageActivity.this,str, Toast.LENGTH_LONG).show();
								}
							} else if (1 == flag) {								
								commonUserControler.doAddShare(et_content.getText().toString(), str, new CommonUserControler.StringDataCallBack() {
									
									@Override
									public void stringData(int flag, String str) {
										
										if (1==flag) {								
											
											// Removes the picture row at index 1, leaving only the
											// placeholder, before the activity closes.
											imageItem.remove(1);
											simpleAdapter.notifyDataSetChanged();
											
											et_content.setText("");
											Toast.makeText(AddMessageActivity.this, "发表成功~", Toast.LENGTH_LONG).show();
											finish();
										}
									}
								});
								
							}
						}
					});																							
				} else {									
					// 分享没图

					commonUserControler.doAddShare(et_content.getText().toString(), null, new CommonUserControler.StringDataCallBack() {
						
						// Without a picture, a null picture value is sent; the progress bar is
						// hidden whatever the outcome, but only success clears the text and
						// closes.
						@Override
						public void stringData(int flag, String str) {
							lyProgressBar.setVisibility(View.GONE);
							if (1==flag) {								
								et_content.setText("");
								Toast.makeText(AddMessageActivity.this, "发表成功~", Toast.LENGTH_LONG).show();
								finish();
							}
						}
					});
				}


			}
		}
	}
	

	/**
	 * 图片来源回调事件
	 * */

	@Override
	public void camera() {
		// The camera writes its full-size image to the temp file, which onActivityResult then
		// reads as a stream.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(dirPath + "temp.jpg")));
		startActivityForResult(intent, PHOTOHRAPH);

	}

	@Override
	public void gallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, IMAGE_OPEN);

	}

	@Override
	public void cancel() {

		mySelectPicDialog.dismiss();

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or camera ends here, leaving the grid and filePaths unchanged.
		if (resultCode == NONE) {
			return;
		}

		FileInputStream fis = null;
		// 拍照
		if (requestCode == PHOTOHRAPH) {
			try {

				fis = new FileInputStream(dirPath + "/temp.jpg");

				// Camera and gallery results are both rewritten to PHOTORESOULT, so one block
				// below handles every source.
				requestCode = PHOTORESOULT;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}
		// 读取相册图片，返回
		if (resultCode == RESULT_OK && requestCode == IMAGE_OPEN) {
			try {
				fis = new FileInputStream(getPath(data.getData()));
				// Clearing data forces the decode step below to read the opened stream instead of
				// intent extras.
				data = null;
				requestCode = PHOTORESOULT;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}
		// If neither an intent nor a stream is available, for example when the file could not be
		// opened, nothing is added.
		if (data == null && fis == null) {
			return;
		}
		/**
		 * 提取图片数据，保存并加入图片列表
		 */
		if (requestCode == PHOTORESOULT) {

			if (data != null || fis != null) {

				Bitmap photo = null;
				// A crop result returning its bitmap in the "data" extra takes priority; otherwise
				// the opened stream is decoded.
				if (data != null && data.getExtras() != null) {
					photo = data.getExtras().getParcelable("data");
				} else if (fis != null) {
					photo = BitmapFactory.decodeStream(fis);
				}

				File pictureSmall = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					// The name uses the current grid size; with only the placeholder present, size
					// 1 gives pic1.jpg and pic1s.jpg.
					File file = new File(dirPath + "/pic" + imageItem.size()
							+ ".jpg");
					FileOutputStream fos = new FileOutputStream(file);
					photo.compress(Bitmap.CompressFormat.JPEG, 20, fos);
					fos.flush();
					fos.close();

					// Clearing first keeps at most one picture pending; the full file is added
					// here and the small copy by samplingRateCompress, giving two entries.
					filePaths.clear();
					filePaths.add(file.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				pictureSmall = new File(dirPath + "/pic" + imageItem.size()
						+ "s.jpg");
				samplingRateCompress(dirPath + "/pic" + imageItem.size()
						+ ".jpg", pictureSmall);
				photo.compress(Bitmap.CompressFormat.JPEG, 20, baos);

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("itemImage", photo);
				imageItem.add(map);
				// A new adapter is built on the updated list and attached to the grid, replacing
				// the one from initData.
				simpleAdapter = new SimpleAdapter(this, imageItem,
						R.layout.griditem_addpic, new String[] { "itemImage" },
						new int[] { R.id.imageView1 });
				simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

					@Override
					public boolean setViewValue(View view, Object data,
							String textRepresentation) {
						if (view instanceof ImageView && data instanceof Bitmap) {
							ImageView i = (ImageView) view;
							i.setImageBitmap((Bitmap) data);
							return true;
						}
						return false;
					}
				});
				gridView.setAdapter(simpleAdapter);
				simpleAdapter.notifyDataSetChanged();

				mySelectPicDialog.dismiss();

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 获得图片的路径
	 */
	private String getPath(Uri fileUri) {

		// Looks up the DATA column for the picked content URI and returns the first row's value as
		// a file path.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor actualimagecursor = managedQuery(fileUri, proj, null, null, null);
		int actual_image_column_index = actualimagecursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		actualimagecursor.moveToFirst();
		return actualimagecursor.getString(actual_image_column_index);
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {

		// Requests a square 64x64 crop with the bitmap returned in the intent, which
		// onActivityResult reads under PHOTORESOULT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 64);
		intent.putExtra("outputY", 64);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESOULT);
	}

	public void samplingRateCompress(String imgPath, File imgFile) {
		// Decodes with inSampleSize 5, producing a bitmap smaller in each dimension than the saved
		// full picture, then re-encodes it at quality 100.
		int sampling = 5;
		// 图片压缩比例
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampling;
		Bitmap img = BitmapFactory.decodeFile(imgPath, options);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		img.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		try {
			// An existing file is deleted first; the FileOutputStream below creates the file again
			// in either case.
			if (imgFile.exists()) {
				imgFile.delete();
			} else {
				imgFile.createNewFile();
			}

			FileOutputStream fos = new FileOutputStream(imgFile);
			fos.write(baos.toByteArray());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Adds the small copy's path even if writing failed, so filePaths then holds the full and
		// small paths in that order.
		filePaths.add(imgFile.getAbsolutePath());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Two grid items mean the placeholder plus one picture, the limit; tapping any other item
		// asks whether to remove it.
		if (position == 0 && imageItem.size() == 2) {
			Toast.makeText(this, "图片数1张已满", Toast.LENGTH_SHORT).show();

		} else if (position == 0) {
			mySelectPicDialog.show();

		} else {
			dialog(position);
		}
	}

	protected void dialog(final int index) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认移除已添加图片吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Removing the picture also empties filePaths, dropping both the full and
						// the small file from the upload.
						imageItem.remove(index);
						// 只能添加一张图片，移除后不再上传
						filePaths.clear();
						simpleAdapter.notifyDataSetChanged();
					}
				});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();

	}
	
	/**
	 *   list监听
	 * */
	@Override
	public void onLoad() {

		// Stops when the end marker is set or the last known page was reached; with totalPage
		// still 0, page 1 already counts as the end.
		if (-1 == nowPage || nowPage >= totalPage) {
			lvShareList.onLoadComplete();
			Toast.makeText(activity, "已经到底了~", Toast.LENGTH_LONG)
					.show();
		} else {
			// The page number is advanced before the request; a failed request rolls it back, so
			// the next pull asks for that page again.
			nowPage++;
			commonUserControler.getShareListByUid(userInfoSharedPreferences.getInt("uid", 0),nowPage, new CommonUserControler.ArrayListDataCallBack() {
				
				@Override
				public void arrayListData(int flag, List arrayList,
						Map otherInfo) {
					
					lvShareList.onLoadComplete();
					
					// A null or empty page sets the result size to 0, whatever the flag.
					if (arrayList == null || arrayList.size() == 0) {

						lvShareList.setResultSize(0);
					}

					if (1 == flag) {

						if (arrayList != null && arrayList.size() == 0) {

							lvShareList.setResultSize(arrayList.size());
							// An empty successful page marks the end, so later pulls stop at the
							// check above without making a request.
							nowPage=-1;
							Toast.makeText(activity, "已经到底了~", Toast.LENGTH_LONG).show();
						}else {
							shareListAdapter.addData(arrayList);
						}
					} else {
						nowPage--;
					}
				}
			});
		}
	}
	
	/**
	 * 删除分享
	 * */
	MyDialog deleteShareDia;
	@Override
	public void returnDeleteUserShare(final UserShare userShare) {
		
		if (userShare!=null) {
			
			
			// A confirm-style dialog; only a true answer from the callback sends the delete
			// request.
			deleteShareDia = new MyDialog(AddMessageActivity.this,2,"","");
			deleteShareDia.setContent("删除之后，其他人将无法在恋吧看到该条分享，是否删除？");
			deleteShareDia.show();
			deleteShareDia.setDialogCallback(new MyDialog.Dialogcallback() {
				
				@Override
				public void wichClick(Boolean flag) {
					
					if (flag) {
						lyProgressBar.setVisibility(View.VISIBLE);
						
						commonUserControler.doDeleteUserShareById(userShare.getId(), new CommonUserControler.StringDataCallBack() {
							
							@Override
							public void stringData(int flag, String str) {
	
								lyProgressBar.setVisibility(View.GONE);
								
								if (1 == flag) {
									Toast.makeText(AddMessageActivity.this, "删除成功！", Toast.LENGTH_LONG).show();
									
									// Success and failure both reload from page 1, so the list
									// matches the server either way; other flags leave it as it
									// is.
									initShareListData();
								}else if (0==flag) {
									Toast.makeText(AddMessageActivity.this, "删除失败！", Toast.LENGTH_LONG).show();
									initShareListData();
								}
							}
						});
					}
				}
			});
		}
	}

}
