/*
 * Turns a numeric server error code into a localized message. Each call builds a map from code
 * strings to resource texts, looks up the decimal form of errorCode, then logs and returns the
 * text. Only codes 101 to 117 and 201 to 204 are mapped.
 */
package com.dorlatix.packetloss.utils;

import android.content.Context;

import com.dorlatix.packetloss.R;

import java.util.HashMap;
import java.util.Map;

public class ErrorCode {

	
	public static String getErrorCode(Context mContext, int errorCode){
		// The map is rebuilt on every call, so the texts follow the given context's current
		// resources.
		Map<String, String> map = new HashMap<String, String>();
		map.put("101", mContext.getString(R.string.err_101));
		map.put("102", mContext.getString(R.string.err_102));
		map.put("103", mContext.getString(R.string.err_103));
		map.put("104", mContext.getString(R.string.err_104));
		map.put("105", mContext.getString(R.string.err_105));
		map.put("106", mContext.getString(R.string.err_106));
		map.put("107", mContext.getString(R.string.err_107));
		map.put("108", mContext.getString(R.string.err_108));
		map.put("109", mContext.getString(R.string.err_109));
		map.put("110", mContext.getString(R.string.err_110));
		map.put("111", mContext.getString(R.string.err_111));
		map.put("112", mContext.getString(R.string.err_112));
		map.put("113", mContext.getString(R.string.err_113));
		map.put("114", mContext.getString(R.string.err_114));
		map.put("115", mContext.getString(R.string.err_115));
		map.put("116", mContext.getString(R.string.err_116));
		map.put("117", mContext.getString(R.string.err_117));
		map.put("201", mContext.getString(R.string.err_201));
		map.put("202", mContext.getString(R.string.err_202));
		map.put("203", mContext.getString(R.string.err_203));
		map.put("204", mContext.getString(R.string.err_204));
		// 105 becomes the key "105"; an unmapped code such as 118 gives null, which is logged and
		// returned unchanged.
		String message = map.get(errorCode+"");
		DebugLog.e(message);
		return message;
	}
	
}
