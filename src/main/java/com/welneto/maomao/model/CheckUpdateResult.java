/*
 * Result of an app update check: a force-update flag, release notes, version code and version
 * name. Unlike the other models it does not extend BaseInfoVO. Every field, even the flag and the
 * version code, is a String, so callers must parse or compare the text themselves.
 */
package com.welneto.maomao.model;

import java.io.Serializable;

public class CheckUpdateResult implements Serializable {
	private static final long serialVersionUID = 169947378095066676L;
	// 新版本强制更新
	private String forceUpdate;
	// 更新说明
	private String updateDetails;
	// 版本号
	private String versionCode;
	// 版本名称
	private String versionName;
	
	/**
	 * The flag is text, not a boolean; this class puts no rule on which values it may hold.
	 */
	public String getForceUpdate() {
		return forceUpdate;
	}
	public String getUpdateDetails() {
		return updateDetails;
	}
	public String getVersionCode() {
		return versionCode;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setForceUpdate(String forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
	public void setUpdateDetails(String updateDetails) {
		this.updateDetails = updateDetails;
	}
	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
}
