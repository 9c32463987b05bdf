/*
 * Shows a paged list of goods with keyword search, filled by CommonUserControler callbacks into a
 * GoodsListAdapter whose item clicks call back into this fragment. onCreateView inflates the
 * layout, initView binds the widgets and initData builds the adapter and loads page 1. nowPage,
 * totalPage and searchWord are shared by the full-list load, the search load and onLoad, so
 * scrolling fetches the next page of whichever list was loaded last. Tapping an item opens
 * GoodsInfoActivity, and the returned Goods replaces that item; the add-share button checks login,
 * expiry and VIP state before opening AddMessageActivity.
 */
package com.torvarel.zalmeto.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synobex.moudel_app_property.config.CommonStrings;
import com.synobex.moudle_goods_and_orders.activity.GoodsInfoActivity;
import com.synobex.moudle_goods_and_orders.bean.Goods;
import com.torvarel.zalmeto.StudyPlan.AddMessageActivity;
import com.torvarel.zalmeto.StudyPlan.MainActivity;
import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.StudyPlan.RechargeActivity;
import com.torvarel.zalmeto.adapter.GoodsListAdapter;
import com.torvarel.zalmeto.common.AutoListView;
import com.torvarel.zalmeto.common.MyConfig;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.dialogs.ListViewDialog;
import com.torvarel.zalmeto.tool.UnitDeail;
import com.torvarel.zalmeto.ui.ClearEditText;
import com.torvarel.zalmeto.ui.MyDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**   
 * @ClassName: GoodsFragment  
 * @Description: 宝贝页面
 */
