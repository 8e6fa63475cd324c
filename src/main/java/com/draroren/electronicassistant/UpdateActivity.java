package com.draroren.electronicassistant;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevex.electronicassistant.util.MyHttpClient;
import com.gardevex.electronicassistant.util.NetworkDetector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 描述：检查更新。版本信息 version.json 为 {"versionCode": N, "apk": "HOST2下的路径"}
 */
public class UpdateActivity extends Activity {
	Button backButton;
	TextView text;
	Button submitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);
		backButton = (Button) findViewById(R.id.backButton);
		text = (TextView) findViewById(R.id.text);
		submitButton = (Button) findViewById(R.id.submitButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (!NetworkDetector.detect(this)) {
			Toast.makeText(this, R.string.networkwrong, Toast.LENGTH_SHORT).show();
		} else {
			new CheckVersionTask().execute(Config.HOST2 + "version.json");
		}
	}

	private int installedVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	class CheckVersionTask extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				HttpResponse response = MyHttpClient.getHttpClient(10000, 12000).execute(new HttpGet(params[0]));
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return new JSONObject(EntityUtils.toString(response.getEntity()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject version) {
			if (version == null) {
				Toast.makeText(UpdateActivity.this, R.string.networkwrong, Toast.LENGTH_SHORT).show();
			} else if (version.optInt("versionCode") > installedVersionCode()) {
				text.setText(R.string.findnewversion);
				final Uri apk = Uri.parse(Config.HOST2 + version.optString("apk"));
				submitButton.setVisibility(View.VISIBLE);
				submitButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_VIEW, apk));
					}
				});
			} else {
				text.setText(R.string.nonewversion);
			}
		}
	}
}
