/*
 * Base for Parcelable records: the Parcel constructor calls the subclass's readFromParcel, which
 * must read fields in the order writeToParcel wrote them.
 */
package com.elbemex.pro.container;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BaseContainer implements Parcelable {

	public BaseContainer(Parcel in) {
		readFromParcel(in);
	}

	public BaseContainer() {
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public abstract void writeToParcel(Parcel dest, int flags);

	protected abstract void readFromParcel(Parcel src);
}
