/*
 * Holds one video entry (a path, a title, a numeric type and a selection flag) and lets it travel
 * between Android components as a Parcel. Path, title and type are written and read back in that
 * fixed order. The selected flag is not written, so a rebuilt item always starts with selected
 * false.
 */
package com.cyrono.gommeme.bookmark;

import android.os.Parcel;
import android.os.Parcelable;

public class BookmarkItem implements Parcelable {

	public String path;
	public String title;
	public boolean selected;
	public int	type;

	public BookmarkItem(String path, String title, int type) {
		this.path = path;
		this.title = title;
		this.type = type;
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them. Changing one order without the
	 * other would put values into the wrong fields.
	 */
	protected BookmarkItem(Parcel in) {
		path = in.readString();
		title = in.readString();
		type = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
		dest.writeString(title);
		dest.writeInt(type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<BookmarkItem> CREATOR = new Parcelable.Creator<BookmarkItem>() {
		public BookmarkItem parseParcel(Parcel in) {
			return new BookmarkItem(in);
		}

		public BookmarkItem[] createArray(int size) {
			return new BookmarkItem[size];
		}

		@Override
		public BookmarkItem createFromParcel(Parcel in) {
			return parseParcel(in);
		}

		@Override
		public BookmarkItem[] newArray(int size) {
			return createArray(size);
		}
	};
}
