package com.gardevex.electronicassistant.bean;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A recommended app; Parcelable so that a list of them can travel in a Bundle.
 */
public class RecomdApp implements Parcelable {
	private int Id;
	private String Name;
	private String ImgUrl;
	private String DownUrl;
	private Bitmap Img;

	public RecomdApp() {
	}

	private RecomdApp(Parcel in) {
		Id = in.readInt();
		Name = in.readString();
		ImgUrl = in.readString();
		DownUrl = in.readString();
		Img = in.readParcelable(Bitmap.class.getClassLoader());
	}

	public int getId() {
		return Id;
	}
	public void setId(int id) {
		Id = id;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getImgUrl() {
		return ImgUrl;
	}
	public void setImgUrl(String imgUrl) {
		ImgUrl = imgUrl;
	}
	public String getDownUrl() {
		return DownUrl;
	}
	public void setDownUrl(String downUrl) {
		DownUrl = downUrl;
	}
	public Bitmap getImg() {
		return Img;
	}
	public void setImg(Bitmap img) {
		Img = img;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Id);
		dest.writeString(Name);
		dest.writeString(ImgUrl);
		dest.writeString(DownUrl);
		dest.writeParcelable(Img, flags);
	}

	public static final Parcelable.Creator<RecomdApp> CREATOR = new Parcelable.Creator<RecomdApp>() {
		public RecomdApp createFromParcel(Parcel in) {
			return new RecomdApp(in);
		}
		public RecomdApp[] newArray(int size) {
			return new RecomdApp[size];
		}
	};
}
