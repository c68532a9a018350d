/*
 * Final step of a forgot-password flow: the phone number and two session values arrive as Intent
 * extras, the user types a new password twice, and the submit button checks the input locally
 * before calling Webservice.ForgetPwd on a background thread behind a waiting dialog. A "ret" of
 * "100" stores a strength rating of the new password in private preferences and closes the screen,
 * and every other outcome shows a toast. Text and focus listeners show or hide a clear icon beside
 * each field.
 */
package com.ixberix.cmaflashcard.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixberix.cmaflashcard.R;
import com.ixberix.cmaflashcard.application.CMAFlashCardApplication;
import com.ixberix.cmaflashcard.util.SystemUtil;
import com.ixberix.cmaflashcard.util.TextUtil;
import com.ixberix.cmaflashcard.view.MyToast;
import com.ixberix.cmaflashcard.view.MyWatingDialog;
import com.ixberix.cmaflashcard.webservice.Webservice;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

// 提交新密码

public class SubmitNewPwdActivity extends Activity {
    /**
     * Name of the private preferences file opened in onCreate; savePwd writes into it.
     */
    private final static String SP_NAME = "cmaflahcard";

    private EditText newPwd, confirmPassword;
    private LinearLayout ll;

    private Button submitBtn;

    /**
     * Set by the submit click handler just before forgetPwd runs; the background task and
     * onPostExecute read pwd from this field rather than receiving it as a parameter.
     */
    private String pwd, confirmPwd;

    /**
     * Filled from the "sessid" and "sesstr" extras in getIntentData and passed unchanged to
     * Webservice.ForgetPwd, so a missing extra reaches the call as null.
     */
    private String sessionId; // 校验用户id
    private String sessionStr; // 校验用户id的string

    private MyToast mToastManager;

