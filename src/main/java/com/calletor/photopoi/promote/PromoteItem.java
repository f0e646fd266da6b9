package com.calletor.photopoi.promote;

/**
 * One entry in the promote list: a display title, a store package name and a drawable resource id.
 */
public class PromoteItem {
	String title;
	String packageName;
	int iconRes;
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Get Promote Item's title
	 * 
	 * @return the PromoteItem's title
	 */
	public String getTitle() {
		return this.title;
	}
	
	/**
	 * Set Google Play package name
	 * 
	 */
	public void setPackageName(String appId) {
		this.packageName = appId;
	}
	
	public String getPackageName() {
		return this.packageName;
	}
	
	public void setIconRes(int res) {
		this.iconRes = res;
	}
	
	public int getIconRes() {
		return this.iconRes;
	}
}
