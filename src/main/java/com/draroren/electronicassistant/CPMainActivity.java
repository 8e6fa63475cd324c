package com.draroren.electronicassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 描述：主界面，打开搜索、收藏、工具和设置
 */
public class CPMainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cpmain);
		opens(R.id.searchButton, SearchActivity.class);
		opens(R.id.collectButton, CollectActivity.class);
		opens(R.id.recommendButton, CPToolsActivity.class);
		opens(R.id.setButton, SetActivity.class);
	}

	private void opens(int buttonId, final Class<? extends Activity> screen) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CPMainActivity.this, screen));
			}
		});
	}
}
