/*
 * Shows one chapter's flashcards as pages in a ViewPager, where each page's ListView renders the
 * current card's text and images read from an asset file. list_card holds one map per card with
 * its id and a collected flag, and it drives the page count, the star icon and the side progress
 * list. In "read" mode the cards are numbered 1 to cardNumber and marked from the collection JSON
 * stored in preferences. In "collection" mode they come from an id list passed in the Intent.
 * Tapping the star calls the web service in the background, and on success saveCard updates both
 * list_card and the stored JSON. Only one CardAdapter exists, and each page change refills
 * list_item and re-attaches that adapter to the selected page.
 */
package com.ixberix.cmaflashcard.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberix.cmaflashcard.R;
import com.ixberix.cmaflashcard.application.CMAFlashCardApplication;
import com.ixberix.cmaflashcard.util.BitmapUtil;
import com.ixberix.cmaflashcard.view.MyToast;
import com.ixberix.cmaflashcard.view.MyWatingDialog;
import com.ixberix.cmaflashcard.webservice.Webservice;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.protocol.HTTP;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 识读界面
 */
public class CardActivity extends Activity {
	/** 导航栏按钮 */
	private ImageView btn_back, iv_collect;
	private Button btn_big, btn_middle, btn_small, btn_switch;

	/** 导航栏内容 */
	private TextView bg_title, tv_progress;

	/** 图片缓存 */
	private BitmapUtil bu;

	/** toast提示框 */
	private MyToast mToastManager;

	/** 等待加载对话框 */
	private MyWatingDialog mProgressDialog;

	/** 卡片翻页界面 */
	private ViewPager vp;
	/**
	 * One pre-inflated page per card; only a page that has been selected gets the card adapter
	 * attached to its list.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	private ViewPagerAdapter pageAdapter;

	/** 侧边栏布局 */
	private LinearLayout ll;
	private ProgressAdapter progressAdapter;
	private ListView lv_progress;

	/** pop布局 */
	private View view_pop;
	private PopupWindow pop;
	private Button btn_login, btn_cancel;
	/**
	 * Zero-based index of the shown card in list_card, which is also the ViewPager page index.
	 */
	private int currentIndex;
	/**
	 * An empty userId is treated as logged out, so the star opens the login popup instead of
	 * calling the service.
	 */
	private String userId;
	private SharedPreferences sp;
	
	/** 入口标识、级别id、章节id、章节名字、卡片总数、当前卡片id */
	private String function, levelId, chapterId,
			chapterName, cardNumber, cardId;

	/** 卡片数据 */
	private CardAdapter cardAdapter;
	/**
	 * Each map holds "cardId" as an Integer and "status" as "0" (not collected) or "1"
	 * (collected); index i refers to page i.
	 */
	private List<HashMap<String, Object>> list_card = new ArrayList<HashMap<String, Object>>();
	/**
	 * Segments of the current card only: the text before an image plus that image's file name,
	 * with an empty "img" for the trailing text.
	 */
	private List<HashMap<String, Object>> list_item = new ArrayList<HashMap<String, Object>>();

	/**
	 * True loads english.txt and false loads chinese.txt; it is stored as language 1 or 0.
	 */
	private boolean isback = false;
	private RelativeLayout rl_control, rl_guide;
	private ImageView iv;
	/**
	 * Keeps the guide's slide-out animation from starting more than once.
	 */
	private boolean isclick = false;
	private String sessionId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 无标题 */
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		/** 视图 */
		setContentView(R.layout.card);
		CMAFlashCardApplication.getInstance().addActivity(this);	
		sp = getSharedPreferences("cmaflahcard", MODE_PRIVATE);
		bu = new BitmapUtil(this);
		// Only 0 and 1 are mapped; any other stored value leaves isback false, so the Chinese text
		// is shown.
		int language = sp.getInt("language", 0);
		if (language == 0) {
			isback = false;
		} else if (language == 1) {
			isback = true;
		}

