package com.soldadex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.NetworkInfo;
import android.os.Build;

import com.soldadex.murmur.R;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Device facts the requests carry (udid, channel, network, versions), the last GPS fix and city,
 * and small helpers for counts, distances and JSON lists. GPS x is the latitude, y the longitude.
 */
public class Utils {
	private static String sUdid = "";
	private static String sChannel = "";
	private static String sAppVersion = "";
	/**
	 * Requests send "none" until setNetwork reports a network.
	 */
	private static String sNetwork = "none";
	/**
	 * 0.0 stands for no fix: calDistance gives no label while either coordinate is zero.
	 */
	private static double sGpsX = 0.0;
	private static double sGpsY = 0.0;
	private static String sCity = "";

	/**
	 * The udid is made once and kept in the "device" prefs, so it stays the same across starts.
	 */
	public static void setupUdid(Context context) {
		SharedPreferences settings = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		sUdid = settings.getString("udid", "");
		if (sUdid.length() == 0) {
			// 32 hex characters: the UUID without its four dashes.
			sUdid = UUID.randomUUID().toString().replace("-", "");
			// commit writes synchronously, so the udid is stored before this method returns.
			settings.edit().putString("udid", sUdid).commit();
		}
	}

	public static String getUdid() {
		return sUdid;
	}

	/**
	 * Reads the channel from the manifest's UMENG_CHANNEL meta-data and the app's versionName.
	 */
	public static void setupChannel(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.getString("UMENG_CHANNEL") != null) {
				sChannel = info.metaData.getString("UMENG_CHANNEL");
			}
			// A missing package leaves the channel and version as they were, empty at start.
			sAppVersion = pm.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public static String getChannel() {
		return sChannel;
	}

	public static void setNetwork(NetworkInfo info) {
		// A null info means no connection. Otherwise the value is the type name, such as "WIFI" or
		// "MOBILE".
		sNetwork = info == null ? "none" : info.getTypeName();
	}

	public static String getNetwork() {
		return sNetwork;
	}

	public static void setGPS(Location loc, String city) {
		sGpsX = loc.getLatitude();
		sGpsY = loc.getLongitude();
		sCity = city;
	}

	public static double getGPSX() {
		return sGpsX;
	}

	public static double getGPSY() {
		return sGpsY;
	}

	public static String getCity() {
		return sCity;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getOsType() {
		return "android";
	}

	public static String getAppVersion() {
		return sAppVersion;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Counts as the app labels them: 999 stays "999", 1000 to 9999 count thousands ("1千"), and
	 * from 10000 on ten thousands ("1万").
	 */
	public static String getDisplayNo(int count) {
		if (count >= 10000) {
			// Integer division truncates: 15999 shows as "1万" and 2500 as "2千".
			return count / 10000 + "万";
		}
		if (count >= 1000) {
			return count / 1000 + "千";
		}
		return "" + count;
	}

	/**
	 * A new array of the items of first (which may be null) followed by those of second.
	 */
	public static JSONArray joinJSONArray(JSONArray first, JSONArray second) throws JSONException {
		JSONArray joined = new JSONArray();
		JSONArray[] parts = {first, second};
		for (JSONArray part : parts) {
			// The null check sits in the loop test, so a null part adds nothing.
			for (int i = 0; part != null && i < part.length(); i++) {
				joined.put(part.get(i));
			}
		}
		return joined;
	}

	/**
	 * Distance in metres from the device's last fix to the given point.
	 */
	public static double getDist(double x, double y) {
		float[] results = new float[1];
		Location.distanceBetween(sGpsX, sGpsY, x, y, results);
		return results[0];
	}

	/**
	 * The distance as a label, "350m" or "2.5km"; "" when the device or the point has no location.
	 */
	public static String calDistance(double x, double y) {
		// A coordinate of exactly 0.0 counts as unknown, on either side. So a point on the equator
		// or the prime meridian gets no label.
		if (sGpsX == 0.0 || sGpsY == 0.0 || x == 0.0 || y == 0.0) {
			return "";
		}
		double dist = getDist(x, y);
		if (dist < 1000) {
			// Metres are truncated, so 999.9 gives "999m". From 1000 on, km with one decimal is
			// used: 1234 gives "1.2km".
			return (int) dist + "m";
		}
		return String.format("%.1fkm", dist / 1000);
	}

	/**
	 * The admin area of the point, or the app's unknown-place text when no geocoder answers.
	 */
	public static String getCityFromGPS(Context context, double x, double y) {
		try {
			// Only one address is asked for. getFromLocation can block while it looks the point
			// up.
			List<Address> list = new Geocoder(context).getFromLocation(x, y, 1);
			if (list != null && list.size() > 0 && !isEmpty(list.get(0).getAdminArea())) {
				return list.get(0).getAdminArea();
			}
		} catch (IOException e) {
		}
		return context.getResources().getString(R.string.mensao_star);
	}
}
