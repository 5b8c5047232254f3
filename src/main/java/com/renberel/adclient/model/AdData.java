/*
 * Plain mutable holder for one ad. The preload task reads its type and imageUrl. The end wall
 * reads imageUrl, resId, brandName and url.
 */
package com.renberel.adclient.model;

/**
 * One ad of the server's config. Type: 0 end ad, 1 interstitial, 2 startup.
 */
public class AdData {
	private String url;
	private String imageUrl;
	private String packageName;
	private String adName;
	private String brandName;
	private int type;
	/**
	 * -1 means no bundled image. EndWall checks for it before calling setImageResource.
	 */
	private int resId = -1;
	private boolean lastShown;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAdName() {
		return adName;
	}

	public void setAdName(String adName) {
		this.adName = adName;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public boolean isLastShown() {
		return lastShown;
	}

	public void setLastShown(boolean lastShown) {
		this.lastShown = lastShown;
	}

	@Override
	public String toString() {
		// Shown in logs as the ad name with its image address in brackets.
		return adName + " (" + imageUrl + ")";
	}
}
