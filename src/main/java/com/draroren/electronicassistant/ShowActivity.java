/*
 * Shows one electronic part by its DocId. onCreate reads the source flag and IDs from the
 * launching intent, onStart builds the views and the recommended-app list, and every onResume
 * loads the part again, either from the local database or from the network. Background threads and
 * AsyncTasks fill the shared fields electronic, pdfUrl and imgUrl1–3, then post a message to
 * mUIHandler, which fills the page on the UI thread. The PDF button opens the datasheet stored on
 * external storage, or first downloads it behind a progress dialog and reports the download to a
 * server. Recommended apps are cached in an appcache table inside a database copied from a raw
 * resource, and are replaced from the server when it reports a newer list time.
 */
package com.draroren.electronicassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevex.electronicassistant.alipay.AlixPay;
import com.gardevex.electronicassistant.bean.Electronic;
import com.gardevex.electronicassistant.bean.RecomdApp;
import com.gardevex.electronicassistant.data.Data;
import com.gardevex.electronicassistant.dbhundler.ElectronicHelper;
import com.gardevex.electronicassistant.dbhundler.UserHelper;
import com.gardevex.electronicassistant.util.MyHttpClient;
import com.gardevex.electronicassistant.util.NetworkDetector;
import com.gardevex.electronicassistant.view.AppListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShowActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * External storage root with a trailing slash. It is static because the static
	 * getPdfFileIntent uses it, and onCreate sets it before any PDF path is built.
	 */
	private static String SDPATH;
	/**
	 * Folder under SDPATH for datasheets, each named by DocId, so DocId 42 gives SDPATH +
	 * "DAKAElectronicassistant/42.pdf".
	 */
	private static final String PDF_STORE_PATH = "DAKAElectronicassistant/";
	/**
	 * Message codes for mUIHandler. Background work never touches views and posts one of these
	 * instead.
	 */
	private static final int LOAD_FROM_LOCALDB = 0;
	private static final int LOAD_FROM_NETWORK = 1;
	private static final int LOAD_APP_LOCALDB=2;
	private static final int LOAD_APP_NETWORK=3;
	private static final int NETWORK_WRONG = 4;
	private static final int APP_NETWORK_NULL=5;
	private static final int APP_NETWORK_NEW=6;
	private static final int APP_NETWORK_OLD=7;
	/**
	 * Id passed to showDialog and dismissDialog for the download progress dialog, which
	 * onCreateDialog builds.
	 */
	private static final int DIALOG_DOWNLOAD_PROGRESS=0;

	/**
	 * Intent values. The back button compares SRC to "LOCAL", DocId keys local lookups and file
	 * names, and DocIdFormat goes into the network query.
	 */
	private String SRC;
	private int DocId;
	private String DocIdFormat;
	/**
	 * Filled by whichever load path runs. DownLoadPDFTask reads it and stops with -1 while it is
	 * still null.
	 */
	private String pdfUrl;
	/**
	 * Up to three picture URLs. A null or empty value means no picture in that slot.
	 */
	private String imgUrl1;
	private String imgUrl2;
	private String imgUrl3;

	Button backButton;
	Button searchButton;
	Button pdfButton;
	Button funcButton;
	TextView name;
	TextView description;
	TextView manufacturer;
	TextView detail;

	/**
	 * Part shown on the page. A background thread or task writes it, and addInfoToPage reads it
	 * only after the matching handler message arrives.
	 */
	private Electronic electronic;
	
	private ListView appListView;
	/**
	 * Rows for the recommended-app list. readDatabase replaces this reference, so the adapter must
	 * be built after that call.
	 */
	private List<RecomdApp> resultList = new ArrayList<RecomdApp>();
	AppListAdapter adapter;

	ProgressBar progressBar;
	/**
	 * Set when the user cancels the progress dialog. The download keeps running, and onPostExecute
	 * then deletes the file instead of opening it.
	 */
	private boolean dialogCancelled;
	/**
	 * Streams used only by copyDatabase.
	 */
	FileOutputStream out;
	InputStream is;

	//读取数据库
	public String DATABASEFN;
	/**
	 * copyDatabase joins this folder and file name into DATABASEFN. Every appcache method opens
	 * DATABASEFN, so copyDatabase must run first.
	 */
	private String databasepath = "/data/data/com.draroren.electronicassistant/databases/";
	private String databasefn = "dzyj.db";
	/**
	 * Shared handle that each appcache method opens, uses for one piece of work and closes.
	 */
	private SQLiteDatabase database;
	
	ProgressDialog mProgressDialog;
	
	LinearLayout details;
	LoadAppFromNet loadAppFromNet;
	LayoutInflater mLayoutInflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cpshow);

		//获取SD卡路径
		SDPATH = Environment.getExternalStorageDirectory() + "/";

		//获取传递的文件ID，以及标记
		SRC = this.getIntent().getExtras().getString("SRC");
		// getExtras must be non-null, so the activity has to be started with an intent carrying
		// extras. Missing keys give null for the strings and 0 for DocId.
		DocId = this.getIntent().getExtras().getInt("DocId");
		DocIdFormat = this.getIntent().getExtras().getString("DocIdFormat");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, not once: views are looked up again and the app list is reloaded
		// from the cache.
		widgetInitial();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume calls load(), so returning to the page queries the part again and rechecks
		// the app list time.
		MobclickAgent.onResume(this);
		
		//查询元件信息
		load();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity-managed dialog: showDialog(0) calls this the first time and reuses the returned
		// dialog after that until it is removed.
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("PDF文件下载中...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					// Only sets the flag; the running DownLoadPDFTask is not stopped.
					dialogCancelled=true;
					
				}
			});
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			return mProgressDialog;
		default:
			return null;
		}
	}
	private void widgetInitial() {
		// Stays visible until a LOAD_FROM_* or NETWORK_WRONG message hides it.
		progressBar=(ProgressBar)findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		
		backButton = (Button) findViewById(R.id.backButton);
		searchButton = (Button) findViewById(R.id.searchButton);

		
		details=(LinearLayout)findViewById(R.id.content4);
		name=(TextView)findViewById(R.id.electronicname);
		description=(TextView)findViewById(R.id.description);
		manufacturer=(TextView)findViewById(R.id.manufacturer);
		detail=(TextView)findViewById(R.id.detail);

		pdfButton = (Button) findViewById(R.id.pdfButton);
		funcButton = (Button) findViewById(R.id.functionButton);

		appListView = (ListView) findViewById(R.id.appList);
		mLayoutInflater=this.getLayoutInflater();

		// Order matters: copyDatabase sets DATABASEFN and makes sure the file exists, and
		// readDatabase then opens it.
		copyDatabase();
		readDatabase();
		// The cached list set up below is shown at once. A successful fetch later replaces the
		// adapter's rows through LOAD_APP_NETWORK.
		if(testNetWork()){
			loadAppFromNet=new LoadAppFromNet();
			loadAppFromNet.execute("");
		}else{
			Toast.makeText(ShowActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
		}

		// Built from the list readDatabase produced, which falls back to Data.getapplist() when
		// the cache is empty.
		adapter = new AppListAdapter(this, resultList);
		appListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		appListView.setOnItemClickListener(this);
		// Sizes the list for the rows known now; the handler calls this again when new rows
		// arrive.
		setListViewHeightBasedOnChildren(appListView);

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When SRC is "LOCAL", going back starts CollectActivity first; in every case this
				// page then finishes.
				if("LOCAL".equals(SRC)){
					Intent intent=new Intent();
					intent.setClass(ShowActivity.this,CollectActivity.class);
					startActivity(intent);
				}
				ShowActivity.this.finish();
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(ShowActivity.this,SearchActivity.class);
				startActivity(intent);
			}
		});

		//查看pdf文件
		pdfButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A missing file means download first. The stored state for this DocId is set to 0
				// and the cancel flag is reset before the task starts. After a successful download
				// the task clicks this button again, which now takes the else branch.
				File file = new File(SDPATH + PDF_STORE_PATH + DocId + ".pdf");
				if(!file.exists()){
					changeDownState(0);
					dialogCancelled=false;
					new DownLoadPDFTask().execute();
				}else{
					try {
						// Throws when no installed app handles PDF views; the catch turns that
						// into a toast.
						startActivity(getPdfFileIntent(DocId + ".pdf"));
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ShowActivity.this,R.string.cantopen, Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
	}
	
	//加载数据
	private void load() {
			
			// A part already stored locally under DocId is read from the database; otherwise it is
			// fetched. The helper is closed on both branches before loading starts.
			if("LOCAl".equals(SRC)){
				loadFromLocalDB();
			}else{
				ElectronicHelper electronicHelper = new ElectronicHelper(
						getApplicationContext());
				if (electronicHelper.ifExistID(DocId)) {
					electronicHelper.close();
					loadFromLocalDB();
				} else {
					electronicHelper.close();
					new LoadFromNetTask().execute("");
				}
			}
			// Runs wherever the part came from, to see whether the recommended-app list needs
			// refreshing.
			new NewAppTask().execute("");
	}
	
	//检查网络
	private boolean testNetWork() {
		return NetworkDetector.detect(this);
	}

	private static Intent getPdfFileIntent(String fileName) {
		// FLAG_ACTIVITY_NEW_TASK lets the viewer run as its own task. The data is a file URI typed
		// application/pdf, so any PDF viewer can claim it.
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromFile(new File(SDPATH + PDF_STORE_PATH + fileName));
		intent.setDataAndType(uri, "application/pdf");
		return intent;
	}

	private void changeDownState(final int value) {
		// Stores a download state for this DocId: 0 when a download starts, 1 after it completes.
		ElectronicHelper electronicHelper = new ElectronicHelper(getApplicationContext());
		electronicHelper.setDownByID(DocId, value);
		electronicHelper.close();
	}

	private void setFuncButtonSave(final Electronic electronic) {
		// Rebound each time the page is filled, so the listener holds the part currently shown.
		funcButton.setOnClickListener(new AddCollectListener(electronic));
		funcButton.postInvalidate();
	}

	private void addImgIntoPage() {
		RelativeLayout relativeLayout=(RelativeLayout)findViewById(R.id.images);
		// Without a first URL the whole image area is hidden, even if later slots are set. Slots 2
		// and 3 load only when they are non-empty.
		if (imgUrl1 == null || "".equals(imgUrl1)) {
			relativeLayout.setVisibility(View.INVISIBLE);
		} else {
			relativeLayout.setVisibility(View.VISIBLE);
			ImageView imgview1 = (ImageView) findViewById(R.id.img1);
			new LoadImgTask(imgview1).execute(imgUrl1);
			if (imgUrl2 != null && !"".equals(imgUrl2)) {
				ImageView imgview2 = (ImageView) findViewById(R.id.img2);
				new LoadImgTask(imgview2).execute(imgUrl2);
			}
			if (imgUrl3 != null && !"".equals(imgUrl3)) {
				ImageView imgview3 = (ImageView) findViewById(R.id.img3);
				new LoadImgTask(imgview3).execute(imgUrl3);
			}
		}
	}

	private void loadFromLocalDB() {
		// The query runs off the UI thread. The message is sent even when no row is found, so the
		// page leaves the loading state and addInfoToPage reports the failure.
		new Thread(new Runnable() {
			public void run() {
				ElectronicHelper electronicHelper = new ElectronicHelper(
						getApplicationContext());
				electronic = electronicHelper.queryElectronicByID(DocId);
				electronicHelper.close();
				if (electronic != null) {
					pdfUrl = electronic.getPdfUrl();
					String imgUrls = electronic.getPartNoImg();
					if (imgUrls != null) {
						// Splits the stored "a|b|c" form written by the network path. For example,
						// "x.jpg||" gives imgUrl1 "x.jpg" and empty second and third slots. The
						// string must hold both separators: with only one, the middle substring's
						// end comes before its start and the call throws.
						imgUrl1 = imgUrls.substring(0,imgUrls.indexOf("|"));
						imgUrl2 = imgUrls.substring(imgUrls.indexOf("|") + 1,imgUrls.lastIndexOf("|"));
						imgUrl3 = imgUrls.substring(imgUrls.lastIndexOf("|") + 1);
					}
				}
				Message msg = mUIHandler.obtainMessage(LOAD_FROM_LOCALDB);
				msg.sendToTarget();
			}
		}).start();
	}

	class LoadFromNetTask extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... params) {
			// With no network only NETWORK_WRONG is sent, so the page shows a toast and electronic
			// keeps its old value.
			if (!testNetWork()) {
				Message msg = mUIHandler.obtainMessage(NETWORK_WRONG);
				msg.sendToTarget();
			}else {
				String URL = "http://www.ic5.cn/apii1.aspx?ApiKey=PartNo&PartNoid="+ DocIdFormat + "&action=j";
				try {
					HttpClient httpClient = MyHttpClient.getHttpClient(35000,36000);
					HttpGet httpGet = new HttpGet(URL);
					HttpResponse response = httpClient.execute(httpGet);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {		
						String receive = EntityUtils.toString(response.getEntity());
						JSONObject jsonObj = new JSONObject(receive);
						electronic = new Electronic();
						electronic.setDocId(DocId);
						electronic.setDocIdFormat(DocIdFormat);
						electronic.setPartNoName(jsonObj.getString("PartNoName"));
						electronic.setDescription(jsonObj.getString("Description"));
						electronic.setCNDescription(jsonObj.getString("CNDescription"));
						electronic.setManufacturer(jsonObj.getString("Manufacturer"));
						electronic.setPdfUrl(jsonObj.getString("PdfUrl"));
						pdfUrl = jsonObj.getString("PdfUrl");
						electronic.setSpec(jsonObj.getString("Spec"));
						// The server sends the text "null" when a part has no pictures. Otherwise
						// it sends a JSON array string whose missing entries optString turns into
						// "", so a single picture is stored as "a||".
						if (!"null".equals(jsonObj.getString("PartNoImg"))) {
							JSONArray imgArray = new JSONArray(jsonObj.getString("PartNoImg"));
							imgUrl1 = imgArray.optString(0);
							imgUrl2 = imgArray.optString(1);
							imgUrl3 = imgArray.optString(2);
							electronic.setPartNoImg(imgUrl1 + "|" + imgUrl2 + "|"+ imgUrl3);
						}
						// Every outcome, including a non-200 reply and the exception path below,
						// sends LOAD_FROM_NETWORK so the spinner hides. addInfoToPage then judges
						// from electronic whether anything loaded.
						Message msg = mUIHandler.obtainMessage(LOAD_FROM_NETWORK);
						msg.sendToTarget();
					} else {
						Message msg = mUIHandler.obtainMessage(LOAD_FROM_NETWORK);
						msg.sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = mUIHandler.obtainMessage(LOAD_FROM_NETWORK);
					msg.sendToTarget();
				}
			}
			return null;
		}
	}
		//加载图片
	class LoadImgTask extends AsyncTask<String, Integer, Bitmap>{
				/**
				 * Target view for the decoded image; each image slot gets its own task.
				 */
				ImageView img;
				public LoadImgTask(ImageView img) {
					this.img=img;
				}
				@Override
				protected Bitmap doInBackground(String... params) {
					if(isCancelled ()){
						return null;
					}else{
						return getBitMap(params[0]);
					}
				}
				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					if(!isCancelled()){
						if(result!=null){
							// A failed download leaves the view as it is; a successful one is
							// scaled to 120 by 120 pixels.
							img.setImageBitmap(scaleImg(result, 120, 120));
						}
					}
				}
			}

	//添加到收藏夹
	class AddCollectListener implements View.OnClickListener {
		/**
		 * Captured when the page is filled, so a click stores that part.
		 */
		private Electronic electronic;
		public AddCollectListener(Electronic electronic) {
			this.electronic = electronic;
		}
		public void onClick(View v) {
			ElectronicHelper electronicHelper = new ElectronicHelper(
					getApplicationContext());
			// Runs on the UI thread and writes the part into the local electronic table.
			electronicHelper.insertIntoElectronic(electronic);
			electronicHelper.close();
			Toast.makeText(ShowActivity.this,R.string.collectok, Toast.LENGTH_SHORT).show();
		}
	}

	//向主线程中传递数据
	private Handler mUIHandler = new Handler() {
		// Created on the main thread as an activity field, so handleMessage runs on the UI thread
		// and may touch views. The senders are the load thread and the tasks.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_FROM_NETWORK:
				progressBar.setVisibility(View.GONE);
				addInfoToPage();
				break;
			case LOAD_FROM_LOCALDB:
				progressBar.setVisibility(View.GONE);
				addInfoToPage();
				break;
			// Has no statements of its own, so it falls into the next case and is handled like a
			// network list.
			case LOAD_APP_LOCALDB:
				
			case LOAD_APP_NETWORK:
				// The list arrives as a parcelable list in the message bundle under "resultlist".
				// Assigning adapter.appList swaps the rows without building a new adapter, and the
				// height is recomputed for the new row count.
				adapter.appList = msg.getData().getParcelableArrayList("resultlist");
				adapter.notifyDataSetChanged();
				appListView.invalidate();
				setListViewHeightBasedOnChildren(appListView);
				break;
			case NETWORK_WRONG:
				progressBar.setVisibility(View.GONE);
				Toast.makeText(ShowActivity.this, R.string.networkwrong, Toast.LENGTH_SHORT).show();
				break;
			// NewAppTask found a newer list time. APP_NETWORK_NULL and APP_NETWORK_OLD fall to
			// default and change nothing.
			case APP_NETWORK_NEW:
				new LoadAppFromNet().execute("");
				break;
			default:
				break;
			}
		}
	};
	
	//更新页面内容
	private void addInfoToPage() {
		// Null when the local row was missing, the network was down or the parse threw before the
		// object was created.
		if (electronic == null) {
			Log.e("load from net", " result is null");
			Toast.makeText(getApplicationContext(), "获取信息失败 请返回重试",Toast.LENGTH_SHORT).show();
		} else{
			try {
				addImgIntoPage();
				name.setText(electronic.getPartNoName());
				manufacturer.setText(electronic.getManufacturer());
				description.setText(electronic.getDescription());
				String spec=electronic.getSpec();
				// A spec that is null, empty or the text "null" shows a placeholder and leaves the
				// details panel as laid out; a real spec shows the panel. Semicolons become line
				// breaks, so "5V;20mA" displays on two lines.
				if(!"".equals(spec)&&!"null".equals(spec)&&spec!=null){
					details.setVisibility(View.VISIBLE);
				}else{
					spec=this.getString(R.string.nullnow);
				}
				detail.setText(spec.replaceAll(";", "\n"));
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ShowActivity.this,R.string.loadfail, Toast.LENGTH_SHORT).show();
			}
			// Outside the try, so the collect button is bound even if filling a view threw.
			setFuncButtonSave(electronic);
		}
	}

	//检查用户是否仍能下载
	class CheckUserTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Asks the server off the UI thread whether this device may download. onPostExecute then
		 * either starts DownLoadPDFTask or offers activation.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			if (isCancelled()) {
				return null;
			}
			return checkPermisson();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				super.onPostExecute(result);
				// result comes from checkPermisson, which returns false on any network error, so a
				// failed check also shows the limit dialog.
				if (result) {
					dialogCancelled=false;
					new DownLoadPDFTask().execute();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ShowActivity.this);
					builder.setTitle("下载受限").setMessage("您今天的下载次数达到上限 激活专业版后下载次数将不受限制 是否现在去激活?");
					builder.setPositiveButton(R.string.activatenow,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									AlixPay alixPay = new AlixPay(ShowActivity.this);
									alixPay.pay();
								}
							});
					builder.setNegativeButton(R.string.activatenext, null);
					builder.create().show();
				}
			}
		}
	}

	//下载pdf文件
	class DownLoadPDFTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Written on the worker thread and read in onPostExecute.
		 */
		private boolean finish=false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			File file=new File(SDPATH + PDF_STORE_PATH + DocId + ".pdf");
			// The dialog appears only if the file is still missing; the button makes the same
			// check before starting the task.
			if(!file.exists()){
				showDialog(DIALOG_DOWNLOAD_PROGRESS);
			}
		}
		@Override
		protected Integer doInBackground(String... params) {
			if (isCancelled()) {
				return null;
			}
			File file = new File(SDPATH + PDF_STORE_PATH + DocId + ".pdf");
			// Any old file is removed and recreated empty so the stream below starts from nothing.
			// A create failure aborts with -1.
			if (file.exists()) {
				file.delete();
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				}
			}
			File dir = new File(SDPATH + PDF_STORE_PATH);
			// mkdir creates only the last folder, so SDPATH itself must already exist.
			dir.mkdir();
			InputStream in = null;
			FileOutputStream f = null;
			try {
				if(pdfUrl==null){
					Log.e("pdf download", "pdf url is null");
					Toast.makeText(getApplicationContext(), "本元件暂无PDF文件",Toast.LENGTH_SHORT).show();
					return -1;
				}
				URL url=new URL(pdfUrl);
				HttpURLConnection urlConn=(HttpURLConnection)url.openConnection();
				urlConn.setConnectTimeout(50000);
				in=urlConn.getInputStream();
				// -1 when the server sends no length (chunked): no rate is known, and the file is
				// complete once the stream ends.
				int lengthOfFile=urlConn.getContentLength();
				f = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len;
				long total = 0;
				// The rate is the percentage read so far. With 2048 bytes announced, the first
				// 1024-byte read gives 50 and the second gives 100, which sets finish. Each
				// chunk's progress is published before the chunk is written.
				while ((len = in.read(buffer)) > 0) {
					total += len;
					int rate=lengthOfFile > 0 ? (int) (total * 100 / lengthOfFile) : 0;
					if(rate==100){
						finish=true;
					}
					publishProgress(rate);
					f.write(buffer, 0, len);
					f.flush();
				}
				// With no known length the rate stays 0, and finish is set once the stream ends.
				if(lengthOfFile <= 0){
					finish=true;
				}
				// Closed here and again in finally; a second close of a FileOutputStream has no
				// further effect.
				f.close();
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			} finally {
				try {
					if (f != null) f.close();
					if (in != null) in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			//记录下载计数
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// The download record is sent only after the file is written. Its reply, successful or
			// not, leaves the result at 0.
			String imei = tm.getDeviceId();
			String URL = "http://www.dataserver.example//electronic/android/index.php/Index/addDownRecord/imei/"+imei+"/docid/" + DocId;
			HttpClient httpClient = MyHttpClient.getHttpClient(10000,12000);
			HttpGet httpGet = new HttpGet(URL);
			try {
				HttpResponse response = httpClient.execute(httpGet);
				int code = response.getStatusLine().getStatusCode();
				if (code == HttpStatus.SC_OK) {
					String receive = EntityUtils.toString(response.getEntity());
					if ("success".equals(receive)) {
						return 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			if(!isCancelled()){
				// mProgressDialog is the dialog onCreateDialog built, so it is the one on screen.
				super.onProgressUpdate(values);
				mProgressDialog.setProgress(values[0]);
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if(!isCancelled()){
				super.onPostExecute(result);
				// Checks run in this order. An incomplete read deletes the partial file and
				// reports an error. A -1 result only reports an error. A user cancel deletes the
				// file silently, since the cancel already closed the dialog. Otherwise the state
				// becomes 1 and performClick opens the file that now exists.
				if(!finish){
					File file = new File(SDPATH + PDF_STORE_PATH + DocId + ".pdf");
					if (file.exists()) {
						file.delete();
					}
					dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
					Toast.makeText(getApplicationContext(),R.string.downerror, Toast.LENGTH_SHORT).show();
				}else if (result == -1) {
					dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
					Toast.makeText(getApplicationContext(),R.string.downerror, Toast.LENGTH_SHORT).show();
				}else if (dialogCancelled) {
					File file = new File(SDPATH + PDF_STORE_PATH + DocId + ".pdf");
					if (file.exists()) {
						file.delete();
					}
				} else {
					if (result == 0) {
						Toast.makeText(getApplicationContext(),R.string.downfinish, Toast.LENGTH_SHORT).show();
					} else if(result==1){
						Toast.makeText(getApplicationContext(),R.string.filealexist, Toast.LENGTH_SHORT).show();
					}
					changeDownState(1);
					dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
					pdfButton.performClick();
				}
			}
		}
	}
	
	//向服务器查询本机的下载权限
	private boolean checkPermisson() {
		// Returns true only for an HTTP 200 reply whose body is exactly "1". Any other body,
		// another status or any exception gives false.
		boolean ifCan = false;
		HttpClient httpClient = MyHttpClient.getHttpClient(4500, 5000);
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		String URL = "http://www.dataserver.example//electronic/android/index.php/Index/checkPermisson/imei/" + imei;
		HttpGet httpGet = new HttpGet(URL);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String receive = EntityUtils.toString(response.getEntity());
				if ("1".equals(receive)) {
					ifCan = true;
				} else {
					ifCan = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ifCan;
	}

	//将图片转为bitmap
	private Bitmap getBitMap(String url) {
		// A malformed URL leaves myFileUrl null, so the second block throws and its catch leaves
		// bitmap null. Null is also returned when the connection or decoding fails.
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(30000);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	//压缩bitmap
	protected Bitmap scaleImg(Bitmap bm, int newWidth, int newHeight) {
		// Each axis is scaled on its own, so the aspect ratio is not kept. For example, 240 by 60
		// scaled to 120 by 120 uses factors 0.5 and 2.0.
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return newbm;
	}

	// 先从数据库取得被推荐应用的ID和name
	public void readDatabase() {
		// An empty cache falls back to the list from Data.getapplist().
		resultList = getApp();
		if(resultList.size()==0){
			resultList=Data.getapplist();
		}
	}

	public List<RecomdApp> getApp() {

		// Each appcache row becomes a RecomdApp. The columns id, name, icon and downurl must
		// exist, since getColumnIndex returns -1 for a missing name.
		database = SQLiteDatabase.openOrCreateDatabase(DATABASEFN, null);
		database.beginTransaction();

		List<RecomdApp> roomList = new ArrayList<RecomdApp>();
		String sql = "select * from appcache";
		database.setTransactionSuccessful();
		database.endTransaction();
		Cursor c = database.rawQuery(sql, null);
		if (c != null) {
			int count = c.getCount();
			if (count > 0) {
				while (c.moveToNext()) {
					RecomdApp object = new RecomdApp();
					object.setId(c.getInt(c.getColumnIndex("id")));
					object.setName(c.getString(c.getColumnIndex("name")));
					object.setImgUrl(c.getString(c.getColumnIndex("icon")));
					object.setDownUrl(c.getString(c.getColumnIndex("downurl")));
					roomList.add(object);
				}
			}
		}
		// Closes the cursor and the database before the list is returned.
		c.close();
		database.close();
		return roomList;
	}
	/**
	 * Fetches the server's app-list time and compares it with the time UserHelper stores. It only
	 * posts a message; the handler starts LoadAppFromNet when the server's time is newer.
	 */
	class NewAppTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			try {
				HttpClient httpClient = MyHttpClient.getHttpClient(15000, 16000);
				String URL = "http://www.dataserver.example//electronic/android/index.php/Index/getAppTime";
				HttpGet httpGet = new HttpGet(URL);
				HttpResponse response = httpClient.execute(httpGet);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String receive = EntityUtils.toString(response.getEntity());
					// Keeps the text between the first and last double quotes of the reply, so a
					// quoted 0205 yields 0205.
					String netTime=receive.substring(receive.indexOf("\"")+1,receive.lastIndexOf("\""));
					if("null".equals(netTime)){
						Message msg=mUIHandler.obtainMessage(APP_NETWORK_NULL);
						msg.sendToTarget();
					}else{
						UserHelper userHelper=new UserHelper(getApplicationContext());
						try{
							String localTime=userHelper.queryFromUser().getAppTime();
							if(localTime!=null){
								// This is a string comparison. Equal-length digit strings order
								// like numbers, so "0205" against "0130" is positive and counts as
								// newer. A missing stored time also counts as newer.
								if(netTime.compareTo(localTime)>0){
									Message msg=mUIHandler.obtainMessage(APP_NETWORK_NEW);
									msg.sendToTarget();
								}else{
									Message msg=mUIHandler.obtainMessage(APP_NETWORK_OLD);
									msg.sendToTarget();
								}
							}else{
								Message msg=mUIHandler.obtainMessage(APP_NETWORK_NEW);
								msg.sendToTarget();
							}
						}catch (Exception e) {
							e.printStackTrace();
						}finally{
							userHelper.close();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}

	/**
	 * Downloads the recommended apps, replaces the appcache table with them and posts the new list
	 * to the UI thread.
	 */
	class LoadAppFromNet extends AsyncTask<String, Integer, String> {
		private Handler handler;
		List<RecomdApp> list = new ArrayList<RecomdApp>();

		@Override
		protected String doInBackground(String... params) {
			try {
				HttpClient httpClient = MyHttpClient.getHttpClient(15000, 16000);
				String URL = "http://www.dataserver.example//electronic/android/index.php/Index/getRecommendApp";
				HttpGet httpGet = new HttpGet(URL);
				HttpResponse response = httpClient.execute(httpGet);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String receive = EntityUtils.toString(response.getEntity());
					// The text "null" means there is no list, and the cache is left untouched.
					if(!"null".equals(receive)){
					JSONArray jsonArray = new JSONArray(receive);
					if (jsonArray != null) {
						// The cache is emptied before any insert, so a failure partway leaves only
						// the rows inserted so far. Each insertApp opens and closes the database
						// for a single row.
						deleteApp();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject appObj = (JSONObject) jsonArray.opt(i);
							RecomdApp app = new RecomdApp();
							app.setId(appObj.getInt("id"));
							app.setName(appObj.getString("name"));
							// The server sends an icon path, which is appended to the site base to
							// form a full image URL.
							String imgUrl = "http://www.dataserver.example/electronic/android" + appObj.getString("icon");
							app.setImgUrl(imgUrl);
							app.setDownUrl(appObj.getString("downurl"));
							list.add(app);
							insertApp(app);
						}
					}
					}
				}
			} catch (UnknownHostException e) {
				// A host lookup failure or a timeout gets a toast through the UI thread; other
				// errors are only logged.
				showToast("网络连接失败");
			} catch (InterruptedIOException e) {
				showToast("网络连接超时");
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The list the server sent goes to the UI thread, which shows it.
				if (mUIHandler != null && list.size() != 0) {
					Message msg = mUIHandler.obtainMessage(LOAD_APP_NETWORK);
					Bundle data = new Bundle();
					data.putParcelableArrayList("resultlist",
							(ArrayList<? extends Parcelable>) list);
					msg.setData(data);
					mUIHandler.sendMessage(msg);
				}
			}
			return null;
		}

		// A toast is shown from the UI thread; this task's work runs on another.
		private void showToast(final String text) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ShowActivity.this, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Empties appcache inside one transaction.
	 */
	public void deleteApp() {
		database = SQLiteDatabase.openOrCreateDatabase(DATABASEFN, null);
		database.beginTransaction();

		String sql = "delete from appcache";
		database.execSQL(sql);
		database.setTransactionSuccessful();
		database.endTransaction();

		database.close();
	}

	/**
	 * Inserts one row with bound arguments, so names containing quotes need no escaping.
	 */
	public void insertApp(RecomdApp app) {

		database = SQLiteDatabase.openOrCreateDatabase(DATABASEFN, null);
		database.beginTransaction();

		String sql = "insert into appcache(id,name,icon,downurl) values(?,?,?,?)";
		database.execSQL(sql,new Object[]{app.getId(),app.getName(),app.getImgUrl(),app.getDownUrl()});
		database.setTransactionSuccessful();
		database.endTransaction();

		database.close();
	}

	public void copyDatabase() {
		// 复制数据库文件
		try {
			// Copies the bundled appcache database into the app's database folder only when the
			// file is missing, so the cached list survives restarts.
			DATABASEFN = databasepath + databasefn;
			File dir = new File(databasepath);
			if (!dir.exists()) {
				dir.mkdir();
			}
			if (!(new File(DATABASEFN)).exists()) {
				is = getResources().openRawResource(R.raw.appcache);
				out = new FileOutputStream(DATABASEFN);
				// Copies in 8132-byte chunks until read returns -1.
				byte[] buffer = new byte[8132];
				int count = 0;
				while ((count = is.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				out.close();
				is.close();
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	public void setListViewHeightBasedOnChildren(ListView listView) {  
	    // 获取ListView对应的Adapter  
	    ListAdapter listAdapter = listView.getAdapter();   
	    // Adds each row's measured height plus the dividers between rows: three rows of 100 pixels
	    // with 2-pixel dividers give 300 + 2*2 = 304. Rows are measured with an unspecified size,
	    // so each takes its natural height.
	    if (listAdapter == null) {  
	        return;  
	    }  
	  
	    int totalHeight = 0;  
	    for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目  
	        View listItem = listAdapter.getView(i, null, listView);  
	        listItem.measure(0, 0); // 计算子项View 的宽高  
	        totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度  
	    }  
	  
	    ViewGroup.LayoutParams params = listView.getLayoutParams();  
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));  
	    // listView.getDividerHeight()获取子项间分隔符占用的高度  
	    // params.height最后得到整个ListView完整显示需要的高度  
	    listView.setLayoutParams(params);  
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each row's ViewHolder keeps the download URL in a text view. That text is opened with
		// ACTION_VIEW, so whatever app handles the URL takes it.
		AppListAdapter.ViewHolder holder=(AppListAdapter.ViewHolder)view.getTag();
		String url = (String) holder.tool_list_downurl.getText();
		Uri u = Uri.parse(url); 
		Intent it = new Intent(Intent.ACTION_VIEW, u);
		startActivity(it);
	}

}
