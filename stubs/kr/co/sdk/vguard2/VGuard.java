// Stand-in for the scan SDK (package kr.co.sdk.vguard2), which can't be had here. It keeps the
// members that the module calls: it loads its malware pattern from pattern.txt beside it on the
// class path (version on the first line, then one package name a line), checks for root, binds the
// realtime service, and stands for the licence server, which always refuses.
package kr.co.sdk.vguard2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public class VGuard {
	public enum RunMode {
		BackgroundNonUI
	}

	public static String callerPackage;
	public static String licenseKey;
	public static boolean licenseKeySet;
	public static boolean scanStopped;

	private static VGuard instance;

	private final String patternVersion;
	private final Set<String> maliciousPackages = new HashSet<>();
	private boolean scanServiceBound = false;
	private final ServiceConnection scanConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private VGuard(BufferedReader pattern) throws IOException {
		patternVersion = pattern.readLine();
		if (patternVersion == null) {
			throw new IOException("empty malware pattern");
		}
		for (String line; (line = pattern.readLine()) != null; ) {
			if (!line.trim().isEmpty()) {
				maliciousPackages.add(line.trim());
			}
		}
	}

	public static VGuard getInstance() {
		return instance;
	}

	public static void initialize(Context context) throws TimeoutException, IOException, InitError5Exception,
			InitError6Exception, InitError7Exception, InitError8Exception, InitError11Exception, InitError12Exception {
		Objects.requireNonNull(context, "context");
		InputStream in = VGuard.class.getResourceAsStream("pattern.txt");
		if (in == null) {
			throw new IOException("malware pattern not found");
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			instance = new VGuard(reader);
		}
	}

	/** True when an su binary stands in one of the usual system folders or the build is signed with test keys. */
	public boolean isRooted(int flags) {
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
			return true;
		}
		for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/su/bin/"}) {
			if (new File(dir + "su").exists()) {
				return true;
			}
		}
		return false;
	}

	public void bindScanService(Context context, Class<?> serviceClass) {
		scanServiceBound = context.bindService(new Intent(context, serviceClass), scanConnection, Context.BIND_AUTO_CREATE);
	}

	public boolean isScanServiceBound(Context context) {
		return scanServiceBound;
	}

	public void unbindScanService(Context context) {
		if (scanServiceBound) {
			context.unbindService(scanConnection);
			scanServiceBound = false;
		}
	}

	public boolean isMalicious(String packageName) {
		return maliciousPackages.contains(packageName);
	}

	public String getPatternVersion() {
		return patternVersion;
	}

	/** Stands for the licence server, which can't be reached from here: every key is refused. */
	public boolean checkLicense(String key) {
		return false;
	}
}
