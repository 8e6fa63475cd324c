/*
 * Binds RecomdApp entries to tool-list rows that show the name, the download URL and an icon.
 * Icons are requested from AsyncBitmapLoader by app id; a bitmap returned at once is shown right
 * away, and otherwise the callback later sets the image and calls notifyDataSetChanged so the list
 * redraws. ViewHolder keeps the row's child views in the row tag, so a recycled row skips
 * findViewById.
 */
package com.gardevex.electronicassistant.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevex.electronicassistant.bean.RecomdApp;
import com.gardevex.electronicassistant.util.AsyncBitmapLoader;
import com.draroren.electronicassistant.R;

import java.util.List;

public class AppListAdapter extends BaseAdapter{

	public Context context;
	public List<RecomdApp> appList;
	public AsyncBitmapLoader asyncBitmapLoader; 
	
	public AppListAdapter(Context context,List<RecomdApp> appList){
		this.context= context;
		this.appList = appList;
		asyncBitmapLoader = new AsyncBitmapLoader(); 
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
		// The position is used as the id, so ids change when the list is reordered.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {  
        ViewHolder holder;  
        if (convertView == null) {  
            convertView = LayoutInflater.from(context).inflate(  
                    R.layout.tools_ilistview_tems, null);  
            holder = new ViewHolder();
            holder.tool_list_img = (ImageView) convertView.findViewById(R.id.toos_list_ige);
            holder.tool_list_txt = (TextView) convertView.findViewById(R.id.tool_list_txt);
            holder.tool_list_downurl = (TextView)convertView.findViewById(R.id.tooi_downurl);
            convertView.setTag(holder);
            
        } else {  
            holder = (ViewHolder) convertView.getTag();  
        }   
        
        // With an empty list nothing is bound and the row is returned as is.
        if(appList.size()>0){
        	RecomdApp app = appList.get(position);
        	Bitmap img = null;
        	// The loader is asked only when the app has a non-empty image URL.
        	if(app.getImgUrl()!=null&&!app.getImgUrl().equals("")){
    			img = asyncBitmapLoader.loadBitmap(app.getId(),holder.tool_list_img, app.getImgUrl(), new AsyncBitmapLoader.ImageCallBack() {  
                    @Override  
                    public void imageLoad(ImageView imageView, Bitmap bitmap) {  
                    	imageView.setImageBitmap(bitmap);
                        // This redraws the whole list so the rows pick up the loaded image.
                        notifyDataSetChanged();	
                    }  
                });
        	}
        	// With no bitmap, rows 0 and 1 get bundled logos and the other rows are cleared, so a
        	// recycled view does not keep a previous row's icon.
        	if(img==null){
        		if(position==0){
        			holder.tool_list_img.setImageResource(R.drawable.dianyuan_logo);
        		}else if(position==1){
        			holder.tool_list_img.setImageResource(R.drawable.dianzi_logo);
        		}else{
        			holder.tool_list_img.setImageDrawable(null);
        		}
        	}else{
        		holder.tool_list_img.setImageBitmap(img);
        	}
        	holder.tool_list_txt.setText(app.getName());
        	holder.tool_list_downurl.setText(app.getDownUrl());
        }
		return convertView;
	}  
	
	public static class ViewHolder {
		public ImageView tool_list_img;
		public TextView tool_list_txt;
		public TextView tool_list_downurl;
	}

}
