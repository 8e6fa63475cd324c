/*
 * Settings screen: its rows open other screens, start an in-app payment for activation, clear
 * stored PDFs and search history after the user confirms, and send feedback through a dialog.
 * widgetInitial runs on each start, finds the views and attaches every listener, and creates the
 * feedback dialog. The dialog gets fresh content and buttons each time feedback is opened.
 * Feedback is sent as a form post from a background task, after a network check and a check that
 * the text is not empty.
 */
package com.draroren.electronicassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.gardevex.electronicassistant.alipay.AlixPay;
import com.gardevex.electronicassistant.dbhundler.HistoryHelper;
import com.gardevex.electronicassistant.util.MyHttpClient;
import com.gardevex.electronicassistant.util.NetworkDetector;
import com.gardevex.electronicassistant.util.PDFUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class SetActivity extends Activity {
	Button searchButton;
	RelativeLayout activateButton;
	RelativeLayout suggestButton;
	RelativeLayout updateButton;
	RelativeLayout toolsButton;
	RelativeLayout clearButton;
	/**
	 * Shared by the feedback flow; a new one is made on each start, and it is filled anew each
	 * time feedback opens.
	 */
	Dialog dialog;

	/**
	 * Endpoint that receives the feedback form post.
	 */
	private String URL = "http://www.feedback.example//electronic/android/index.php/Index/addSuggestion";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so views are looked up and listeners attached again each time the
		// screen returns.
		widgetInitial();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void widgetInitial() {
		searchButton = (Button) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SetActivity.this, SearchActivity.class);
				startActivity(intent);
				// The search screen replaces this one, so Back from search does not return here.
				finish();
			}
		});

		// setCancelable(true) lets Back or a tap outside close the feedback dialog.
		dialog = new Dialog(this, R.style.mydialog);
		dialog.setOwnerActivity(this);
		dialog.setCancelable(true);
		
		activateButton = (RelativeLayout)findViewById(R.id.activate);
		suggestButton = (RelativeLayout)findViewById(R.id.suggest);
		updateButton = (RelativeLayout)findViewById(R.id.update);
		toolsButton = (RelativeLayout)findViewById(R.id.tools);
		clearButton = (RelativeLayout)findViewById(R.id.clear);
		
		// 清除pdf，历史记录
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SetActivity.this);
				builder.setTitle("清空pdf和搜索记录?");
				// The clean-up only runs on the positive button; the negative button has no
				// listener and just closes the prompt.
				builder.setPositiveButton(R.string.confirm, new  DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try{
							// Both clean-up steps share one try block. An exception is printed and
							// skips the remaining steps and the toast.
							PDFUtil.refreshFileList(Environment.getExternalStorageDirectory()+ "/DAKAElectronicassistant");
							HistoryHelper historyHelper = new HistoryHelper(getApplicationContext());
							historyHelper.clearHistory();
							historyHelper.close();
							Toast.makeText(getApplicationContext(), R.string.historycleared, Toast.LENGTH_SHORT).show();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.create().show();
			}
		});
		
		// 激活
		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Activation is left entirely to AlixPay, which is built with this activity.
				AlixPay alixpay = new AlixPay(SetActivity.this);
				alixpay.pay();
			}
		});
		
		// 意见反馈按钮
		suggestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting the content again inflates new input fields, so text typed in an earlier
				// opening is not kept.
				dialog.setContentView(R.layout.suggest);
				final EditText suggestInput = (EditText) dialog.findViewById(R.id.suggestInput);
				final EditText contactInput = (EditText) dialog.findViewById(R.id.contactInput);
				
				// In the dialog layout, the button with id searchButton acts as its cancel button.
				Button cancelButton = (Button)dialog.findViewById(R.id.searchButton);
				cancelButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Cancel closes the dialog, then goes through the activity's search
						// button, which opens the search screen and finishes this activity.
						dialog.dismiss();
						searchButton.performClick();
						finish();
					}
				});
				
				Button submitButton = (Button)dialog.findViewById(R.id.submitButton);
				submitButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The connection is checked before any text is read; when offline, only a
						// toast is shown.
						if(!testNetWork()){
							Toast.makeText(getApplicationContext(), R.string.networkwrong, Toast.LENGTH_SHORT).show();
						}else{
							String suggestion = suggestInput.getText().toString();
							String contact = contactInput.getText().toString();
							// Only the suggestion is required; the contact field may be empty.
							if(suggestion.length() == 0){
								Toast.makeText(getApplicationContext(),R.string.pleaseinput, Toast.LENGTH_SHORT).show();
							}else{
								TelephonyManager tm = (TelephonyManager)SetActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
								// The device id is read on the UI thread and sent as the imei form
								// field.
								final String imei = tm.getDeviceId();
								// The request runs off the UI thread; its answer decides the toast.
								new AsyncTask<String, Integer, Boolean>() {
									@Override
									protected Boolean doInBackground(String... params) {
										try {
											HttpClient httpClient = MyHttpClient.getHttpClient(5000, 5500);
											HttpPost httpPost = new HttpPost(URL);
											List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
											nameValuePairs.add(new BasicNameValuePair("imei", imei));
											nameValuePairs.add(new BasicNameValuePair("content", suggestion));
											nameValuePairs.add(new BasicNameValuePair("contact", contact));
											// The form is encoded as UTF-8, so non-ASCII feedback
											// reaches the server intact.
											HttpEntity httpEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
											httpPost.setEntity(httpEntity);
											// Only a 200 status counts as sent; any exception
											// falls through to the false return.
											return httpClient.execute(httpPost).getStatusLine().getStatusCode() == HttpStatus.SC_OK;
										}catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										} catch (ClientProtocolException e) {
											e.printStackTrace();
										} catch (Exception e) {
											e.printStackTrace();
										}
										return false;
									}

									@Override
									protected void onPostExecute(Boolean sent) {
										// Only a suggestion the server took is thanked for and closes the
										// dialog; on failure the dialog keeps the text to send again.
										if (sent) {
											Toast.makeText(SetActivity.this, R.string.suggest_submit, Toast.LENGTH_SHORT).show();
											dialog.cancel();
										} else {
											Toast.makeText(SetActivity.this, R.string.networkwrong, Toast.LENGTH_SHORT).show();
										}
									}
								}.execute();
							}
						}
					}
				});
				dialog.show();
			}
		});
		
		// Opens the update screen without finishing this one, so Back returns here.
		updateButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SetActivity.this, UpdateActivity.class);
				startActivity(intent);
			}
		});
		
		// Opens the tools screen without finishing this one, so Back returns here.
		toolsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SetActivity.this, CPToolsActivity.class);
				startActivity(intent);
			}
		});
	}
	
	// 测试网络是否好用
	private boolean testNetWork(){
		// Returns NetworkDetector's verdict for this context; the feedback submit relies on it
		// before sending.
		return NetworkDetector.detect(this);
	}
}
