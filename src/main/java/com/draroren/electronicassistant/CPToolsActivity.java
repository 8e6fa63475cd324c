/*
 * Shows a list of recommended apps with icons, taken either from a local cache or fresh from the
 * server. onResume starts NewAppTask, which compares the server's app timestamp with the one
 * stored through UserHelper and posts a message that makes mUIHandler launch either LoadAppFromNet
 * or LoadAppFromDB. Both loaders fill the shared resultList on a background thread and post back
 * to mUIHandler, which hides the progress bar and binds the list to the inner adapter. Tapping a
 * row opens that app's download URL in a viewer. widgetInitial runs in onStart, so the views exist
 * before any handler message touches them.
 */
package com.draroren.electronicassistant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevex.electronicassistant.bean.RecomdApp;
import com.gardevex.electronicassistant.dbhundler.RecomdAppHelper;
import com.gardevex.electronicassistant.dbhundler.UserHelper;
import com.gardevex.electronicassistant.util.MyHttpClient;
import com.gardevex.electronicassistant.util.NetworkDetector;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CPToolsActivity extends Activity {
	
	/**
	 * Message codes that background tasks post to mUIHandler: the two LOAD codes end loading and
	 * show the list, NEW and OLD choose the next task, and the NETWORK codes end loading with a
	 * toast.
	 */
	private static final int LOAD_APP_LOCALDB = 2;
	private static final int LOAD_APP_NETWORK = 3;
	private static final int NETWORK_WRONG = 4;
	private static final int APP_NETWORK_NULL = 5;
	private static final int APP_NETWORK_NEW = 6;
	private static final int APP_NETWORK_OLD = 7;
	/**
	 * Cache folder under SDPATH; icons are stored here as "appimg<id>.png" by LoadAppFromNet and
	 * read back by LoadAppFromDB.
	 */
	private static final String IMG_STORE_PATH = "ElectronicAssistant/cache/";
	/**
	 * Set in onCreate to the external storage root with a trailing slash, so IMG_STORE_PATH can be
	 * appended directly.
	 */
	private static String SDPATH;
	
	Button backButton;
	ProgressBar progressBar;
	private ListView appListView;
	
	/**
	 * Shared by the loader tasks, which run in the background, and by the handler and adapter;
	 * LoadAppFromDB replaces the list, while LoadAppFromNet appends to it.
	 */
	private List<RecomdApp> resultList = new ArrayList<RecomdApp>();
	
	AppListAdapter adapter;
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views and start
	 * AsyncTasks.
	 */
	private Handler mUIHandler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	    	super.handleMessage(msg);
	    	switch(msg.what){
	    	// There is no break here, so it falls through and both sources bind the list the same
	    	// way.
	    	case LOAD_APP_LOCALDB:
	    	//set adapter
	    	case LOAD_APP_NETWORK:
	    		
	    		progressBar.setVisibility(View.GONE);
	    		
	    		adapter = new AppListAdapter(resultList);
	    		appListView.setAdapter(adapter);
	    		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    			@Override
	    			public void onItemClick(AdapterView<?> parent, View view, int position,
	    					long id) {
	    				// The tag is the row's RecomdApp, set in getView.
	    				RecomdApp recomdApp = (RecomdApp) view.getTag();
	    				// Every entry with a matching name starts a viewer, so two apps with the
	    				// same name open two intents.
	    				for(int i=0;i<resultList.size();i++){
	        				if(recomdApp.getName().equals(resultList.get(i).getName())){
	        					String url = resultList.get(i).getDownUrl();
	        					Uri u = Uri.parse(url);
	    					    Intent it = new Intent(Intent.ACTION_VIEW,u);
	    					    startActivity(it);
	        				}
	        			}
	    			}
	    		});
		    	
	    		break;
	    	case NETWORK_WRONG:
	    		progressBar.setVisibility(View.GONE);
	    		Toast.makeText(CPToolsActivity.this, R.string.networkwrong, Toast.LENGTH_SHORT).show();
	    		break;
	    	case APP_NETWORK_NULL:
	    		progressBar.setVisibility(View.GONE);
	    		Toast.makeText(CPToolsActivity.this, R.string.toolsnullnow, Toast.LENGTH_SHORT).show();
	    		break;
	    	case APP_NETWORK_NEW:
	    		new LoadAppFromNet().execute("");
	    		break;
	    	case APP_NETWORK_OLD:
	    		new LoadAppFromDB().execute("");
	    		break;
	    	default:
	    		progressBar.setVisibility(View.GONE);
	    		break;
	    	}
	    }
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.tools);
		SDPATH = Environment.getExternalStorageDirectory()+"/"; 
	}
	
	protected void onStart(){
		super.onStart();
		//Get widget
		widgetInitial();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// This runs on every resume, so the timestamp is checked again and the list reloaded each
		// time the screen returns.
		new NewAppTask().execute("");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void widgetInitial(){
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
    	// The bar stays visible until a handler case hides it.
    	progressBar.setVisibility(View.VISIBLE);
		
		backButton = (Button)findViewById(R.id.backButton);
		appListView = (ListView)findViewById(R.id.appList);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private boolean testNetWork(){
		return NetworkDetector.detect(this);
	}
	
	/**
	 * Downloads and decodes one image. It returns null when the connection throws an IOException
	 * or BitmapFactory cannot decode the stream. The stream and the connection are closed in
	 * finally on both paths.
	 */
	private Bitmap getBitMap(String url){

		java.net.URL myFileUrl = null;    
        Bitmap bitmap = null;    
        try {    
            myFileUrl = new java.net.URL(url);    
        }catch (MalformedURLException e) {    
            e.printStackTrace();    
        }    
        HttpURLConnection conn = null;
        InputStream is = null;
        try {    
            conn = (HttpURLConnection)myFileUrl.openConnection();    
            conn.setDoInput(true);    
            conn.connect();    
            is = conn.getInputStream();    
            bitmap = BitmapFactory.decodeStream(is);    
        }catch (IOException e) {    
            e.printStackTrace();  
        }finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) conn.disconnect();
        }
        return bitmap;
	}
	
	/**
	 * Each axis is scaled on its own, so the aspect ratio is not kept. For example, 80x60 to 40x40
	 * gives factors 0.5 and about 0.667.
	 */
	protected Bitmap scaleImg(Bitmap bm, int newWidth,int newHeight) {  
		// getBitMap gives null when a download fails; such an app is kept without an icon.
		if (bm == null) {
			return null;
		}
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bm,0, 0, width, height, matrix, true);
		return newbm;
	}
	
	/**
	 * Writes the bitmap as "<filename>.png" in the cache folder, replacing any existing file. A
	 * null bitmap writes nothing, so LoadAppFromDB will download that icon again.
	 */
	private void saveBmpToSd(Bitmap bm,String filename){
		if(bm!=null){
			File dir = new File(SDPATH+IMG_STORE_PATH); 
			if(!dir.exists()) 
			{ 
				dir.mkdirs(); 
			}
			File file = new File(dir+"/"+filename+".png");	
			if(file.exists())
				file.delete();
			try {
				file.createNewFile();
				OutputStream outStream = new FileOutputStream(file);  
		        bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);  
		  
		        outStream.flush();  
		        outStream.close();  
			} catch (Exception e) {
				e.printStackTrace();
			}  
		}
	}
	/**
	 * Stores one app row and then calls setAppTime. Each helper is closed right after use. This is
	 * called once per downloaded app.
	 */
	private void insertIntoRecomdApp(RecomdApp app){
		RecomdAppHelper appHelper = new RecomdAppHelper(getApplicationContext());
		appHelper.insertIntoRecomdApp(app);
		appHelper.close();
		
		UserHelper userHelper = new UserHelper(getApplicationContext());
		userHelper.setAppTime();
		userHelper.close();
	}
	
	/**
	 * Decides where the list comes from. With no network or a failed request it posts
	 * NETWORK_WRONG. If the server answers "null" it posts APP_NETWORK_NULL. Otherwise it posts
	 * NEW or OLD, depending on the server time compared with the local time.
	 */
	class NewAppTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			try
			{
				if(!testNetWork()){
					Message msg = mUIHandler.obtainMessage(NETWORK_WRONG);
					msg.sendToTarget();
				}else {
					HttpClient httpClient = MyHttpClient.getHttpClient(15000, 16000);
					String URL = "http://www.catalog.example//electronic/android/index.php/Index/getAppTime";
					HttpGet httpGet = new HttpGet(URL);
					HttpResponse response = httpClient.execute(httpGet);
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						String receive = EntityUtils.toString(response.getEntity());
						// Takes the text between the first and last double quote, so a body of
						// "abc" with its quotes yields abc. A body with no quotes makes substring
						// throw, and the outer catch reports NETWORK_WRONG.
						int startPos = receive.indexOf("\"");
						int endPos = receive.lastIndexOf("\"");
						String netTime = receive.substring(startPos+1,endPos);
						if("null".equals(netTime)){
				    		Message msg = mUIHandler.obtainMessage(APP_NETWORK_NULL);
				    		msg.sendToTarget();
						}else{
							UserHelper userHelper = new UserHelper(getApplicationContext());
							try{
								String localTime = userHelper.queryFromUser().getAppTime();
								// If no local time has been stored, nothing is cached yet, so the
								// list is fetched from the network.
								if(localTime==null){
						    		Message msg = mUIHandler.obtainMessage(APP_NETWORK_NEW);
						    		msg.sendToTarget();
								}else{
									// This is a lexicographic String comparison; a greater server
									// value is taken to mean a newer server list.
									if(netTime.compareTo(localTime)>0){
							    		Message msg = mUIHandler.obtainMessage(APP_NETWORK_NEW);
							    		msg.sendToTarget();
									}else{
							    		Message msg = mUIHandler.obtainMessage(APP_NETWORK_OLD);
							    		msg.sendToTarget();
									}
								}
							}catch(Exception e){
								e.printStackTrace();
							}finally{
								userHelper.close();
							}
						}
					}else{
						Message msg = mUIHandler.obtainMessage(NETWORK_WRONG);
						msg.sendToTarget();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				Message msg = mUIHandler.obtainMessage(NETWORK_WRONG);
				msg.sendToTarget();
			}
    		return null;
		}
	}
	
	/**
	 * Loads the stored apps. Each icon comes from its cache file if present; otherwise it is
	 * downloaded and scaled but not saved.
	 */
	class LoadAppFromDB extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			try{
				RecomdAppHelper appHelper = new RecomdAppHelper(getApplicationContext());
				resultList = appHelper.queryFromRecomdApp();
				appHelper.close();
				
				if(resultList != null){
					for(int i=0;i<resultList.size();i++){
						RecomdApp app = resultList.get(i);
						// cached icons are written by saveBmpToSd with a ".png" suffix
						File file = new File(SDPATH+IMG_STORE_PATH+"appimg"+app.getId()+".png");
						Bitmap img = null;
						if(file.exists()){
							img = BitmapFactory.decodeFile(SDPATH+IMG_STORE_PATH+"appimg"+app.getId()+".png");
						}else{
							img = getBitMap(app.getImgUrl());
							img = scaleImg(img,40,40);
						}
						app.setImg(img);
					}
				}else{
					// With an empty cache and no network, the task returns without posting, so the
					// progress bar stays visible.
					if(!testNetWork()){
						return null;
					}else{
						// No stored apps: LoadAppFromNet fills a new list and shows it.
						resultList = new ArrayList<RecomdApp>();
						new LoadAppFromNet().execute("");
						return null;
					}
				}
				Message msg = mUIHandler.obtainMessage(LOAD_APP_LOCALDB);
		    	msg.sendToTarget();
			}catch(Exception e){
				e.printStackTrace();
				// On failure it still posts LOAD_APP_LOCALDB, so whatever resultList holds at that
				// point is shown.
				Message msg = mUIHandler.obtainMessage(LOAD_APP_LOCALDB);
		    	msg.sendToTarget();
			}
			return null;
		}
	}
	
	/**
	 * Fetches the app list as a JSON array. For each object it builds a RecomdApp, downloads and
	 * saves its icon, adds it to resultList and stores it in the database, then posts
	 * LOAD_APP_NETWORK.
	 */
	class LoadAppFromNet extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			try{
				
				HttpClient httpClient = MyHttpClient.getHttpClient(15000, 16000);
		        String URL = "http://www.catalog.example//electronic/android/index.php/Index/getRecommendApp";
		        HttpGet httpGet = new HttpGet(URL);
		        HttpResponse response = httpClient.execute(httpGet);
		        
		        if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
		        	String receive = EntityUtils.toString(response.getEntity());
		        	// The server returns the literal body "null" when there are no apps.
		        	if("null".equals(receive)){
		        
		        		Message msg = mUIHandler.obtainMessage(APP_NETWORK_NULL);
		    	    	msg.sendToTarget();
		    	    	return null;
		        	}else{	
		        		// A body that is not a JSON array throws here, and the catch still posts
		        		// LOAD_APP_NETWORK with the list as it stands.
		        		JSONArray jsonArray = new JSONArray(receive);
						if (jsonArray != null) { 
							
							for (int i=0;i<jsonArray.length();i++){ 
							    JSONObject appObj = (JSONObject)jsonArray.opt(i);  //得到jsonarray的第i个对象 
							    RecomdApp app = new RecomdApp();
							    
							    app.setId(appObj.getInt("id"));
							    app.setName(appObj.getString("name"));
							    // The "icon" value is a path appended to this base address.
							    String imgUrl = "http://www.catalog.example/electronic/android"
							    			+appObj.getString("icon");
							    app.setImgUrl(imgUrl);
							    app.setDownUrl(appObj.getString("downurl"));
							      
							    Bitmap img = scaleImg(getBitMap(imgUrl),40,40);
							    // The name "appimg<id>" matches the file that LoadAppFromDB looks
							    // for.
							    saveBmpToSd(img,"appimg"+appObj.getInt("id"));
							   
								app.setImg(img);
								resultList.add(app);
								// Each app is stored as soon as it is parsed, so a later failure
								// keeps the earlier rows.
								insertIntoRecomdApp(app);
							} 
						}
		        	}
				}
		        // A non-200 status also reaches this line, so the list is shown without new
		        // entries.
		        Message msg = mUIHandler.obtainMessage(LOAD_APP_NETWORK);
		    	msg.sendToTarget();
			}catch(Exception e){
				e.printStackTrace();
				Message msg = mUIHandler.obtainMessage(LOAD_APP_NETWORK);
		    	msg.sendToTarget();
			}
			return null;
		}
	}
	
	/**
	 * Row adapter for resultList. It reuses recycled row views, returns 0 for every item id, and
	 * tags each row with its RecomdApp for the click listener.
	 */
	class AppListAdapter extends BaseAdapter {

		List<RecomdApp> appList;
		
		public AppListAdapter(List<RecomdApp> appList) {
			this.appList = appList;
		}

		@Override
		public int getCount() {
			return appList.size();
		}

		@Override
		public Object getItem(int position) {
			return appList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.applist_item,
						null);
			}

			TextView appName = (TextView) view.findViewById(R.id.appname);
			ImageView appImg = (ImageView) view.findViewById(R.id.appimg);

			RecomdApp app = appList.get(position);
			appName.setText(app.getName());
			appImg.setImageBitmap(app.getImg());
			view.setTag(app);
			
			return view;
		}
	}
}
