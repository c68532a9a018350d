/*
 * Runs a settings screen that checks for and downloads a newer study-resource package, shows or
 * hides account rows by login state, and opens related screens. onCreate builds the views, then
 * starts a background check that parses a remote XML descriptor into resource_url, resource_size
 * and resource_code and compares that code with the "resource_code" stored in preferences. Tapping
 * the download row then fetches a zip on a worker thread. The worker reports progress through the
 * main-thread Handler via the shared progress field, unzips into app storage, and onPostExecute
 * saves the new code. The flags flag_update, flag_start and flag_download link the click listener,
 * the worker loop and the Handler, so a download can only start after checkUpdate has filled the
 * resource fields.
 */
package com.ixberix.cmaflashcard.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixberix.cmaflashcard.R;
import com.ixberix.cmaflashcard.application.CMAFlashCardApplication;
import com.ixberix.cmaflashcard.constant.Constant;
import com.ixberix.cmaflashcard.util.SystemUtil;
import com.ixberix.cmaflashcard.util.UnzipManager;
import com.ixberix.cmaflashcard.util.UpdateManager;
import com.ixberix.cmaflashcard.view.MyDialog;
import com.ixberix.cmaflashcard.view.MyToast;
import com.ixberix.cmaflashcard.view.MyWatingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SettingActivity extends Activity {

	/**
	 * Waiting dialog that the Handler shows when the download stream ends; onPostExecute dismisses
	 * it once unzipping has finished or failed.
	 */
	private MyWatingDialog mProgressDialog;
	private SharedPreferences sp;
	/**
	 * Popup asking for confirmation before downloading over a mobile network; its buttons either
	 * start the download or just close it.
	 */
	private PopupWindow pop;
	private View view_pop;
	private TextView tv_cost;
	private Button btn_download;
	private Button btn_cancel;
	private ImageView btn_back;

	private ImageView iv_download;
	private ProgressBar pb_download;
	private TextView tv_download;
	private Button btn_gdwx;
	private Button btn_cfa;

	private UpdateManager um;
	/**
	 * Becomes true only in checkUpdate's onPostExecute when the remote versionCode is higher than
	 * the stored one; without it the download row only shows a "latest resource" toast.
	 */
	private boolean flag_update = false;
	/**
	 * Filled by getResourceInfo on the background thread and read when the download task opens its
	 * connection.
	 */
	private String resource_url;
	/**
	 * Stays 0 unless the descriptor supplies a versionCode; checkResource treats 0 as "no update
	 * information".
	 */
	private int resource_code = 0;
	/**
	 * Text of the descriptor's size tag. The Handler strips "M" and parses the rest as a double,
	 * so it must be a number, optionally followed by M.
	 */
	private String resource_size;
	/**
	 * Percent from 0 to 100, written by the download worker and read on the main thread by Handler
	 * message 1.
	 */
	private int progress = 0;
	/**
	 * True while a download task is running; it switches the download row from starting a download
	 * to toggling pause.
	 */
	private boolean flag_start = false;
	/**
	 * While false, the worker loop sleeps in 100 ms steps after each written chunk, which pauses
	 * the download; setting it true resumes it.
	 */
	private boolean flag_download = false;
	private ImageView iv_red;
	private MyToast mToastManager;
	private Button mBtn_LogOut;
	private View mDownloadView;// 下载按钮
	private View mCollectionView;// 收藏按钮
	private View mUpdateVersionView;// 版本升级按钮
	private View mReportProblemView;// 问题反馈按钮
	private View mHotLine;// 客服热线
	private View mAccountSecurityView;// 账号安全
	private View mAccountsManagerView;// 用户管理
	private View mNickNameView;// 昵称
	private TextView mUserName;// 用户名

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 取消标题
		setContentView(R.layout.setting);
		CMAFlashCardApplication.getInstance().addActivity(this);
		// Every preference read and write in this class uses this one file, including login
		// fields, the saved resource code, screen size and collection data.
		sp = getSharedPreferences("cmaflahcard", MODE_PRIVATE);
		initViews();
		// um must exist before any click handler runs. checkUpdate comes after initViews because
		// its onPostExecute touches iv_red and iv_download.
		um = new UpdateManager(this);
		checkUpdate();
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
		// 获取用户登录状态，并给控件设置可见性
		if (isLogin()) {
			mNickNameView.setVisibility(View.VISIBLE);
			mAccountsManagerView.setVisibility(View.GONE);
			mBtn_LogOut.setVisibility(View.VISIBLE);
			mAccountSecurityView.setVisibility(View.VISIBLE);
			mCollectionView.setVisibility(View.VISIBLE);
			String nickname = sp.getString("user_nickname", "");
			mUserName.setText(nickname);
		} else {
			mBtn_LogOut.setVisibility(View.GONE);
			mNickNameView.setVisibility(View.GONE);
			mAccountsManagerView.setVisibility(View.VISIBLE);
			mAccountSecurityView.setVisibility(View.GONE);
			mCollectionView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();

	}

	/**
	 * 
	 * 方法描述: 监听手机的返回键按钮
	 */
	@Override
	public void onBackPressed() {
		// Uses the same right-push animation as the on-screen back button.
		finish();
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}

	private void initViews() {
		mToastManager = new MyToast(this);
		mProgressDialog = new MyWatingDialog(this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.push_right_out,
						R.anim.push_right_in);
			}
		});

		view_pop = LayoutInflater.from(this)
				.inflate(R.layout.pop_download, null);
		// Size comes from the stored screen dimensions using integer division; with the defaults
		// 480x800 the popup is 480/5*4 = 384 wide and 800/4 = 200 high.
		pop = new PopupWindow(view_pop, sp.getInt("width", 480) / 5 * 4,
				sp.getInt("height", 800) / 4, true);
		tv_cost = (TextView) view_pop.findViewById(R.id.tv_cost);
		btn_download = (Button) view_pop.findViewById(R.id.btn_download);
		btn_cancel = (Button) view_pop.findViewById(R.id.btn_cancel);
		btn_download.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The popup is closed before the download starts so the row's progress views are
				// not covered.
				pop.dismiss();
				downloadResource();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pop.dismiss();
			}
		});

		// 升级更新下载
		iv_red = (ImageView) findViewById(R.id.iv_red);
		iv_download = (ImageView) findViewById(R.id.iv_download);
		pb_download = (ProgressBar) findViewById(R.id.pb_download);
		tv_download = (TextView) findViewById(R.id.tv_download);

		// 用户信息的显示
		mUserName = (TextView) findViewById(R.id.userAccounts);
		mNickNameView = findViewById(R.id.nickNameView);
		mAccountsManagerView = findViewById(R.id.accountsManagerView);
		mAccountsManagerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this,
						LoginActivity.class));
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});

		// 资源升级下载
		mDownloadView = findViewById(R.id.downloadView);
		mDownloadView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Three cases: no newer resource gives a toast; a newer resource that is not yet
				// downloading starts by network type; a running download toggles pause.
				if (flag_update) {
					if (!flag_start) {
						// 网络类型: -1 无网络, 1 WiFi, 2 移动网络
						int type = SystemUtil.getAPNType(SettingActivity.this);
						if (type == -1) {
							mToastManager.show(getString(R.string.no_net));
						} else if (type == 1) {
							downloadResource();
						} else if (type == 2) {
							// Replaces every "0M" in the cost text with the size, e.g. size
							// "12.5M" turns "0M" into "12.5M", so the user sees the cost before
							// confirming on mobile data.
							String cost = getString(R.string.cost).replace(
									"0M", resource_size);
							tv_cost.setText(cost);
							pop.showAtLocation(v, Gravity.CENTER, 0, 0);
						}
					} else {
						// The icon shows what the next tap will do: a download icon while paused,
						// a pause icon while running.
						if (flag_download) {
							flag_download = false;
							iv_download.setImageResource(R.drawable.icon_download);
						} else {
							flag_download = true;
							iv_download.setImageResource(R.drawable.icon_pause);
						}
					}
				} else {
					mToastManager.show(getString(R.string.lastest_resource));
				}
			}
		});

		// 我的收藏
		mCollectionView = findViewById(R.id.collectionView);
		mCollectionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkCollection()) {
					startActivity(new Intent(SettingActivity.this,
							CollectionActivity.class));
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				} else {
					mToastManager.show(getString(R.string.no_collection));
				}
			}
		});

		// 账号安全
		mAccountSecurityView = findViewById(R.id.accountSecurityView);
		mAccountSecurityView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this,
						AccountSecurityActivity.class));
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		// 问题反馈
		mReportProblemView = findViewById(R.id.ReportProblemView);
		mReportProblemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this,
						FeedbackActivity.class));
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);

			}
		});

		// 版本升级
		mUpdateVersionView = findViewById(R.id.updateVersionView);
		mUpdateVersionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				um.checkUpdateVersion();
			}
		});

		// 客服热线
		mHotLine = findViewById(R.id.hotLine);
		mHotLine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCallDialog();
			}
		});

		btn_gdwx = (Button) findViewById(R.id.btn_gdwx);
		// Index 0 and index 1 choose which recommended app downloadClickListener looks up.
		btn_gdwx.setOnClickListener(new downloadClickListener(0));

		btn_cfa = (Button) findViewById(R.id.btn_cfa);
		btn_cfa.setOnClickListener(new downloadClickListener(1));

		// 注销登录按钮
		mBtn_LogOut = (Button) findViewById(R.id.btn_LogOut);
		mBtn_LogOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 清除用户数据并跳转到登录界面
				clearUserData();
				startActivity(new Intent(SettingActivity.this,
						LoginActivity.class));
				overridePendingTransition(R.anim.push_right_out,
						R.anim.push_right_in);
			}
		});

	}

	private void checkUpdate() {
		// The network check has to run off the main thread. Its result is applied to views in
		// onPostExecute, which runs on the main thread.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return checkResource();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// A false result changes nothing, so the row keeps its "already latest" behaviour.
				if (result) {
					flag_update = result;
					iv_red.setVisibility(View.VISIBLE);
					iv_download.setVisibility(View.VISIBLE);
				}

			}
		}.execute((Void) null);
	}

	private void downloadResource() {
		// Both flags are set before the task starts, so further taps on the row toggle pause
		// instead of launching a second download.
		flag_start = true;
		flag_download = true;
		iv_red.setVisibility(View.INVISIBLE);
		iv_download.setImageResource(R.drawable.icon_pause);
		pb_download.setVisibility(View.VISIBLE);
		tv_download.setVisibility(View.VISIBLE);
		// Starts the label at zero with the total size, e.g. "0M/12.5M".
		tv_download.setText("0M/" + resource_size);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				String path;
				try {
					URL url = new URL(resource_url);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// getContentLength returns -1 when the server gives no length; progress then
					// stays at 0 throughout.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();

					// 判断文件目录是否存在
					File file = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/Android/data/com.ixberix.cmaflashcard/");
					if (!file.exists()) {
						// mkdir creates only the last directory level and needs the parent to
						// exist already.
						file.mkdir();
					}
					path = Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/Android/data/com.ixberix.cmaflashcard/";
					File resourceFile = new File(path + "cmaresource.zip");
					if (resourceFile.exists()) {
						resourceFile.delete();
					}
					FileOutputStream fos = new FileOutputStream(resourceFile);

					int count = 0;
					byte buf[] = new byte[1024];
					do {
						int numRead = is.read(buf);
						count += Math.max(numRead, 0);
						// Example: length 2,000,000 and count 500,000 give 0.25*100 = 25. The
						// float cast keeps integer division from rounding it to 0.
						progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
						// 下载进度
						handler.sendEmptyMessage(1);
						// read returns -1 at end of stream. Message 0 comes after the final
						// progress message, and its waiting dialog covers the unzip step that
						// follows.
						if (numRead <= 0) {
							// 下载完成
							handler.sendEmptyMessage(0);
							break;
						}
						fos.write(buf, 0, numRead);
						// 暂停时等待继续下载
						while (!flag_download) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} while (true);
					fos.close();
					is.close();
					conn.disconnect();

					// 删除原文件
					String oldpath = Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/Android/data/com.ixberix.cmaflashcard/"
							+ "cmaresource";
					// File.delete removes only a file or an empty directory at this path.
					File oldFile = new File(oldpath);
					if (oldFile.exists()) {
						oldFile.delete();
					}

					// 解压下载完成的资源文件
					try {
						UnzipManager um = new UnzipManager(SettingActivity.this);
						um.unzip(path + "cmaresource.zip", path);
						File zipfile = new File(path + "cmaresource.zip");
						if (zipfile.exists()) {
							zipfile.delete();
						}
						
						// "100" means success and "101" means any failure; onPostExecute branches
						// on exactly these strings.
						return "100";
					} catch (Exception e) {
						Log.d("downloadResource", e.toString());
						
						return "101";
					}
				} catch (MalformedURLException e) {
					Log.d("downloadResource", e.toString());
					
					return "101";
				} catch (IOException e) {
					Log.d("downloadResource", e.toString());
					
					return "101";
				} finally {
					// The finally block runs in every outcome, after the return value is chosen,
					// so the zip is deleted whether unzipping succeeded or any step failed.
					path = Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/Android/data/com.ixberix.cmaflashcard/"
							+ "cmaresource.zip";
					File filepath = new File(path);
					if (filepath.exists()) {
						filepath.delete();
					}
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// Committing the new code makes the next checkResource compare against it, so the
				// same package is no longer offered.
				if (result.equals("100")) {
					mProgressDialog.dismiss();
					mToastManager.show(getString(R.string.update_success));
					Editor edit = sp.edit();
					edit.putString("resource_code", resource_code + "");
					edit.commit();
				} else if (result.equals("101")) {
					SystemUtil.dismissProgressDialog(mProgressDialog);
					pb_download.setVisibility(View.INVISIBLE);
					tv_download.setVisibility(View.INVISIBLE);
					iv_download.setImageResource(R.drawable.icon_download);
					flag_start = false;
					flag_download = false;
					mToastManager.show(getString(R.string.no_net_exception));
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	/**
	 * Maps a fixed button index to a package and launcher-activity pair; any index other than 0 or
	 * 1 does nothing.
	 */
	private class downloadClickListener implements View.OnClickListener {
		private int pos;

		public downloadClickListener(int i) {
			pos = i;
		}

		@Override
		public void onClick(View v) {
			switch (pos) {
			case 0:
				recommendApp("com.xbcx.gdwx",
						"com.xbcx.gdwx.activity.WelcomeActivity");
				break;
			case 1:
				recommendApp("com.ixberix.tiku.cfa",
						"com.ixberix.tiku.cfa.MainActivity");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Lists launcher activities and looks for one whose package matches and whose class name ends
	 * with activityname. If found, a confirmation dialog launches that explicit component.
	 * Otherwise UpdateManager is asked to offer the install, using a version descriptor chosen by
	 * package name.
	 */
	private void recommendApp(final String packagename, final String activityname) {
		PackageManager pm = this.getPackageManager();

		Intent mainIntent = new Intent();
		mainIntent.setAction("android.intent.action.MAIN");
		mainIntent.addCategory("android.intent.category.LAUNCHER");

		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);

		boolean flag_exist = false;
		Iterator<ResolveInfo> iterator = resolveInfos.iterator();
		while (iterator.hasNext()) {
			ResolveInfo resolveInfo = iterator.next();
			String nameapp = resolveInfo.activityInfo.name;
			String namepack = resolveInfo.activityInfo.packageName;
			// The loop keeps scanning after a match; the result is the same, only later entries
			// are still visited.
			if (namepack.equals(packagename) && nameapp.endsWith(activityname)) {
				flag_exist = true;
			}
		}

		if (flag_exist) {
			MyDialog md = new MyDialog(this, R.style.dialog,
					new MyDialog.OnConfirmClickListener() {

						@Override
						public void confirm() {
							Intent intent = new Intent();
							ComponentName cn = new ComponentName(packagename,
									activityname);
							intent.setComponent(cn);
							startActivity(intent);
						}
					}, getString(R.string.btn_yes), getString(R.string.btn_cancel),
					getString(R.string.jump_to_recommend), true);
			md.show();
		} else {
			if (packagename.equals("com.xbcx.gdwx")) {
				um.DownloadApkDialog("http://api.flashcard.example/AppConfig/Version.xml");
			} else if (packagename.equals("com.ixberix.tiku.cfa")) {
				um.DownloadApkDialog("http://api.flashcard.example/AppConfig/tiku_version.xml");
			}
		}
	}

	/**
	 * Created on the main thread, so handleMessage runs there and can update views on behalf of
	 * the download worker.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Shows the waiting dialog for the unzip phase and puts the download row back into
				// its idle state.
				mProgressDialog.show();
				pb_download.setVisibility(View.INVISIBLE);
				tv_download.setVisibility(View.INVISIBLE);
				iv_download.setImageResource(R.drawable.icon_download);
				flag_start = false;
				flag_download = false;
				break;
			case 1:
				pb_download.setProgress(progress);
				// Example: progress 40 and size "12.5M" give 40*12.5/100 = 5.0, shown as
				// "5.00M/12.5M".
				double tempsize = progress
						* Double.parseDouble(resource_size.replace("M", ""))
						/ 100;
				DecimalFormat df = new DecimalFormat("#0.00");
				tv_download.setText(df.format(tempsize) + "M/" + resource_size);
				break;
			default:
				break;
			}
		}
	};

	private void showCallDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.callPhone)
				.setCancelable(false)
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Takes the number from the "hotline" preference, falling back to
								// Constant.DEFAULT_HOTLINE. ACTION_DIAL opens the dialer without
								// placing the call.
								Intent phoneIntent = new Intent(
										"android.intent.action.DIAL", Uri.parse("tel: "
												+ sp.getString("hotline",
														Constant.DEFAULT_HOTLINE)));
								startActivity(phoneIntent);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.show();
	}

	/**
	 * 判断用户是否已登录
	 */
	private boolean isLogin() {
		// A user counts as logged in exactly when the stored user id is non-empty.
		boolean flagLogin = false;

		String userId = sp.getString("user_userid", "");
		if (userId.length() != 0) {
			flagLogin = true;
		}
		return flagLogin;
	}
	
	private void clearUserData(){
		// Empties every stored account field plus the collection data; commit writes them before
		// returning.
		Editor edit = sp.edit();
		edit.putString("user_userid", "");
		edit.putString("user_nickname", "");
		edit.putString("user_uid", "");
		edit.putString("user_sessionid", "");
		edit.putString("user_sesstr", "");
		edit.putString("user_mail", "");
		edit.putString("user_mobile", "");
		edit.putString("user_pwd_strength", "");
		edit.putString("user_collection", "");
		edit.commit();
	}

	/**
	 * Called from checkUpdate's background task because it opens a network connection; it fills
	 * the resource fields as a side effect.
	 */
	public boolean checkResource() {
		boolean updateable = false;
		URL url = null;
		try {
			url = new URL("http://api.flashcard.example/AppConfig/cmaflashcard_resource.xml");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (url != null) {
			try {
				HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
				// On an IOException nothing is parsed, resource_code keeps its previous value, and
				// with the initial 0 no update is reported.
				getResourceInfo(urlConn.getInputStream());
				urlConn.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (resource_code != 0) {
			// 获得本地已保存的资源版本号
			String version = sp.getString("resource_code", "0");
			int versionCode = Integer.parseInt(version);
			if (versionCode < resource_code) {
				updateable = true;
			}
		}
		return updateable;
	}

	private void getResourceInfo(InputStream is) {

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces on, getName returns local tag names, which are what the checks below
			// compare against.
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("size".equals(parser.getName())) {
						resource_size = parser.nextText();
					} else if ("updateTime".equals(parser.getName())) {
						// The updateTime text is read only to move past it; its value is not kept.
						parser.nextText();
					} else if ("downloadURL".equals(parser.getName())) {
						resource_url = parser.nextText();
					} else if ("versionCode".equals(parser.getName())) {
						resource_code = Integer.parseInt(parser
								.nextText());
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
	 * Expects user_collection to be a JSON array of objects with levelId and content. It picks the
	 * content whose levelId matches the stored "levelId" (default "1"), and a later match replaces
	 * an earlier one.
	 */
	private boolean checkCollection() {
		boolean resultCollection = false;
		String collection = sp.getString("user_collection", "");

		if (collection.length() == 0) {
			mToastManager.show(getString(R.string.no_collection));
		} else {
			String collectionContent;
			try {
				collectionContent = "";
				JSONArray collectionArray = new JSONArray(collection);
				// 查找当前等级对应的收藏内容
				int length_collection = collectionArray.length();
				for (int i = 0; i < length_collection; i++) {
					JSONObject itemObject = collectionArray
							.getJSONObject(i);
					String collectionLevelId = itemObject
							.getString("levelId");
					if (sp.getString("levelId", "1").equals(
							collectionLevelId)) {
						collectionContent = itemObject.getString("content");
					}
				}
				// Content that is empty or the literal "[]" counts as no collection for the
				// current level, which gives a toast and false.
				if (collectionContent.length() == 0
						|| collectionContent.equals("[]")) {
					mToastManager.show(getString(R.string.no_collection));
					return resultCollection;
				}
			} catch (JSONException e) {
				// After a JSONException is logged, execution still reaches the line below, so
				// malformed data returns true.
				Log.d("getData", e.toString());
			}
			resultCollection = true;
		}

		return resultCollection;
	}

}