    // 左侧返回按钮
    private ImageView btn_back;
    /**
     * Read from the "phone" extra; sent with the new password so the server knows whose password
     * to reset.
     */
    private String phone;
    /**
     * Shown when validation passes and dismissed through SystemUtil when the request returns,
     * whatever the outcome.
     */
    private MyWatingDialog mProgressDialog;
    private SharedPreferences sp;
    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
        setContentView(R.layout.submitnewpwd);
        CMAFlashCardApplication.getInstance().addActivity(this);// 管理activity
        sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        getIntentData();
        initViews();
    }

    @Override
    protected void onPause() {
        // Umeng analytics needs onPause and onResume paired so it can time each visit to this
        // screen.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called after finish so the closing screen slides out with the same animation pair used
        // by the back icon and by a successful reset.
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    private void getIntentData() {
        phone = getIntent().getStringExtra("phone");
        sessionId = getIntent().getStringExtra("sessid");
        sessionStr = getIntent().getStringExtra("sesstr");
    }

    private void initViews() {
        mToastManager = new MyToast(this);
        // 初始化进度条
        mProgressDialog = new MyWatingDialog(this);
        // Not cancelable by outside taps, so the user cannot dismiss it and keep editing while the
        // request is still running.
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        ll = (LinearLayout) findViewById(R.id.forgetView_SubmitView);
        // Tapping the background layout hides the soft keyboard through hideKeyboardListener.
        ll.setOnClickListener(hideKeyboardListener);

        btn_back = (ImageView) findViewById(R.id.btn_back);
        // 左侧返回
        btn_back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
            }
        });

        newPwd = (EditText) findViewById(R.id.newPwd);
        confirmPassword = (EditText) findViewById(R.id.confirmPassword);

        submitBtn = (Button) findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // 校验填写的信息
                pwd = newPwd.getEditableText().toString().trim(); // 密码
                confirmPwd = confirmPassword.getEditableText().toString().trim(); // 校验密码
                if (pwd.length() == 0 || confirmPwd.length() == 0) {
                    mToastManager.show(getString(R.string.pwd_info_unfilled)); // 用户信息未填完整
                } else if (pwd.length() > 20 || pwd.length() < 6) {
                    mToastManager.show(getString(R.string.prompt_user_passwordlong)); // 密码应在6~20位
                } else if (!pwd.equals(confirmPwd)) {
                    mToastManager.show(getString(R.string.prompt_pwd_inconsistent));
                } else {
                    // The keyboard is hidden only if the input method is active, so the dialog is
                    // not covered by it.
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(ll.getWindowToken(), 0); // 隐藏键盘
                    }
                    // 显示进度条
                    mProgressDialog.show();
                    // 更改密码
                    forgetPwd();
                }
            }
        });

        newPwd.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the clear icon in step with the field: visible while it holds any text,
                // hidden once it is empty.
                if (TextUtils.isEmpty(s)) {
                    findViewById(R.id.image_clear).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.image_clear).setVisibility(View.VISIBLE);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Only the focused field may show its clear icon, so gaining focus may show this field's
        // icon and losing it hides it.
        newPwd.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    findViewById(R.id.image_clear).setVisibility(View.INVISIBLE);
                } else {
                    if (((EditText) v).getText().length() > 0)
                        findViewById(R.id.image_clear).setVisibility(View.VISIBLE);
                    // Hides the confirm field's clear icon when this field takes focus, leaving at
                    // most one clear icon on screen.
                    if (null != confirmPassword) {
                        findViewById(R.id.pwd_clear).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.image_clear).setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        findViewById(R.id.image_clear).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Emptying the text fires onTextChanged above, which hides the clear icon again.
                newPwd.setText("");
            }
        });

        confirmPassword.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    findViewById(R.id.pwd_clear).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.pwd_clear).setVisibility(View.VISIBLE);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        confirmPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    findViewById(R.id.pwd_clear).setVisibility(View.INVISIBLE);
                } else {
                    if (((EditText) v).getText().length() > 0)
                        findViewById(R.id.pwd_clear).setVisibility(View.VISIBLE);
                    // Mirrors the new-password listener: hides the other field's clear icon so
                    // only the focused field's icon can be visible.
                    findViewById(R.id.image_clear).setVisibility(View.INVISIBLE);
                }
            }
        });

        findViewById(R.id.pwd_clear).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                confirmPassword.setText("");
            }
        });
    }

    /**
     * doInBackground runs the blocking web call off the UI thread; onPostExecute runs back on the
     * UI thread, where toasts, finish and preference writes are allowed.
     */
    private void forgetPwd() {
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                String result = Webservice.ForgetPwd(phone, pwd, sessionId, sessionStr);
                return result;
            }

            protected void onPostExecute(String result) {
                // 取消进度条的显示
                SystemUtil.dismissProgressDialog(mProgressDialog);

                // A null result is treated like a network failure and gets the same generic toast.
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // getString throws JSONException when "ret" is missing, which lands in the
                        // catch below and shows the generic network toast.
                        String ret = jsonObject.getString("ret");
                        // "100" means success; "102" shows the server's own "desc" text; any other
                        // code falls through to the generic network message.
                        if (ret.equals("100")) {
                            // 更改密码成功
                            savePwd(pwd);
                            mToastManager.show(getString(R.string.change_pwd_success));
                            finish();
                            overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
                        } else if (ret.equals("102")) {
                            mToastManager.show(jsonObject.getString("desc"));
                        } else {
                            mToastManager.show(getString(R.string.no_net_exception));
                        }
                    } catch (JSONException e) {
                        Log.d("forgetPwd", e.toString());
                        mToastManager.show(getString(R.string.no_net_exception));
                    }
                } else {
                    mToastManager.show(getString(R.string.no_net_exception));
                }
            }
        }.execute((Void) null);
    }

    /**
     * Stores not the password itself but whatever TextUtil.checkPassword returns for it, under the
     * "user_pwd_strength" key; commit writes to disk synchronously on the calling thread.
     */
    private void savePwd(String password) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("user_pwd_strength", TextUtil.checkPassword(password));
        editor.commit();
    }

    /**
     * Created when the activity object is constructed, before onCreate, but imm is only used on a
     * click, which can happen only after initViews has assigned it.
     */
    private OnClickListener hideKeyboardListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 隐藏键盘
        }
    };
}
