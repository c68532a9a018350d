/*
 * Shows the saved cards of the current level, grouped by chapter, as a list of chapter names with
 * card counts. Each onResume calls getData. It takes chapter names from the bundled config through
 * getConfigData, then parses the "user_collection" preference. It fills map_collection with each
 * chapter's card ids and list_chapter with rows sorted by chapter id, which ChapterAdapter draws.
 * A row click reads both collections to open CardActivity, so they must come from the same getData
 * run. initViews has to run in onCreate before onResume, because onResume notifies the adapter it
 * creates.
 */
package com.ixberix.cmaflashcard.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberix.cmaflashcard.R;
import com.ixberix.cmaflashcard.application.CMAFlashCardApplication;
import com.ixberix.cmaflashcard.view.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏卡片
 */
public class CollectionActivity extends Activity {
	private ImageView btn_back;// 返回按钮
	private ListView lv;
	private ChapterAdapter adapter;
	/**
	 * Adapter rows, each a map with "chapterName", "cardNumber" and "chapterId"; getData rebuilds
	 * it in ascending numeric chapterId order.
	 */
	private List<HashMap<String, Object>> list_chapter = new ArrayList<HashMap<String, Object>>();
	/**
	 * chapterId to a comma-joined string of that chapter's saved card ids for the current level,
	 * e.g. "3" -> "12,15"; row clicks read it to build the "cards" extra.
	 */
	HashMap<String, Object> map_collection = new HashMap<String, Object>();
	private MyToast mToastManager;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.collection);
		CMAFlashCardApplication.getInstance().addActivity(this);
		// The same preference file name is used by FeedbackActivity, so both screens share the
		// stored user and level data.
		sp = getSharedPreferences("cmaflahcard", MODE_PRIVATE);
		mToastManager = new MyToast(this);// 实例化自定义吐司框
		initViews();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);// 统计时长
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);// 统计时长
		super.onResume();
		// Rebuilds the rows on every return to the foreground so the list follows the current
		// preferences, then tells the ListView to redraw.
		getData();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.push_right_out,
				R.anim.push_right_in);
	}

	private void getData() {
		// getData runs on every resume, so both collections are emptied first; without this, rows
		// and card ids would be appended twice.
		list_chapter.clear();
		map_collection.clear();
		String levelId = sp.getString("levelId", "1");// 获取当前等级id
		HashMap<String, Object> map_content = new HashMap<String, Object>();// 保存当前等级的章节
		String content = getConfigData(levelId);
		// getConfigData returns null when the asset cannot be parsed or has no entry for this
		// level; the list then stays empty.
		if (content == null) {
			mToastManager.show(getString(R.string.error_no_sd2));
			return;
		}
		// 将json数据变成对象
		try {
			JSONArray contentArray = new JSONArray(content);
			int length_content = contentArray.length();
			for (int i = 0; i < length_content; i++) {
				JSONObject itemObject = contentArray.getJSONObject(i);
				String chapterId = itemObject.getString("chapterId");
				String chapterName = itemObject.getString("chapterName");
				// map_content maps chapterId to chapterName and only labels the rows built below;
				// a bad entry ends this loop but the collection is still read.
				map_content.put(chapterId, chapterName);
			}
		} catch (JSONException e) {
			Log.d("getData", e.toString());
		}
		// Expected as a JSON array of {levelId, content} objects, where content is itself a JSON
		// array string of {cardId, chapterId}.
		String collection = sp.getString("user_collection", "");
		if (collection.length() == 0) {
			mToastManager.show(getString(R.string.no_collection));
		} else {
			try {
				String collectionContent = "";
				JSONArray collectionArray = new JSONArray(collection);
				int length_collection = collectionArray.length();
				for (int i = 0; i < length_collection; i++) {// 取出当前等级的收藏
					JSONObject itemObject = collectionArray.getJSONObject(i);
					String collectionLevelId = itemObject.getString("levelId");
					// If several entries share this levelId, the last one read wins.
					if (levelId.equals(collectionLevelId)) {
						collectionContent = itemObject.getString("content");
					}
				}
				// An absent level entry, an empty string or the literal "[]" all count as no saved
				// cards.
				if (collectionContent == null
						|| collectionContent.length() == 0
						|| collectionContent.equals("[]")) {
					mToastManager.show(getString(R.string.no_collection));
					return;
				}
				JSONArray contentArray = new JSONArray(collectionContent);
				int length_content = contentArray.length();
				for (int i = 0; i < length_content; i++) {
					JSONObject contentObject = contentArray.getJSONObject(i);
					String cardId = contentObject.getString("cardId");
					String chapterId = contentObject.getString("chapterId");
					// Groups card ids by chapter: cardId 12 then 15 for chapter "3" gives "12" and
					// then "12,15".
					if (!map_collection.containsKey(chapterId)) {
						map_collection.put(chapterId, cardId);
					} else {
						String cards = map_collection.get(chapterId).toString();
						map_collection.put(chapterId, cards + "," + cardId);
					}
				}
				HashMap<String, Object> map_key = new HashMap<String, Object>();// 以chapterId为键
				ArrayList<String> list_key = new ArrayList<String>();
				for (String key : map_collection.keySet()) {
					HashMap<String, Object> map_chapter = new HashMap<String, Object>();
					map_chapter.put("chapterName", map_content.get(key));
					String cards = map_collection.get(key).toString();
					// Wraps the joined ids so JSONArray can count them: "12,15" becomes "[12,15]",
					// giving cardNumber 2.
					String json = "[" + cards + "]";
					// 将cardId转化成可获取长度的json数组
					JSONArray jsonarray = new JSONArray(json);
					map_chapter.put("cardNumber", jsonarray.length());
					map_chapter.put("chapterId", key);
					map_key.put(key, map_chapter);// 装每个章节的详细情况（含名称、编号、卡片数）
					list_key.add(key);
				}
				// 章节排序
				int length = list_key.size();
				int[] array = new int[length];
				for (int i = 0; i < length; i++) {
					array[i] = Integer.parseInt(list_key.get(i));
				}
				Arrays.sort(array);
				for (int i = 0; i < length; i++) {
					// The key is rebuilt from the int, so it only matches chapter ids written
					// without leading zeros or signs, e.g. "3" but not "03".
					list_chapter.add((HashMap<String, Object>) map_key.get(array[i] + ""));
				}
			} catch (JSONException e) {
				Log.d("getData", e.toString());
			}
		}
	}

	private void initViews() {
		btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CollectionActivity.this.finish();
				CollectionActivity.this.overridePendingTransition(
						R.anim.push_right_out, R.anim.push_right_in);
			}
		});
		lv = (ListView) findViewById(R.id.lv);
		adapter = new ChapterAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(CollectionActivity.this,
						CardActivity.class);
				// Each row passes CardActivity the chapter name, id, card count and its
				// comma-joined card ids from map_collection.
				intent.putExtra("function", "collection");
				intent.putExtra("chapterName", list_chapter.get(position)
						.get("chapterName").toString());
				String chapterId = list_chapter.get(position).get("chapterId")
						.toString();
				intent.putExtra("chapterId", chapterId);
				intent.putExtra("cardNumber",
						list_chapter.get(position).get("cardNumber").toString());
				intent.putExtra("temp", 0);
				String cards = map_collection.get(chapterId).toString();
				intent.putExtra("cards", cards);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
	}

	/**
	 * Returns the levelContent string of the level whose levelId equals id, or null if the config
	 * cannot be parsed or holds no such level. Each call also saves the resource pack version
	 * under "resource_code".
	 */
	private String getConfigData(String id) {
		String json = null;
		try {
			InputStream fin = getAssets().open("cmaresource/config.txt");
			// available() is taken as the whole asset size, and the buffer is filled with a single
			// read.
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			fin.close();
			// The config is decoded as GBK and trimmed before parsing.
			json = new String(buffer, "GBK").trim();
		} catch (Exception ex) {
			Log.d("getConfigData", ex.toString());
		}
		// 将json数据变成对象
		try {
			JSONObject jsonObject = new JSONObject(json);
			String version = jsonObject.getString("version");
			// 资源包版本号
			Editor edit = sp.edit();
			edit.putString("resource_code", version);
			edit.commit();
			String content = jsonObject.getString("content");
			JSONArray contentArray = new JSONArray(content);
			// 解析出每一等级
			ArrayList<HashMap<String, Object>> list_level = new ArrayList<HashMap<String, Object>>();// 保存所有等级
			HashMap<String, Object> map_level = new HashMap<String, Object>();
			int length_content = contentArray.length();
			for (int i = 0; i < length_content; i++) {
				// Each level element is turned back into text and parsed again as its own
				// JSONObject.
				String level = contentArray.get(i).toString();
				// 将json数据变成对象
				JSONObject levelObject = new JSONObject(level);
				String levelId = levelObject.getString("levelId");
				String levelName = levelObject.getString("levelName");
				String levelContent = levelObject.getString("levelContent");// 每个等级里的章节和对应编号
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("levelId", levelId);
				map.put("levelName", levelName);
				list_level.add(map);
				// levelId maps to levelContent, the chapter array string that getData parses; a
				// repeated levelId keeps the last one.
				map_level.put(levelId, levelContent);
			}
			if (!map_level.containsKey(id)) {
				return null;
			}
			return map_level.get(id).toString();
		} catch (JSONException ex) {
			Log.d("getConfigData", ex.toString());
		}
		return null;
	}

	/**
	 * 显示章节的适配器
	 */
	private class ChapterAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Row count follows list_chapter, so the list is empty until getData has filled it.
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
			ViewHolder viewHolder = null;
			if (viewHolder == null) {
				viewHolder = new ViewHolder();
				// Each call inflates a new row view and tags it with its holder.
				convertView = LayoutInflater.from(CollectionActivity.this)
						.inflate(R.layout.item_chapter, null);
				viewHolder.tv_chapter = (TextView) convertView
						.findViewById(R.id.tv_chapter);
				viewHolder.tv_number = (TextView) convertView
						.findViewById(R.id.tv_number);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tv_chapter.setText(list_chapter.get(position)
					.get("chapterName").toString());
			viewHolder.tv_number.setText(list_chapter.get(position)
					.get("cardNumber").toString());
			return convertView;
		}
	}

	private class ViewHolder {
		public TextView tv_chapter;// 章节名称
		public TextView tv_number;// 章节卡片数
	}
}
