/*
 * Holds one upgrade-check result and carries it between components as a Parcelable. writeToParcel
 * and the private Parcel constructor must handle the same eight fields in the same order, since a
 * Parcel has no field names; a new field needs changes in both. isNew() and isCompatible() turn
 * the int flags into booleans and treat only 1 as true.
 */
package com.dangdang.ReaderHD.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 升级检查结果：是否有新版本、是否兼容当前版本，以及新版本的名称、说明、版本号、下载地址和大小。
 * 通过 Intent 传给 UpgradeActivity，所以实现 Parcelable。
 */
public class UpgradeInfo implements Parcelable {

	// 服务器返回 1 表示有新版本
	public int isNew;

	// 服务器返回 1 表示当前版本仍兼容（非强制升级）
	public int isCompatible;

	public String name;

	public String desc;

	// 新版本号
	public String destVersion;

	// apk 下载地址
	public String apkUrl;

	// apk 大小（字节）
	public long fileSize;

	// 升级请求是否成功
	public boolean upgradeStatus;

	public UpgradeInfo() {
	}

	private UpgradeInfo(Parcel in) {
		isNew = in.readInt();
		isCompatible = in.readInt();
		name = in.readString();
		desc = in.readString();
		destVersion = in.readString();
		apkUrl = in.readString();
		fileSize = in.readLong();
		// The boolean travels as an int, matching writeToParcel; only 1 reads back as true.
		upgradeStatus = in.readInt() == 1;
	}

	public boolean isNew() {
		return isNew == 1;
	}

	public boolean isCompatible() {
		return isCompatible == 1;
	}

	public boolean isUpgradeStatus() {
		return upgradeStatus;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(isNew);
		dest.writeInt(isCompatible);
		dest.writeString(name);
		dest.writeString(desc);
		dest.writeString(destVersion);
		dest.writeString(apkUrl);
		dest.writeLong(fileSize);
		dest.writeInt(upgradeStatus ? 1 : 0);
	}

	public static final Parcelable.Creator<UpgradeInfo> CREATOR = new Parcelable.Creator<UpgradeInfo>() {
		@Override
		public UpgradeInfo createFromParcel(Parcel in) {
			return new UpgradeInfo(in);
		}

		@Override
		public UpgradeInfo[] newArray(int size) {
			return new UpgradeInfo[size];
		}
	};
}
