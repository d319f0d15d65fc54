/*
 * Assembles a User-Agent string of four space-separated parts: app name/version, SDK tag, VM
 * name/version and an Android OS descriptor. HttpGetTask and HttpPutTask use it when SdkConfig
 * supplies no agent.
 */
package media.player.sdk.plugins.analytics.cvashared;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

import app.context.AppContext;

public class UserAgent {
	public static String build() {
		return appNameVersion() + " " + sdkIdentifier() + " " + vmInfo() + " " + osInfo();
	}

	/**
	 * Keeps the last two dot-separated parts of the package name, so "com.example.player" becomes
	 * "example_player". Falls back to "App" and "v0" without a context, and keeps "v0" if the
	 * package lookup fails.
	 */
	private static String appNameVersion() {
		String appName = "App";
		String versionName = "v0";
		if (AppContext.context != null) {
			try {
				// App Name
				if (AppContext.context.getPackageName() != null) {
					appName = AppContext.context.getPackageName();

					List<String> items = Arrays.asList(appName.split("\\."));
					if (items.size() > 1) {
						appName = items.get(items.size() - 2)
								+ "_" + items.get(items.size() - 1);
					}
				}

				// Version
				PackageInfo pInfo = AppContext.context.getPackageManager().getPackageInfo(AppContext.context.getPackageName(), 0);
				if (pInfo.versionName != null)
					versionName = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return appName + "/" + versionName;
	}

	private static String sdkIdentifier() {
		String sdkVer = "v1.a.0.3";
		return "cva/" + sdkVer;
	}

	/**
	 * A missing system property is concatenated as the text "null".
	 */
	private static String vmInfo() {
		String vmName = System.getProperty("java.vm.name");
		String vmVer = System.getProperty("java.vm.version");
		return vmName + "/" + vmVer;
	}

	/**
	 * Combines os.version with the API level, device name and incremental build id.
	 */
	private static String osInfo() {
		String osVersion = System.getProperty("os.version");
		String deviceName = Build.DEVICE;
		int sdkVer = Build.VERSION.SDK_INT;
		String buildId = Build.VERSION.INCREMENTAL;
		return "(Linux; U; Android " + osVersion + "/" + String.valueOf(sdkVer) + "; " + deviceName + " Build/" + buildId + ")";
	}
}
