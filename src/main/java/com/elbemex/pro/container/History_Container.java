/*
 * Holds one history record (key, date, and the average, minimum and maximum heart rate) and
 * carries it across a Parcel through CREATOR.
 */
package com.elbemex.pro.container;

import android.os.Parcel;
import android.os.Parcelable;

public class History_Container extends BaseContainer {
	public String date;
	public int pk;
	public int avg_hr;
	public int min_hr;
	public int max_hr;

	public History_Container(Parcel in) {
		super(in);
	}

	public History_Container() {

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel reads pk, date, min_hr, max_hr and avg_hr in this same order; if the two
		// orders differ, values end up in the wrong fields without any error.
		dest.writeInt(pk);
		dest.writeString(date);
		dest.writeInt(min_hr);
		dest.writeInt(max_hr);
		dest.writeInt(avg_hr);
	}



	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public History_Container createFromParcel(Parcel in) {
			return new History_Container(in);
		}

		@Override
		public History_Container[] newArray(int size) {
			return new History_Container[size];
		}
	};

	@Override
	protected void readFromParcel(Parcel src) {
		pk = src.readInt();
		date = src.readString();
		min_hr = src.readInt();
		max_hr = src.readInt();
		avg_hr = src.readInt();
	}
}