		// getIntentData must run before initViews, which reads function, cardNumber, currentIndex and
		// list_card.
		showGuide();
		getIntentData();
		initViews();
	}

	/** 当应用程序被切换到后台运行时，保存识读进度信息 */
	@Override
	protected void onPause() {
		// Progress is kept per level, under keys prefixed with levelId; for level "1" these are
		// "1_chapterId", "1_chapterName", "1_temp" and "1_cardNumber".
		if (function.equals("read")) {
			SharedPreferences.Editor edit = sp.edit();
			edit.putString(levelId + "_chapterId", chapterId);
			edit.putString(levelId + "_chapterName", chapterName);
			edit.putInt(levelId + "_temp", currentIndex);
			edit.putString(levelId + "_cardNumber", cardNumber);
			edit.commit();
		}
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
		// Re-read each time the screen returns to the front, so values written to preferences
		// while another activity was on top, such as the started LoginActivity, take effect here.
		userId = sp.getString("user_userid", "");
		sessionId = sp.getString("user_sessionid", "");
		if (function.equals("read")) {
			getCollection();			
			// getCollection only ever sets statuses to "1" and never clears them, so the star is
			// refreshed from whatever list_card now holds.
			if (list_card.get(currentIndex).get("status").equals("0")) {
				iv_collect.setBackgroundResource(R.drawable.title_star);
			} else {
				iv_collect.setBackgroundResource(R.drawable.title_star_selected);
			}
		}
	}

	@Override
	protected void onDestroy() {
		/** 清理所有缓存 */
		bu.destoryAll();
		super.onDestroy();
	}

	/** 监听返回按钮 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}

	/** 获取intent传过来的数据 */
	private void getIntentData() {
		// The level comes from preferences with a default of "1", while the chapter and card count
		// come from the Intent.
		levelId = sp.getString("levelId", "1");
		userId = sp.getString("user_userid", "");
		function = getIntent().getStringExtra("function");
		chapterId = getIntent().getStringExtra("chapterId");
		chapterName = getIntent().getStringExtra("chapterName");
		cardNumber = getIntent().getStringExtra("cardNumber");
		// currentIndex is the 0-based index of the card to open.
		currentIndex = getIntent().getIntExtra("temp", 0);
		// Cards get ids 1..cardNumber, so the card with id n sits at index n-1; getCollection
		// depends on this mapping.
		if (function.equals("read")) {
			int size = Integer.parseInt(cardNumber);
			for (int i = 1; i <= size; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("cardId", i);
				map.put("status", "0");
				list_card.add(map);
			}
			getCollection();
		} else if (function.equals("collection")) {
			/** 获取个人收藏中的卡片id */
			String cards = getIntent().getStringExtra("cards");
			// The Intent's comma-separated ids are wrapped in brackets so they parse as a JSON
			// array, for example "5,2,9" becomes [2,5,9] after sorting. Every card is marked
			// collected, and a parse error leaves list_card empty because nothing is added before
			// the sort.
			try {
				/** 字符串转数组 */
				JSONArray jsonarray = new JSONArray("[" + cards + "]");
				int length = jsonarray.length();
				int[] array = new int[length];
				for (int i = 0; i < length; i++) {
					array[i] = Integer.parseInt(jsonarray.get(i).toString());
				}
				/** 数组排序 */
				Arrays.sort(array);
				for (int i = 0; i < length; i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("cardId", array[i]);
					map.put("status", "1");
					list_card.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** 初始化界面 */
	private void initViews() {
		/** 初始化toast代理类 */
		mToastManager = new MyToast(this);
		/** 初始化加载对话框 */
		mProgressDialog = new MyWatingDialog(this);
		mProgressDialog.setIndeterminate(false);
		// 点击外部不能取消
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		rl_control = (RelativeLayout) findViewById(R.id.rl_control);

		view_pop = LayoutInflater.from(this).inflate(R.layout.pop_login, null);
		// The popup is 4/5 of the stored screen width and 1/4 of its height; with the defaults of
		// 480x800 that is 384x200.
		pop = new PopupWindow(view_pop, sp.getInt("width", 480) / 5 * 4,
				sp.getInt("height", 800) / 4, true);
		btn_login = (Button) view_pop.findViewById(R.id.btn_login);
		btn_cancel = (Button) view_pop.findViewById(R.id.btn_cancel);
		btn_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CardActivity.this, LoginActivity.class));
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				pop.dismiss();
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});

		/** 导航栏内容一 */
		btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_out,
						R.anim.push_right_in);
			}
		});
		/** 侧边栏 */
		ll = (LinearLayout) findViewById(R.id.ll);
		// Tapping the panel background closes the side panel.
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ll.setVisibility(View.GONE);
			}
		});
		lv_progress = (ListView) findViewById(R.id.lv_progress);
		cardAdapter = new CardAdapter();

		/** 导航栏内容二.1 */
		bg_title = (TextView) findViewById(R.id.bg_title);
		bg_title.setText(chapterName);
		// Toggles the side panel; when it opens, the list is redrawn so the current card is
		// highlighted and scrolled into view.
		bg_title.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ll.getVisibility() == View.VISIBLE) {
					ll.setVisibility(View.GONE);
				} else {
					ll.setVisibility(View.VISIBLE);
					progressAdapter.notifyDataSetChanged();
					lv_progress.setSelection(currentIndex);
				}
			}
		});
		/** 导航栏内容二.2 */
		iv_collect = (ImageView) findViewById(R.id.iv_collect);
		iv_collect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current card's status is sent as it is before toggling, and cardId is the
				// field set by the last getCardContent call.
				if(userId.length()==0){
					pop.showAtLocation(v, Gravity.CENTER, 0, 0);
				}else{
					String status = list_card.get(currentIndex).get("status").toString();
					collect(cardId,status);
				}
			}
		});

		/** 导航栏内容三 */
		btn_big = (Button) findViewById(R.id.btn_big);
		btn_middle = (Button) findViewById(R.id.btn_middle);
		btn_small = (Button) findViewById(R.id.btn_small);

		btn_big.setOnClickListener(new textSizeClickListener(0));
		btn_middle.setOnClickListener(new textSizeClickListener(1));
		btn_small.setOnClickListener(new textSizeClickListener(2));

		/** 导航栏导航四 */
		tv_progress = (TextView) findViewById(R.id.tv_progress);

		btn_switch = (Button) findViewById(R.id.btn_switch);
		if (isback) {
			btn_switch.setBackgroundResource(R.drawable.btn_switch_english);
		} else {
			btn_switch.setBackgroundResource(R.drawable.btn_switch_chinese);
		}
		btn_switch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				turnpage();
			}
		});

		// This runs after cardAdapter is created, because saveTextSize sets its size. An unknown
		// stored value leaves the adapter's default of 15 with no button highlighted.
		String textsize = sp.getString("textsize", "middle");
		if (textsize.equals("big")) {
			saveTextSize(0);
		} else if (textsize.equals("middle")) {
			saveTextSize(1);
		} else if (textsize.equals("small")) {
			saveTextSize(2);
		}

		// The page count comes from cardNumber, not from list_card's size.
		int size = Integer.parseInt(cardNumber);

		View initview = LayoutInflater.from(this).inflate(R.layout.item_card,
				null);
		// Fills list_item for the first card before the adapter is attached to the first page's
		// list.
		getCardContent();
		cardAdapter.notifyDataSetChanged();
		ListView lv = (ListView) initview.findViewById(R.id.lv);
		lv.setAdapter(cardAdapter);
		
		// A vertical swipe of more than 50 px up hides the control bar and a swipe down shows it,
		// and the lifting event is consumed. Smaller moves reset the stored points and return
		// false, so the list still scrolls.
		lv.setOnTouchListener(new OnTouchListener() {
			float oldX = 0, newX = 0, sens = 5, oldY = 0, newY = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					oldX = event.getX();
					oldY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					newX = event.getX();
					newY = event.getY();
					if (oldY - newY > 50) {
						rl_control.setVisibility(View.GONE);
						result = true;
						return result;
					} else if (oldY - newY < -50) {
						rl_control.setVisibility(View.VISIBLE);
						result = true;
						return result;
					} else {
						oldX = 0;
						newX = 0;
						oldY = 0;
						newY = 0;
					}
				default:
					break;
				}
				result = false;
				return result;
			}
		});
		
		views.add(initview);
		// Pages 2..size start empty and get content only when onPageSelected fires for them.
		for (int i = 2; i <= size; i++) {
			View view = LayoutInflater.from(this).inflate(R.layout.item_card,
					null);
			views.add(view);
		}

		// The star starts from the first card; later page changes set it in onPageSelected.
		if (list_card.get(0).get("status").equals("0")) {
			iv_collect.setBackgroundResource(R.drawable.title_star);
		} else {
			iv_collect.setBackgroundResource(R.drawable.title_star_selected);
		}

		vp = (ViewPager) findViewById(R.id.vp);
		pageAdapter = new ViewPagerAdapter(views);
		vp.setAdapter(pageAdapter);
		// On each page change, list_item is rebuilt for the new card, and the shared adapter plus
		// the swipe handler are attached to that page's list. The progress text and the star are
		// refreshed as well.
		vp.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentIndex = position;
				getCardContent();
				cardAdapter.notifyDataSetChanged();
				ListView lv = (ListView) views.get(position).findViewById(R.id.lv);
				lv.setAdapter(cardAdapter);
				lv.setOnTouchListener(new OnTouchListener() {
					float oldX = 0, newX = 0, sens = 5, oldY = 0, newY = 0;
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean result = false;
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							oldX = event.getX();
							oldY = event.getY();
							break;
						case MotionEvent.ACTION_UP:
							newX = event.getX();
							newY = event.getY();
							if (oldY - newY > 50) {
								rl_control.setVisibility(View.GONE);
								result = true;
								return result;
							} else if (oldY - newY < -50) {
								rl_control.setVisibility(View.VISIBLE);
								result = true;
								return result;
							} else {
								oldX = 0;
								newX = 0;
								oldY = 0;
								newY = 0;
							}
						default:
							break;
						}
						result = false;
						return result;
					}
				});
				tv_progress.setText((currentIndex + 1) + "/" + cardNumber);
				if (list_card.get(currentIndex).get("status").equals("0")) {
					iv_collect.setBackgroundResource(R.drawable.title_star);
				} else {
					iv_collect.setBackgroundResource(R.drawable.title_star_selected);
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		progressAdapter = new ProgressAdapter();
		lv_progress.setAdapter(progressAdapter);
		// A row's position equals the page index, so selecting a row jumps straight to that card.
		lv_progress.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				vp.setCurrentItem(position);
				ll.setVisibility(View.GONE);
			}
		});

		// Moves to the requested card; the counter shows one-based text, so index 4 of 20 reads
		// "5/20".
		vp.setCurrentItem(currentIndex);
		tv_progress.setText((currentIndex + 1) + "/" + cardNumber);
	}

	/**
	 * Runs Webservice.Collect off the UI thread and handles the reply in onPostExecute on the UI
	 * thread. status is the card's state before the toggle: "0" means the user is collecting it
	 * and "1" means they are removing it.
	 */
	private void collect(final String cardId, final String status) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = Webservice.Collect(userId, sessionId, levelId, chapterId, cardId, status);
				return result;
			}
			@Override
			protected void onPostExecute(String result) {
				if (null!=result) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						// Replies "100" and "103" count as success. "102" and "104" show the
						// network message, and "201" reports an expired login and opens
						// LoginActivity. Any other code is ignored, and a parse failure is only
						// logged.
						if (ret.equals("100")||ret.equals("103")) {
							saveCard(cardId,status);
							if(status.equals("0")){
								mToastManager.show(getString(R.string.collect_success));
							}else if(status.equals("1")){
								mToastManager.show(getString(R.string.uncollect_success));
							}
						} else if(ret.equals("102")||ret.equals("104")){
							mToastManager.show(getString(R.string.no_net_exception));
						}else if(ret.equals("201")){
							mToastManager.show(getString(R.string.login_exceed));
							startActivity(new Intent(CardActivity.this, LoginActivity.class));
							overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						}
					} catch (Exception e) {
						Log.d("collect", e.toString());
					}
				} else {
					// A null reply is reported as a network problem.
					mToastManager.show(getString(R.string.no_net_exception));
				}
			}
		}.execute((Void) null);
	}
	
	/**
	 * Flips the matching card's status in list_card, updating the star if it is the shown card. It
	 * then mirrors the change into the "user_collection" JSON, shaped as [{"levelId", "content":
	 * [{"chapterId", "cardId"}]}].
	 */
	private void saveCard(final String cardId, final String status){
		/** 更新应用数据 */
		int size = list_card.size();
		// Ids are compared as text, so the Integer cardId 7 matches the string "7".
		for (int i = 0; i < size; i++) {
			if (list_card.get(i).get("cardId").toString()
					.equals(cardId)) {
				if (status.equals("0")) {
					list_card.get(i).put("status", "1");
					if (i == currentIndex) {
						iv_collect.setBackgroundResource(R.drawable.title_star_selected);
					}
				} else if(status.equals("1")) {
					list_card.get(i).put("status", "0");
					if (i == currentIndex) {
						iv_collect.setBackgroundResource(R.drawable.title_star);
					}
				}
			}
		}
		/** 更新本地收藏 */
		String collection = sp.getString("user_collection", "");
		// Collecting has three cases: no stored JSON yet, the level not yet present, or a new
		// entry appended to the existing level.
		if (status.equals("0")) {
			if (collection.equals("")) {
				try {
					/** 第一层数组 */
					JSONArray collectionArray = new JSONArray();
					/** 第一层对象 */
					JSONObject collectionObject = new JSONObject();
					/** 级别id */
					collectionObject.put("levelId", levelId);

					/** 第二层数组 */
					JSONArray contentArray = new JSONArray();
					/** 第二层对象 */
					JSONObject contentObject = new JSONObject();
					/** 章节id */
					contentObject.put("chapterId", chapterId);
					/** 卡片id */
					contentObject.put("cardId", cardId);

					contentArray.put(contentObject);
					collectionObject.put("content", contentArray);
					collectionArray.put(collectionObject);
					collection = collectionArray.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// The level check is a substring search on the serialized JSON, for example
				// "levelId":"1".
				if (!collection.contains("\"levelId\":\"" + levelId + "\"")) {
					try {
						/** 第一层数组 */
						JSONArray collectionArray = new JSONArray(collection);
						/** 第一层对象 */
						JSONObject collectionObject = new JSONObject();
						/** 级别id */
						collectionObject.put("levelId", levelId);

						/** 第二层数组 */
						JSONArray contentArray = new JSONArray();
						/** 第二层对象 */
						JSONObject contentObject = new JSONObject();
						/** 章节id */
						contentObject.put("chapterId", chapterId);
						/** 卡片id */
						contentObject.put("cardId", cardId);

						contentArray.put(contentObject);
						collectionObject.put("content", contentArray);
						collectionArray.put(collectionObject);
						collection = collectionArray.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						/** 第一层数组 */
						JSONArray collectionArray = new JSONArray(collection);
						int length_collection = collectionArray.length();
						for (int i = 0; i < length_collection; i++) {
							/** 第一层对象 */
							JSONObject collectionObject = collectionArray
									.getJSONObject(i);
							String collectionlevelId = collectionObject
									.getString("levelId");
							if (levelId.equals(collectionlevelId)) {
								String content = collectionObject
										.getString("content");
								/** 第二层数组 */
								JSONArray contentArray = new JSONArray(content);

								/** 第二层对象 */
								JSONObject contentObject = new JSONObject();
								contentObject.put("chapterId", chapterId);
								contentObject.put("cardId", cardId);

								contentArray.put(contentObject);
								content = contentArray.toString();
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("levelId", levelId);
								jsonObject.put("content", content);
								// The level object is replaced with one whose content holds the
								// array's text. getCollection reads content with getString and
								// re-parses it, so either an array or its text works there.
								collectionArray.put(i, jsonObject);
								collection = collectionArray.toString();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (status.equals("1")) {
			// Removal rebuilds the level's content without the entry for this chapter and card.
			// When nothing is stored, new JSONArray("") throws and the empty string is saved back.
			try {
				/** 必须删除的一层json */
				JSONObject jsonObject = new JSONObject();
				/** 章节id */
				jsonObject.put("chapterId", chapterId);
				/** 卡片id */
				jsonObject.put("cardId", cardId);
				String card = jsonObject.toString();

				/** 第一层数组 */
				JSONArray collectionArray = new JSONArray(collection);
				/** 级别数量 */
				int length_collection = collectionArray.length();
				for (int i = 0; i < length_collection; i++) {
					/** 第一层对象 */
					JSONObject collectionObject = collectionArray
							.getJSONObject(i);
					String collecionLevelId = collectionObject
							.getString("levelId");
					/** 级别id */
					if (levelId.equals(collecionLevelId)) {
						String content = collectionObject.getString("content");
						/** 第二层数组 */
						JSONArray contentArray = new JSONArray(content);

						JSONArray jsonArray = new JSONArray();

						int length_content = contentArray.length();
						for (int j = 0; j < length_content; j++) {
							/** 第二层对象 */
							JSONObject contentObject = contentArray
									.getJSONObject(j);
							// An entry matches only when its serialized text is identical,
							// including key order and value types, as saveCard writes them.
							if (!card.equals(contentObject.toString())) {
								jsonArray.put(contentObject);
							}
						}
						collectionObject.put("content", jsonArray.toString());
						collectionArray.put(i, collectionObject);
					}
				}
				collection = collectionArray.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The result is written even when a JSON step failed, in which case the text from before
		// that step is saved.
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("user_collection", collection);
		edit.commit();
	}
	
	/**
	 * Marks as collected the cards of the current level and chapter found in the stored JSON. For
	 * a stored id n it sets list_card index n-1.
	 */
	private void getCollection() {
		String collection = sp.getString("user_collection", "");
		String cards = "";
		if (!collection.equals("")) {
			try {
				/** 第一层数组 */
				JSONArray collectionArray = new JSONArray(collection);
				/** 级别数量 */
				int length_collection = collectionArray.length();
				String collectionContent = "";
				for (int i = 0; i < length_collection; i++) {
					/** 第一层对象 */
					JSONObject itemObject = collectionArray
							.getJSONObject(i);
					String collectionLevelId = itemObject.getString("levelId");
					// If the level appears more than once, the last match wins. If no level
					// matches, parsing the empty content throws, and nothing is marked.
					if (levelId.equals(collectionLevelId)) {
						collectionContent = itemObject.getString("content");
					}
				}
				JSONArray contentArray = new JSONArray(collectionContent);
				int length_content = contentArray.length();
				for (int i = 0; i < length_content; i++) {
					JSONObject contentObject = contentArray.getJSONObject(i);
					String cardId = contentObject.getString("cardId");
					String collectionChapterId = contentObject
							.getString("chapterId");
					if (chapterId.equals(collectionChapterId)) {
						// Ids are joined with leading commas, for example ",3,7", and then turned
						// into "[3,7]" by dropping the first comma.
						cards = cards + "," + cardId;
					}
				}
				if (cards.length() != 0) {
					cards = "[" + cards.substring(1, cards.length()) + "]";
					JSONArray jsonarray = new JSONArray(cards);
					int length = jsonarray.length();
					for (int i = 0; i < length; i++) {
						String cardId = jsonarray.get(i).toString();
						int pos = Integer.parseInt(cardId) - 1;
						list_card.get(pos).put("status", "1");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** 从assets中读取txt文件 */
	private String getFileContent() {
		String result = "";
		String filename;
		if (isback) {
			filename = "english.txt";
		} else {
			filename = "chinese.txt";
		}
		try {
			// Asset path is cmaresource/<levelId>/<chapterId>/<cardId>/<language file>. A missing
			// file is logged and yields an empty string.
			InputStream in = getAssets().open(
					"cmaresource/" + levelId + "/" + chapterId + "/" + cardId
							+ "/" + filename);
			// The whole file is read in one call sized by available() and decoded as UTF-8.
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			result = EncodingUtils.getString(buffer, HTTP.UTF_8);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/** 处理卡片内容 */
	private void getCardContent() {
		// Rebuilds list_item for the card at currentIndex and sets the cardId field that collect
		// uses.
		list_item.clear();
		/** 获取卡片id */
		cardId = list_card.get(currentIndex).get("cardId").toString();
		/** 获取txt文件内容 */
		String result = getFileContent();
		// Three character substitutions run in this order before Base64 decoding. Each one first
		// frees the character that the next one writes, so swapping the order changes the result.
		result = result.replace("L", "=");
		result = result.replace("a", "L");
		result = result.replace(",", "a");
		/** base64转utf-8 */
		result = new String(Base64.decode(result, Base64.DEFAULT));
		if (null != result) {
			int imageStart;
			// Splits the text at each image tag, where 7 and 8 are the lengths of "<image>" and
			// "</image>". For example, "A<image>p.png</image>B" yields {text "A", img "p.png"} and
			// then {text "B", img ""}.
			while (result.indexOf("<image>") != -1) {
				HashMap<String, Object> map_item = new HashMap<String, Object>();
				imageStart = result.indexOf("<image>");
				String text = result.substring(0, imageStart);
				map_item.put("text", text);
				int imageEnd = result.indexOf("</image>");
				String img = result.substring(imageStart + 7, imageEnd);
				map_item.put("img", img);
				list_item.add(map_item);
				result = result.substring(imageEnd + 8);
			}
			// The trailing text is always added, even when empty, so every card has at least one
			// row.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("text", result);
			map.put("img", "");
			list_item.add(map);
		}
	}

	/** 识读界面中英文切换 */
	private void turnpage() {
		// Toggles the language, reloads the current card in place and stores 0 or 1, the values
		// onCreate reads back.
		SharedPreferences.Editor editor = sp.edit();
		if (isback) {
			isback = false;
			btn_switch.setBackgroundResource(R.drawable.btn_switch_chinese);
			getCardContent();
			cardAdapter.notifyDataSetChanged();
			editor.putInt("language", 0);
		} else {
			isback = true;
			btn_switch.setBackgroundResource(R.drawable.btn_switch_english);
			getCardContent();
			cardAdapter.notifyDataSetChanged();
			editor.putInt("language", 1);
		}
		editor.commit();
	}

	/** 初次进入时显示引导图 */
	private void showGuide() {
		// The guide is shown only while "guide_exist" is false. The flag is saved immediately, so
		// the guide appears once even if it is never tapped.
		boolean flag = sp.getBoolean("guide_exist", false);
		if (!flag) {
			rl_guide = (RelativeLayout) findViewById(R.id.rl_guide);
			rl_guide.setVisibility(View.VISIBLE);
			iv = (ImageView) findViewById(R.id.iv);
			rl_guide.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isclick) {
						isclick = true;
						TranslateAnimation translateAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, 0,
								Animation.RELATIVE_TO_SELF, -1,
								Animation.RELATIVE_TO_SELF, 0,
								Animation.RELATIVE_TO_SELF, 0);
						// Slides the guide left by its own width over 800 ms. It is hidden at 790
						// ms, so it is gone before the animation ends and the view returns to its
						// laid-out place.
						translateAnimation.setDuration(800);
						rl_guide.startAnimation(translateAnimation);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								rl_guide.setVisibility(View.GONE);
							}
						}, 790);
					}
				}
			});
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean("guide_exist", true);
			edit.commit();
		}
	}

	/**
	 * Position 0, 1 and 2 map to 18, 15 and 12 for big, middle and small. The setting is
	 * persisted, but the list redraws only when the caller notifies the adapter.
	 */
	private void saveTextSize(int pos) {
		SharedPreferences.Editor edit = sp.edit();
		switch (pos) {
		case 0:
			btn_big.setBackgroundResource(R.drawable.btn_textsize_select);
			btn_middle.setBackgroundResource(R.drawable.btn_textsize);
			btn_small.setBackgroundResource(R.drawable.btn_textsize);
			cardAdapter.setTextSize(18);
			edit.putString("textsize", "big");
			break;
		case 1:
			btn_big.setBackgroundResource(R.drawable.btn_textsize);
			btn_middle.setBackgroundResource(R.drawable.btn_textsize_select);
			btn_small.setBackgroundResource(R.drawable.btn_textsize);
			cardAdapter.setTextSize(15);
			edit.putString("textsize", "middle");
			break;
		case 2:
			btn_big.setBackgroundResource(R.drawable.btn_textsize);
			btn_middle.setBackgroundResource(R.drawable.btn_textsize);
			btn_small.setBackgroundResource(R.drawable.btn_textsize_select);
			cardAdapter.setTextSize(12);
			edit.putString("textsize", "small");
			break;
		default:
			break;
		}
		edit.commit();
	}

	/** 字体大小的3个按钮的监听 */
	private class textSizeClickListener implements OnClickListener {

		/**
		 * Button index passed to saveTextSize: 0 big, 1 middle, 2 small.
		 */
		private int pos;

		public textSizeClickListener(int i) {
			this.pos = i;
		}

		@Override
		public void onClick(View v) {
			saveTextSize(pos);
			cardAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Serves the pre-built page views, adding and removing the same objects in the container.
	 */
	private class ViewPagerAdapter extends PagerAdapter {
		private ArrayList<View> list_views;

		private ViewPagerAdapter(ArrayList<View> views) {
			list_views = views;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(list_views.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(list_views.get(position));
			return list_views.get(position);
		}

		@Override
		public int getCount() {
			return list_views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself, so identity is enough to match a page to
			// its key.
			return view == object;
		}
	}

	/** 卡片内容 */
	private class CardAdapter extends BaseAdapter {

		/**
		 * Default size matches the "middle" setting.
		 */
		private int textsize = 15;

		@Override
		public int getCount() {
			return list_item.size();
		}

		@Override
		public Object getItem(int position) {
			return list_item.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every position. The text is rendered with Html.fromHtml at
			// the current size.
			convertView = LayoutInflater.from(CardActivity.this).inflate(
					R.layout.item_item_card, null);
			TextView tv = (TextView) convertView.findViewById(R.id.tv);
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv);

			tv.setText(Html.fromHtml(list_item.get(position).get("text")
					.toString()));
			tv.setTextSize(textsize);

			String img = list_item.get(position).get("img").toString();
			if (img.length() != 0) {
				// Image names are resolved against the chapter folder, not the card folder.
				// Tapping the image opens PictureActivity with the same asset path.
				final String path = "cmaresource/" + levelId + "/" + chapterId
						+ "/" + img;
				Bitmap bitmap = bu.getBitmap(path);
				iv.setImageBitmap(bitmap);
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CardActivity.this,
								PictureActivity.class);
						intent.putExtra("path", path);
						startActivity(intent);
					}
				});
			}
			return convertView;
		}

		private void setTextSize(int size) {
			this.textsize = size;
		}
	}

	/**
	 * Lists every card for the side panel, labelled with one-based numbers such as "第3张".
	 */
	private class ProgressAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list_card.size();
		}

		@Override
		public Object getItem(int position) {
			return list_card.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = LayoutInflater.from(CardActivity.this).inflate(
					R.layout.item_progress, null);
			TextView tv = (TextView) convertView.findViewById(R.id.tv);
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
			// The current card gets the marker, blue text and a light gray background, and all
			// other rows are white on black.
			tv.setText("第" + (position + 1) + "张");
			if (currentIndex == position) {
				iv.setVisibility(View.VISIBLE);
				tv.setTextColor(Color.BLUE);
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				iv.setVisibility(View.GONE);
				tv.setTextColor(Color.WHITE);
				convertView.setBackgroundColor(Color.BLACK);
			}
			return convertView;
		}
	}
}
