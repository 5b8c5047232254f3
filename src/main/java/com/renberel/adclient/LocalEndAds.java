package com.renberel.adclient;

import com.renberel.adclient.model.AdData;

import java.util.ArrayList;
import java.util.List;

/**
 * End ads shipped with the app, shown when the server's are not ready. The app ships none.
 */
public class LocalEndAds {
	public static List<AdData> ads = new ArrayList<AdData>();
}
