/*
 * Pairs an APK version upgrade bean with a patch upgrade bean in one response.
 */
package com.jalnevik.coincola.model.network.retrofit.response;

import com.jalnevik.coincola.bean.PatchUpgradeBean;
import com.jalnevik.coincola.bean.VersionUpgradeBean;

public class UpgradeResponse {
	public VersionUpgradeBean apk;
	public PatchUpgradeBean patch;
}