@SuppressWarnings({ "unchecked","unused","rawtypes" })
public class GoodsFragment extends BaseFragment implements View.OnClickListener, AutoListView.OnLoadListener,
	GoodsListAdapter.ButtonClickCallBack, GoodsListAdapter.ImgClickCallBack,
	GoodsListAdapter.RlCollectClickCallBack, GoodsListAdapter.TitleClickCallBack{

	// Root view from onCreateView; initView finds every widget in it, so it must be inflated
	// first.
	private View view;
	
	private ClearEditText etSearch;
	private LinearLayout lyCenterShow;
	private TextView tvCenterShow;
	private TextView tvLoad;
	private AutoListView lvGoodsList;
	
	// nickName and sex are read from preferences in initData, with "" and -1 as defaults when
	// nothing is stored.
	private String nickName = "";
	private int sex = -1;
	
	// Set just before opening AddMessageActivity; onResume clears it and reloads page 1, so coming
	// back from that screen refreshes the list once.
	private boolean goToShare = false;

	private CommonUserControler commonUserControler;
	private ListViewDialog listViewDialog;// 没用的dialog
	private MyDialog commentShareDia;
	private GoodsListAdapter goodsListAdapter;

	private Activity activity;
	// 1-based page of the current list; onLoad sets it to -1 after an empty page, which blocks
	// paging until a reload resets it to 1.
	private int nowPage = 1;
	// Taken from the server's "totalPage" param; onLoad asks for more only while nowPage <
	// totalPage, e.g. with totalPage 3 it fetches pages 2 and 3 and then stops.
	private int totalPage = 0;
	// Empty means the unfiltered list; otherwise onLoad pages results for this word.
	private String searchWord = "";
	private MyDialog myDialog;
	// Static, so one dialog reference is shared by every instance of this fragment; each expiry or
	// VIP prompt replaces it with a new dialog.
	private static MyDialog noTimeDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with a null parent, so layout params on the layout's root element are not
		// resolved against the container.
		view = inflater.inflate(R.layout.fragment_goods, null);
		// initView must run before initData, which attaches the adapter and listeners to the
		// widgets initView finds.
		this.initView();
		this.initData();

		return view;
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		etSearch = (ClearEditText) view.findViewById(R.id.etSearch);
		lyCenterShow = (LinearLayout) view
				.findViewById(R.id.lyCenterShow);
		tvCenterShow = (TextView) view
				.findViewById(R.id.tvCenterShow);
		tvLoad = (TextView) view.findViewById(R.id.tvLoad);

		lvGoodsList = (AutoListView) view.findViewById(R.id.lvGoodsList);
		// Registers this fragment's onLoad as the list's hook for loading the next page.
		lvGoodsList.setOnLoadListener(this);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Creates the cache directory if it is missing; the result of mkdirs is not checked.
		File file = new File(MyConfig.cachePath);
		if (!file.exists()) {
			file.mkdirs();
		}

		// userInfoSharedPreferences and uid are inherited from BaseFragment.
		nickName = userInfoSharedPreferences.getString("nickName", "");
		sex = userInfoSharedPreferences.getInt("sex", -1);

		commonUserControler = new CommonUserControler(activity);
		
		// Starts empty; rows arrive through addData in the request callbacks.
		goodsListAdapter = new GoodsListAdapter(new ArrayList(), activity);
		goodsListAdapter.setButtonClickCallBack(this);
		goodsListAdapter.setImgClickCallBack(this);
		goodsListAdapter.setRlCollectClickCallBack(this);
		goodsListAdapter.setTitleClickCallBack(this);
		lvGoodsList.setAdapter(goodsListAdapter);

		goodsListAdapter.setUid(uid);

		// Only the IME search action with non-empty text starts a search; returning true for every
		// action keeps the editor from running its own default handling.
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					UnitDeail.closeSoftKeyboard(GoodsFragment.this.getActivity());
					if (!etSearch.getText().toString().equals("")) {
						searchListData();
					}
				}
				return true;
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Fires whenever the text becomes empty, whether through the clear button or by
				// deleting the last character, and resets to the unfiltered first page.
				if (etSearch.getText().toString().equals("")) {
					// 清空数据监听事件
					initGoodsListData();
				}
			}
		});

		this.initGoodsListData();
	}

	/**
	 * 请求宝贝列表数据
	 */
	private void initGoodsListData() {
		// Resets the paging state so a later onLoad continues the unfiltered list from page 1.
		nowPage = 1;
		searchWord = "";
		// The centre panel stays visible while loading; the callback hides it.
		lyCenterShow.setVisibility(View.VISIBLE);

		// Cleared before the request so the first page does not get appended to the old rows.
		goodsListAdapter.clearData();
		commonUserControler.getGoodsListByPage(nowPage,
				new CommonUserControler.ArrayListDataCallBack() {
			@Override
			public void arrayListData(int status, List list, Map params) {
				// All overlays are hidden first whatever the status; the failure branch shows them
				// again.
				tvLoad.setVisibility(View.GONE);
				tvCenterShow.setVisibility(View.GONE);
				lyCenterShow.setVisibility(View.GONE);
				lvGoodsList.onLoadComplete();

				// Status 1 means success; if "totalPage" is absent, totalPage keeps its previous
				// value.
				if (1 == status) {
					if (params.get("totalPage") != null) {
						totalPage = Integer.parseInt(params.get("totalPage")
								.toString());
						lvGoodsList.setPageSize(totalPage);
					}
					goodsListAdapter.addData(list);
				} else {
					// On failure the list is told it has no results and the centre message is
					// shown.
					lvGoodsList.setResultSize(0);
					lyCenterShow.setVisibility(View.VISIBLE);
					tvCenterShow.setVisibility(View.VISIBLE);
					tvCenterShow.setText("\u6682\u65e0\u6570\u636e~");
					lvGoodsList.onLoadComplete();
				}
			}
		});
}

	/**
	 * 根据关键词搜索宝贝列表
	 */
	private void searchListData() {
		// Shares nowPage and totalPage with the unfiltered list; onLoad pages the searched word.
		nowPage = 1;
		// Kept so onLoad can page the same word; the request below reads the box again.
		searchWord = etSearch.getText().toString();
		lyCenterShow.setVisibility(View.VISIBLE);

		goodsListAdapter.clearData();
		commonUserControler.getGoodsListByWordAndPage(
				etSearch.getText().toString(), nowPage,
				new CommonUserControler.ArrayListDataCallBack() {
					@Override
					public void arrayListData(int status,
					                          List list, Map params) {
						tvLoad.setVisibility(View.GONE);
						tvCenterShow.setVisibility(View.GONE);
						lyCenterShow.setVisibility(View.GONE);
						lvGoodsList.onLoadComplete();

						if (1 == status) {
							if (params.get("totalPage") != null) {
								totalPage = Integer.parseInt(params.get(
										"totalPage").toString());
								lvGoodsList.setPageSize(totalPage);

								// A totalPage of 0 means no matches, so a message is shown over
								// the empty list.
								if (totalPage == 0) {
									lyCenterShow.setVisibility(View.VISIBLE);
									tvCenterShow.setVisibility(View.VISIBLE);
									tvCenterShow.setText("\u672a\u641c\u7d22\u5230\u76f8\u5173\u8d44\u6e90\uff01");
								}
							}
							goodsListAdapter.addData(list);
						} else {
							lvGoodsList.setResultSize(0);
							lyCenterShow.setVisibility(View.VISIBLE);
							tvCenterShow.setVisibility(View.VISIBLE);
							tvCenterShow.setText("\u83b7\u53d6\u6570\u636e\u5f02\u5e38~");
							lvGoodsList.onLoadComplete();
						}
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// 提交想法返回刷新数据列表
		if (goToShare) {
			// Cleared before reloading so later resumes do not reload again.
			goToShare = false;
			this.initGoodsListData();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.lyAddShare) {
			// uid 0 means not logged in; the cast assumes the host activity is MainActivity.
			if (uid == 0) {
				((MainActivity) getActivity()).showLogin();
			} else {
				// Seconds since the epoch, to compare with toTime; e.g. toTime 1000 and nowTime
				// 1200 gives -200, which is expired when ifFirstPay is 1.
				long nowTime = (new Date()).getTime() / 1000;
				if ((toTime - nowTime < 0) && uid != 0 && ifFirstPay == 1) {
					// 请求购买VIP页面
					noTimeDialog = new MyDialog(activity, 2,
							"changeButtonText", "\u5ef6\u671f");
					noTimeDialog.setContent("\u60a8\u7684\u4f7f\u7528\u65f6\u95f4\u5df2\u5230\u671f");
					noTimeDialog.setCanceledOnTouchOutside(false);
					noTimeDialog.show();
					// Positive choice (flag true) opens RechargeActivity; anything else just
					// leaves the dialog's own handling.
					noTimeDialog
							.setDialogCallback(new MyDialog.Dialogcallback() {
								@Override
								public void wichClick(Boolean flag) {
									if (flag) {
										GoodsFragment.this.startActivity(new Intent(
												activity,
												RechargeActivity.class));
									}
								}
							});
				} else {
					// 判断是否为VIP
					if (this.vipCanDo()) {
						// vipCanDo has already shown its prompt, so returning here skips opening
						// AddMessageActivity.
						return;
					}
					
					// Set before startActivity so the onResume after returning reloads the list.
					goToShare = true;
					Intent toInfoIntent = new Intent();
					toInfoIntent.setClass(activity, AddMessageActivity.class);
					startActivity(toInfoIntent);
				}
			}
		}
	}

	/**
	 * 判断是否是vip，不是则提示购买
	 * @return 受限时返回true
	 */
	private boolean vipCanDo() {
		// ifFirstPay == 1 counts as restricted; the prompt works like the expiry dialog in
		// onClick.
		if (ifFirstPay == 1) {
			// 请求购买VIP页面
			noTimeDialog = new MyDialog(activity, 2,
					"changeButtonText", "\u8bbf\u95ee\u53d7\u9650");
			noTimeDialog.setContent("\u53ea\u6709VIP\u7528\u6237\u5177\u6709\u8be5\u6743\u9650~");
			noTimeDialog.setCanceledOnTouchOutside(false);
			noTimeDialog.show();
			noTimeDialog.setDialogCallback(new MyDialog.Dialogcallback() {
				@Override
				public void wichClick(Boolean flag) {
					if (flag) {
						GoodsFragment.this.startActivity(new Intent(activity,
								RechargeActivity.class));
					}
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public void onLoad() {
		// At the end (-1) or on the last page, the else branch only ends the load and shows a
		// toast.
		if (nowPage != -1 && nowPage < totalPage) {
			// Advanced before the request; a failed response rolls it back.
			nowPage += 1;
			CommonUserControler.ArrayListDataCallBack nextPage =
					new CommonUserControler.ArrayListDataCallBack() {
						@Override
						public void arrayListData(int status, List list,
						                          Map params) {
							tvLoad.setVisibility(View.GONE);
							lvGoodsList.onLoadComplete();

							if (1 == status) {
								// An empty page sets nowPage to -1 so later onLoad calls go
								// straight to the else branch; a null list with status 1 is passed
								// to addData.
								if (list != null && list.size() == 0) {
									nowPage = -1;
									Toast.makeText(
											activity,
											"\u5df2\u7ecf\u5230\u5e95\u4e86~",
											Toast.LENGTH_LONG).show();
								} else {
									goodsListAdapter.addData(list);
								}
							} else {
								// Rolled back so the next scroll retries the same page.
								nowPage -= 1;
							}
						}
					};
			// searchWord picks the unfiltered or the keyword query for the next page.
			if (searchWord.equals("")) {
				commonUserControler.getGoodsListByPage(nowPage, nextPage);
			} else {
				commonUserControler.getGoodsListByWordAndPage(searchWord, nowPage, nextPage);
			}
		} else {
			lvGoodsList.onLoadComplete();
			Toast.makeText(activity, "\u5df2\u7ecf\u5230\u5e95\u4e86~", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only the result of returnButtonGoods' request with RESULT_OK; data is read
		// without a null check.
		if (requestCode == CommonStrings.ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			Goods itemGoods = (Goods) data.getSerializableExtra("goodsObj");// 获取到传递过来的对象
			goodsListAdapter.updateGoods(itemGoods);// 更新适配器数据
		}
	}

	/**
	 * 打开宝贝详情
	 */
	@Override
	public void returnButtonGoods(Goods goods) {
		// A null item is ignored.
		if (goods != null) {
			Intent intent = new Intent();
			// Account fields inherited from BaseFragment travel with the selected item.
			intent.putExtra("uid", uid);
			intent.putExtra("toAccountFlag", toAccountFlag);
			intent.putExtra("goodsObj", goods);
			intent.putExtra("gold", gold);
			intent.putExtra("flowerNum", flowerNum);
			// Tells the detail screen which class opened it, by simple class name.
			intent.putExtra("fromAddress", GoodsFragment.class.getSimpleName());
			intent.setClass(activity, GoodsInfoActivity.class);
			// Started for a result so onActivityResult receives the item back.
			startActivityForResult(intent, CommonStrings.ACTIVITY_REQUEST_CODE);
		}
	}

	/**
	 * 收藏或取消收藏 列表的图片按钮
	 */
	@Override
	public void returnImgGoods(Goods goods) {
		// Image taps and collect-area taps both go through collectOrNo.
		this.collectOrNo(goods);
	}

	/**
	 * 收藏或取消收藏
	 */
	@Override
	public void returnRlCollectGoods(Goods goods) {
		this.collectOrNo(goods);
	}

	/**
	 * 收藏或取消收藏封装
	 * @param goods
	 */
	private void collectOrNo(Goods goods) {
		commonUserControler.doOrCancelCollect(goods,
				new CommonUserControler.StringDataCallBack() {
			@Override
			public void stringData(int status, String result) {
				// A toast is shown only when status is neither 0 nor -1, the user is logged in and
				// the result text is non-empty.
				if (!(0 == status || -1 == status)
						&& uid != 0 && result != null && !result.equals("")) {
					Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	// Title taps are accepted and do nothing.
	@Override
	public void returnTitleGoods(Goods goods) {

	}
}
