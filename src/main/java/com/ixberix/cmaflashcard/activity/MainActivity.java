/*
 * Runs the home screen of a flashcard app, which shows the chapters of the chosen level as a grid
 * and opens a card reader when a chapter is tapped. onCreate first loads the bundled config asset
 * into the level list and the levelId-to-chapters map, and initViews then builds the chapter list
 * from that map, so the config must be read before the views are set up. A background task fetches
 * a remote resource description and compares its version with the one saved from the config,
 * showing a red marker when the remote one is newer. Login state is the saved user id, and without
 * it only the first two chapters can be opened; other taps show a login popup.
 */
package com.ixberix.cmaflashcard.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixberix.cmaflashcard.R;
import com.ixberix.cmaflashcard.application.CMAFlashCardApplication;
import com.ixberix.cmaflashcard.util.UpdateManager;
import com.ixberix.cmaflashcard.view.MyToast;
import com.ixberix.cmaflashcard.view.MyWatingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends Activity {
	/**
	 * Shows short messages, such as the one when the config asset cannot be read.
	 */
	private MyToast mToastManager;// 提示管理器

	private SharedPreferences sp;
	private UpdateManager um;
	/**
	 * One entry per level from the config, each holding "levelId" and "levelName"; initViews uses
	 * it to find the current level's display name.
	 */
	private ArrayList<HashMap<String, Object>> list_level = new ArrayList<HashMap<String, Object>>();
	/**
	 * Maps each levelId to the raw JSON text of that level's chapter array; getChapter parses it
	 * when a level is shown.
	 */
	private HashMap<String, Object> map_level = new HashMap<String, Object>();
	/**
	 * Chapters of the current level, each holding "chapterId", "chapterName" and "cardNumber"
	 * strings; the grid adapter and the click handler both index into it by position.
	 */
	private List<HashMap<String, Object>> list_chapter = new ArrayList<HashMap<String, Object>>();
	private MyWatingDialog mProgressDialog;

	/**
	 * Remote resource version parsed by getResourceInfo; 0 means no remote version was read, and
	 * checkResource then reports no update.
	 */
	private int resource_code = 0;
	private String resource_size;
	private String resource_url;
	private String userId;
	/**
	 * Side length in pixels of each square grid cell, a third of the saved screen width.
	 */
	private int width;

	private GridView gv;
	private PopupWindow pop;
	private View mVContinueExam;
	private TextView mContinueTextView;
	private Button mBtnClose;
	private View view_pop;
	private Button btn_login;
	private Button btn_cancel;
	private TextView tv_title;
	private ChapterAdapter chapterAdapter;
	private ImageView iv_red;
	private String levelId;
	private String levelName;
	private ImageView mSetImg;
	private TextView mTVSubjectName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		CMAFlashCardApplication.getInstance().addActivity(this);

		sp = getSharedPreferences("cmaflahcard", Activity.MODE_PRIVATE);
		mToastManager = new MyToast(this);
		// With no saved width the default 480 gives cells 160 pixels wide.
		width = sp.getInt("width", 480) / 3;

		// Must run before initViews, which reads list_level and map_level to pick the level name
		// and chapters.
		getConfigData();

		// 检查资源更新
		um = new UpdateManager(MainActivity.this);
		checkUpdate();

		// 页面初始化
		initViews();
	}

	@Override
	protected void onPause() {
		// Ends the analytics session for this screen before the activity pauses.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
		// Runs after onCreate, so levelId and the continue-banner views already exist; userId is
		// read afterwards, but the banner and grid handlers read it only when tapped.
		getContinue();
		userId = sp.getString("user_userid", "");
	}

	/**
	 * 页面初始化
	 */
	private void initViews() {
		mProgressDialog = new MyWatingDialog(MainActivity.this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		view_pop = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.pop_login, null);
		// The popup is four fifths of the saved width and a quarter of the saved height; with the
		// defaults 480 and 800 it is 384 by 200 pixels. The true flag makes it focusable.
		pop = new PopupWindow(view_pop, (sp.getInt("width", 480) / 5) * 4,
				sp.getInt("height", 800) / 4, true);
		btn_login = (Button) view_pop.findViewById(R.id.btn_login);
		btn_cancel = (Button) view_pop.findViewById(R.id.btn_cancel);
		btn_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, LoginActivity.class));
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

		tv_title = (TextView) view_pop.findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.login_before_enter));

		iv_red = (ImageView) findViewById(R.id.iv_red);
		mVContinueExam = findViewById(R.id.continueExam);
		mVContinueExam.setVisibility(View.GONE);
		mContinueTextView = (TextView) findViewById(R.id.continueTextView);
		mBtnClose = (Button) findViewById(R.id.btn_close);
		// Falls back to level "1" when no level has been chosen yet.
		levelId = sp.getString("levelId", "1");
		int size_level = list_level.size();
		// The loop keeps the name of the last matching level; if no level matches, levelName stays
		// null and the title is left empty.
		for (int i = 0; i < size_level; i++) {
			if (list_level.get(i).get("levelId").equals(levelId)) {
				levelName = list_level.get(i).get("levelName").toString();
			}
		}
		mSetImg = (ImageView) findViewById(R.id.setImg);
		mSetImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						SettingActivity.class);
				intent.putExtra("levelId", levelId);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		mTVSubjectName = (TextView) findViewById(R.id.mTVSubjectName);
		mTVSubjectName.setText(levelName);
		// Fills list_chapter before the adapter is attached, so the grid's first layout already
		// sees the chapters.
		getChapter(levelId);
		chapterAdapter = new ChapterAdapter();
		gv = (GridView) findViewById(R.id.gv_chapter);
		gv.setAdapter(chapterAdapter);
		gv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 前两章无需登录即可进入
				if (position <= 1 || userId.length() != 0) {
					String number = list_chapter.get(position).get(
							"cardNumber").toString();
					Intent intent = new Intent(MainActivity.this,
							CardActivity.class);
					intent.putExtra("function", "read");
					intent.putExtra("chapterName",
							list_chapter.get(position).get(
									"chapterName").toString());
					intent.putExtra("chapterId",
							list_chapter.get(position).get(
									"chapterId").toString());
					intent.putExtra("cardNumber", number);
					// A start index of 0 opens the chapter at its first card.
					intent.putExtra("temp", 0);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				} else {
					pop.showAtLocation(view, Gravity.CENTER, 0, 0);
				}
			}
		});
	}

	/**
	 * Feeds list_chapter to the grid, so the count and the items always come from the current
	 * chapter list.
	 */
	private class ChapterAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list_chapter.size();
		}

		@Override
		public Object getItem(int position) {
			return list_chapter.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates the grid_chapter layout and fills its two text views with the chapter name
			// and card count.
			ViewHolder vh = null;
			if (vh == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.grid_chapter, null);
				vh.tv_chapter = (TextView) convertView
						.findViewById(R.id.subjectName);
				vh.tv_number = (TextView) convertView
						.findViewById(R.id.questionNumber);
				vh.ll = (LinearLayout) convertView.findViewById(R.id.ll);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.tv_chapter.setText(list_chapter.get(position).get(
					"chapterName").toString());
			vh.tv_number.setText(list_chapter.get(position)
					.get("cardNumber").toString());

			// Forces each cell to a width by width square so three cells fill one row.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					width, width);
			vh.ll.setLayoutParams(params);

			return convertView;
		}
	}

	private class ViewHolder {
		public TextView tv_chapter;
		public TextView tv_number;
		public LinearLayout ll;
	}

	/**
	 * 获取之前背诵或考试的记录
	 */
	private void getContinue() {
		// Progress is saved under keys prefixed with the current levelId, for example
		// "1_chapterName", so each level keeps its own resume point; an empty name hides the
		// banner.
		final String chapterName = sp.getString(levelId + "_chapterName", "");
		if (!chapterName.equals("")) {
			mVContinueExam.setVisibility(View.VISIBLE);
			mContinueTextView.setText(getString(R.string.your_progress)
					+ chapterName);
			// The listeners are set again on every resume, and each tap reads the saved index,
			// chapter id and card count at that moment rather than when the banner was shown.
			mVContinueExam.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int currentIndex = sp.getInt(levelId + "_temp", 0);
					final String chapterId = sp.getString(levelId + "_chapterId",
							"");
					String cardNumber = sp.getString(levelId + "_cardNumber", "");
					// Chapter ids "1" and "2" are the two chapters open without login, matching
					// the first two grid positions; any other chapter needs a user id.
					if (userId.length() == 0 && !chapterId.equals("1") && !chapterId.equals("2")) {
						pop.showAtLocation(v, Gravity.CENTER, 0, 0);
					} else {
						Intent intent = new Intent(MainActivity.this,
								CardActivity.class);
						intent.putExtra("levelId", levelId);
						intent.putExtra("chapterName", chapterName);
						intent.putExtra("chapterId", chapterId);
						intent.putExtra("cardNumber", cardNumber);
						// The saved index lets the card screen resume at the card where the user
						// left off.
						intent.putExtra("temp", currentIndex);
						intent.putExtra("function", "read");
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}
				}
			});
			mBtnClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mVContinueExam.setVisibility(View.GONE);
				}
			});
		} else {
			mVContinueExam.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取对应的章
	 * 
	 * @param levelId
	 */
	private void getChapter(String levelId) {
		// The list is cleared first, so an unknown levelId leaves the grid empty instead of
		// showing the previous level.
		list_chapter.clear();
		if (!map_level.containsKey(levelId)) {
			return;
		}
		String levelContent = map_level.get(levelId).toString();

		try {
			JSONArray contentArray = new JSONArray(levelContent);
			int length_content = contentArray.length();
			for (int i = 0; i < length_content; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				String level = contentArray.get(i).toString();
				JSONObject chapterObject = new JSONObject(level);
				String chapterId = chapterObject.getString("chapterId");
				String chapterName = chapterObject.getString("chapterName");
				String cardNumber = chapterObject.getString("cardNumber");
				map.put("chapterId", chapterId);
				map.put("chapterName", chapterName);
				map.put("cardNumber", cardNumber);
				list_chapter.add(map);
			}
		} catch (JSONException e) {
			Log.d("getChapter", e.toString());
		}
	}

	/** 读取资源文件中的config信息 */
	private void getConfigData() {
		String json = null;
		try {
			// Reads the whole bundled config asset into one buffer and decodes it as GBK text.
			InputStream inputStream = getAssets().open("cmaresource/config.txt");
			int length = inputStream.available();
			byte[] buffer = new byte[length];
			inputStream.read(buffer);
			inputStream.close();
			json = (new String(buffer, "GBK")).trim();
		} catch (Exception e) {
			Log.d("getConfigData", e.toString());
		}
		if (json != null) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				String version = jsonObject.getString("version");
				Editor edit = sp.edit();
				// The bundled config's version is saved as a string; checkResource later parses it
				// as an integer to compare with the remote version.
				edit.putString("resource_code", version);
				edit.commit();
				String content = jsonObject.getString("content");
				JSONArray contentArray = new JSONArray(content);
				int length_content = contentArray.length();
				for (int i = 0; i < length_content; i++) {
					String level = contentArray.get(i).toString();
					JSONObject levelObject = new JSONObject(level);
					String levelId = levelObject.getString("levelId");
					String levelName = levelObject.getString("levelName");
					// levelContent is kept as raw JSON text and parsed only when that level is
					// shown, by getChapter.
					String levelContent = levelObject.getString("levelContent");
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("levelId", levelId);
					map.put("levelName", levelName);
					list_level.add(map);
					map_level.put(levelId, levelContent);
				}
			} catch (JSONException e) {
				Log.d("getConfigData", e.toString());
			}
		} else {
			// A null json means the asset could not be opened or read, so no levels are loaded and
			// the grid stays empty.
			mToastManager.show(getString(R.string.error_no_sd2));
		}
	}

	private void checkUpdate() {
		// The network check runs off the main thread, and onPostExecute touches iv_red back on the
		// main thread.
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params) {
				return checkResource();
			}

			protected void onPostExecute(Boolean result) {
				if (result) {
					iv_red.setVisibility(View.VISIBLE);
				}
			};
		}.execute((Void) null);
	}

	/**
	 * Returns true only when a remote versionCode was read and it is greater than the saved local
	 * version; for example, local "3" and remote 5 give true, while local 5 and remote 5 give
	 * false.
	 */
	public boolean checkResource() {
		boolean result = false;
		URL url = null;
		try {
			url = new URL(
					"http://api.flashcards.example/AppConfig/cmaflashcard_resource.xml");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (url != null) {
			try {
				HttpURLConnection urlConn = (HttpURLConnection) url
						.openConnection();
				// Parsing fills resource_size, resource_url and resource_code on the background
				// thread; a failed connection leaves resource_code at 0.
				getResourceInfo(urlConn.getInputStream());
				urlConn.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (resource_code != 0) {
			// "0" is the default when the config was never read, so any positive remote version
			// then counts as newer.
			String version = sp.getString("resource_code", "0");
			int versionCode = Integer.parseInt(version);
			if (versionCode < resource_code) {
				result = true;
			}
		}
		return result;
	}

	private void getResourceInfo(InputStream inputStream) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();

			// Only start tags are examined; nextText reads a tag's text and moves the parser to
			// that tag's end tag before next is called.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:

					if ("size".equals(parser.getName())) {
						resource_size = parser.nextText();
					} else if ("updateTime".equals(parser.getName())) {
						// The update time is read only to advance the parser, and its value is
						// dropped.
						parser.nextText();
					} else if ("downloadURL".equals(parser.getName())) {
						resource_url = parser.nextText();
					} else if ("versionCode".equals(parser.getName())) {
						// A value that is not an integer throws NumberFormatException, which
						// neither catch block handles.
						resource_code = Integer.parseInt(parser.nextText());
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断是否登录
	 * 
	 * @return 是否登录
	 */
	private boolean isLogin() {
		// Gives the same check used inline by the grid and banner handlers: logged in means a
		// non-empty saved user id.
		String userId = sp.getString("user_userid", "");
		return userId.length() != 0;
	}

}
