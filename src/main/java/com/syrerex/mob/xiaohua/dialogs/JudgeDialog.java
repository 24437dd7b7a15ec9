/*
 * A dialog where the user types a comment on a Book and sends it to the server through HttpHelper.
 * setBook wires everything up: a text watcher enables the send button only for non-blank text, and
 * a click handler posts the book id and text under ACTION_JUDGE. The handler then parses the JSON
 * reply. Success and failure both end in showToastSuccess or showToastFail, which run on
 * HttpHelper's handler, report to the OnClickSendListener and dismiss the dialog. setBook must run
 * after onCreate, because the views are looked up in initUI.
 */
package com.syrerex.mob.xiaohua.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.syrerex.mob.xiaohua.R;
import com.syrerex.mob.xiaohua.http.HttpHelper;
import com.syrerex.mob.xiaohua.http.ParamKeys;
import com.syrerex.mob.xiaohua.sql.Book;
import com.syrerex.mob.xiaohua.utils.UtilCommon;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JudgeDialog extends Dialog {
	private HttpHelper httpHelper;
	private EditText etJudge;
	private ImageView imgSend;

	private OnClickSendListener onClickSendListener;

	/**
	 * The only constructor that stores httpHelper, which the send click and every result method
	 * use.
	 */
	public JudgeDialog(Activity context, int theme, HttpHelper httpHelper) {
		super(context, theme);
		this.httpHelper = httpHelper;
	}

	public JudgeDialog(Activity context) {
		super(context);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_judge);
		setCanceledOnTouchOutside(true);

		initUI();
	}

	private void initUI() {
		etJudge = (EditText) findViewById(R.id.etJudge);

		imgSend = (ImageView) findViewById(R.id.imgSend);
		// Sending starts disabled and becomes possible only once the watcher sees non-blank text.
		imgSend.setEnabled(false);
	}

	/**
	 * bcolor becomes the input's text color. Each call registers one more TextWatcher on the same
	 * field and replaces the send click listener.
	 */
	public void setBook(final Book book, int bcolor) {
		etJudge.setTextColor(bcolor);
		etJudge.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start,
					int before, int count) {
				UtilCommon.MyLog("JudgeDialog","onTextChanged","charSequence:"+charSequence);
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String txt = editable.toString();
				// Whitespace-only input such as "   " trims to length 0, so it keeps sending
				// disabled.
				if(txt!=null&&txt.trim().length()>0){
					imgSend.setEnabled(true);
					UtilCommon.MyLog("JudgeDialog","afterTextChanged","setEnabled(true)");
				}else{
					imgSend.setEnabled(false);
					UtilCommon.MyLog("JudgeDialog","afterTextChanged","setEnabled(false)");
				}
			}
		});

		imgSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The button is disabled before the request so a second tap cannot send twice
				// while waiting. The failure paths re-enable it; the success path leaves the field
				// empty, which keeps it disabled.
				view.setEnabled(false);
				final String txt = etJudge.getText().toString();

				Map<String, String> params = new HashMap<String, String>();
				params.put(ParamKeys.A_JUDGE_BID, book.getId() + "");
				params.put(ParamKeys.A_JUDGE_TEXT, txt);
				httpHelper.getHttpData(new HttpHelper.HttpListener() {
					@Override
					public void onConnect() {
					}

					@Override
					public void onSuccess(JSONObject data) {
						UtilCommon
								.MyLog("JudgeDialog", "onSuccess", "data:" + data);

						try {
							boolean isOK = data.getBoolean(ParamKeys.S_OK);
							if (isOK) {
								// The comment is appended to the book's in-memory judge list right
								// away, using the same operator label Book gives to comments from
								// this device.
								book.addJudge("我",txt);
								int score = data.getInt(ParamKeys.S_SCORE);
								int level = data.getInt(ParamKeys.S_LEVEL);
								int udpScore = 1;
								String toastMsg = null;
								// A toast shows only when the returned score exceeds 1. For
								// example, score 3 shows the fixed toast, while score 1 leaves
								// toastMsg null and showToastSuccess skips the toast.
								if (score > udpScore) {
									toastMsg = "积分+5";
								}
								showToastSuccess(toastMsg, score, level);
							} else {
								String msg = data.getString(ParamKeys.S_MSG);

								showToastFail(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							UtilCommon.MyLog("JudgeDialog", "onSuccess", e + "");

							showToastFail(R.string.s_judge_fail);
						}
					}

					@Override
					public void onFail(Exception e) {
						UtilCommon.MyLog("JudgeDialog", "onFail", e + "");

						showToastFail(R.string.s_judge_fail);
					}
				}, params, httpHelper.ACTION_JUDGE);
			}
		});
	}

	/**
	 * Runs on HttpHelper's handler. It re-enables sending, shows the string resource, reports
	 * failure to the listener with placeholder score and level 1, and dismisses the dialog.
	 */
	private void showToastFail(final int resid) {
		httpHelper.getHandler().post(new Runnable() {
			@Override
			public void run() {
				imgSend.setEnabled(true);
				Toast.makeText(getContext(), resid, Toast.LENGTH_SHORT)
						.show();
				if (onClickSendListener != null) {
					onClickSendListener.onClick(false, 1, 1);
				}
				dismiss();
			}
		});
	}

	/**
	 * Same sequence as the resource overload, but it shows the server-supplied message text.
	 */
	private void showToastFail(final String msg) {
		httpHelper.getHandler().post(new Runnable() {
			@Override
			public void run() {
				imgSend.setEnabled(true);
				Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT)
						.show();
				if (onClickSendListener != null) {
					onClickSendListener.onClick(false, 1, 1);
				}
				dismiss();
			}
		});
	}

	private void showToastSuccess(final String msg, final int score,
			final int level) {
		httpHelper.getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (msg != null) {
					Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT)
							.show();
				}
				if (onClickSendListener != null) {
					onClickSendListener.onClick(true, score, level);
				}
				// Clearing the text fires afterTextChanged with an empty string, which disables
				// the send button again.
				etJudge.setText("");
				dismiss();
			}
		});
	}

	public void setOnClickSendListener(OnClickSendListener onClickSendListener) {
		this.onClickSendListener = onClickSendListener;
	}

	/**
	 * On success, score and level come from the server reply; on every failure path both are 1.
	 */
	public interface OnClickSendListener {
		void onClick(boolean isSuccess, int score, int level);

	}
}
