/*
 * Runs a screenless security check for an app that starts this activity for a result with a
 * licence key, and reports the outcome through the extras error_code, virus_ck, virus_count and
 * rooting_ck. onCreate stores the caller and settings, then on Android Q and later goes through
 * the overlay-permission prompt, otherwise straight to initVGuard. initVGuard starts
 * VersionCheckTask, whose onPostExecute either handles an update or calls verifyLicense, which
 * starts LicenseCheckTask only on an unrooted device. The errorCode field is shared by these steps
 * and copied into each result, and every setResult call uses RESULT_OK, so outcomes differ only in
 * the extras.
 */
package kr.co.ralrorel.bank;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import kr.co.sdk.vguard2.InitError11Exception;
import kr.co.sdk.vguard2.InitError12Exception;
import kr.co.sdk.vguard2.InitError5Exception;
import kr.co.sdk.vguard2.InitError6Exception;
import kr.co.sdk.vguard2.InitError7Exception;
import kr.co.sdk.vguard2.InitError8Exception;
import kr.co.sdk.vguard2.VGuard;

public class AutoCheckupNonUI extends Activity {
	/**
	 * Stays 0 on success; initVGuard sets it to the code of the last caught init exception (1, 2,
	 * 3, 5 to 8, 11 or 12) and the scan-service path sets 10. It is never reset, so a failed first
	 * init attempt followed by a successful retry still reports that first code.
	 */
	int errorCode = 0;
	private AlertDialog overlayDialog;
	private static boolean overlayPermissionPending = false;

	public Context appContext;

	AlertDialog.Builder dialogBuilder;

	String callerPackage = null;

	/**
	 * Acts only on RESULT_OK. A non-empty "list" extra is reported as malicious apps found, with
	 * virus_count fixed at "1" whatever the list holds; otherwise the realtime scan service is
	 * started and bound if not bound already. A null intent or any other exception lands in the
	 * catch and reports error 10.
	 */
	protected void finishCheckWithResult(int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			Intent it = getIntent();
			try {
				if (intent.getStringExtra("list") != null && !intent.getStringExtra("list").equals("")) {
					// 악성앱 발견시
					it.putExtra("error_code", errorCode);
					it.putExtra("virus_ck", "Y");
					it.putExtra("virus_count", "1");
					it.putExtra("rooting_ck", "N");
					setResult(RESULT_OK, it);
					finish();
				} else {
					Log.d("서비스 시작", "NONUI모드  서비스 시작");
					BankUtil.saveCallerPackage(appContext, VGuard.callerPackage);
					if (!VGuard.getInstance().isScanServiceBound(appContext)) {
						Log.d("서비스 시작", "메인 액티비티에서 서비스 시작");

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							startForegroundService(new Intent(this.getApplicationContext(), RealtimeScanningBindService.class));
						} else {
							startService(new Intent(this.getApplicationContext(), RealtimeScanningBindService.class));
						}
						VGuard.getInstance().bindScanService(this.getApplicationContext(), RealtimeScanningBindService.class);

						// Binding is checked again at once; if it still reports unbound, the
						// started service is stopped and error 10 is returned, otherwise the
						// current errorCode is returned.
						if (!VGuard.getInstance().isScanServiceBound(this.getApplicationContext())) {
							stopService(new Intent(this.getApplicationContext(), RealtimeScanningBindService.class));
							errorCode = 10;
							it.putExtra("error_code", errorCode);
							it.putExtra("virus_ck", "N");
							it.putExtra("virus_count", "0");
							it.putExtra("rooting_ck", "N");
							setResult(RESULT_OK, it);
							finish();

						} else {
							it.putExtra("error_code", errorCode);
							it.putExtra("virus_ck", "N");
							it.putExtra("virus_count", "0");
							it.putExtra("rooting_ck", "N");
							setResult(RESULT_OK, it);
							finish();
						}
					} else {
						it.putExtra("error_code", errorCode);
						it.putExtra("virus_ck", "N");
						it.putExtra("virus_count", "0");
						it.putExtra("rooting_ck", "N");
						setResult(RESULT_OK, it);
						finish();
					}
				}
			} catch (Exception e) {
				errorCode = 10;
				it.putExtra("error_code", 10);
				it.putExtra("virus_ck", "N");
				it.putExtra("virus_count", "0");
				it.putExtra("rooting_ck", "N");
				setResult(RESULT_OK, it);
				finish();
			}
		}
	}

	/**
	 * Does nothing below Android Q. The dialog and toast use the appContext field, not the context
	 * argument.
	 */
	public void showOverlayPermissionPrompt(final Context context) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

			if (!Settings.canDrawOverlays(appContext.getApplicationContext())) {
				overlayDialog = new AlertDialog.Builder(appContext).setCancelable(false).setTitle("다른 앱 위에 그리기 권한 허용 필요").setMessage("실시간 악성 앱 탐지 서비스의 정상적인 사용을 위해 '다른 앱 위에 그리기' 권한의 허용이 필요합니다.\n\n권한설정 화면으로 이동하시겠습니까?").setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent();
						it.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
						it.setData(Uri.parse("package:" + appContext.getPackageName()));
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(it);
						// Set after the settings screen is launched, so that onResume checks the
						// permission once when the user comes back and either continues or closes.
						overlayPermissionPending = true;
					}
				}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						overlayDialog.dismiss();
						// The activity finishes without setResult here, so the caller receives
						// RESULT_CANCELED instead of the usual extras.
						Toast.makeText(appContext, "구동에 필수로 필요한 '다른 앱 위에 표시' 권한이 허용되지 않아 V-Guard인스턴스 생성을 할 수 없습니다. 앱을 종료 합니다.", Toast.LENGTH_SHORT).show();
						((AutoCheckupNonUI) appContext).finish();

					}
				}).create();
				overlayDialog.show();
			} else {
				initVGuard(getApplicationContext());
			}
		}
	}

	/**
	 * rooted starts true, so if isRooted throws, the device is treated as rooted: the realtime scan is
	 * stopped and rooting_ck "Y" is returned. Only an unrooted device goes on to the licence
	 * check.
	 */
	public void verifyLicense() {
		boolean rooted = true;

		try {
			rooted = VGuard.getInstance().isRooted(0);
		} catch (Exception e) {
		}

		try {

			if (!rooted) {
				// Checks the licence in the background; this branch neither finishes the activity
				// nor sets a result.
				new LicenseCheckTask(appContext, VGuard.RunMode.BackgroundNonUI).execute(new ArrayList[0]);
			} else {
				BankUtil.stopRealtimeScan(getApplicationContext());

				Intent it = getIntent();
				it.putExtra("error_code", errorCode);
				it.putExtra("virus_ck", "N");
				it.putExtra("virus_count", "0");
				it.putExtra("rooting_ck", "Y");
				setResult(RESULT_OK, it);
				finish();
			}
		} catch (Exception e) {
			// If starting the task or stopping the scan throws, the error is only logged and the
			// activity stays open with no result set.
			e.printStackTrace();
		}

	}

	/**
	 * Calls VGuard.initialize at most twice while no instance exists. Example: the first call
	 * throws TimeoutException (errorCode 2) and the second throws IOException (errorCode 3), so
	 * the result carries error_code 3. With an instance, scanStopped is cleared and
	 * VersionCheckTask is started.
	 */
	public void initVGuard(Context context) {
		Intent it = getIntent();

		if (VGuard.getInstance() == null) {
			try {
				VGuard.initialize(context);
			} catch (NullPointerException e) {
				errorCode = 1;
			} catch (TimeoutException e) {
				errorCode = 2;
			} catch (IOException e) {
				errorCode = 3;
			} catch (InitError5Exception e) {
				errorCode = 5;
			} catch (InitError6Exception e) {
				errorCode = 6;
			} catch (InitError7Exception e) {
				errorCode = 7;
			} catch (InitError8Exception e) {
				errorCode = 8;
			} catch (InitError11Exception e) {
				errorCode = 11;
			} catch (InitError12Exception e) {
				errorCode = 12;
			}

			// 첫 초기화가 실패하면 한 번 더 시도
			if (VGuard.getInstance() == null) {
				try {
					VGuard.initialize(context);
				} catch (NullPointerException e) {
					errorCode = 1;
				} catch (TimeoutException e) {
					errorCode = 2;
				} catch (IOException e) {
					errorCode = 3;
				} catch (InitError5Exception e) {
					errorCode = 5;
				} catch (InitError6Exception e) {
					errorCode = 6;
				} catch (InitError7Exception e) {
					errorCode = 7;
				} catch (InitError8Exception e) {
					errorCode = 8;
				} catch (InitError11Exception e) {
					errorCode = 11;
				} catch (InitError12Exception e) {
					errorCode = 12;
				} finally {

					if (VGuard.getInstance() == null) {
						it.putExtra("error_code", errorCode);
						it.putExtra("virus_ck", "N");
						it.putExtra("virus_count", "0");
						it.putExtra("rooting_ck", "N");
						setResult(RESULT_OK, it);
						finish();
					}
				}
			}
		}
		if (VGuard.getInstance() != null) {

			VGuard.scanStopped = false;

			VersionCheckTask task = new VersionCheckTask();
			task.execute();
		} else {
			it.putExtra("error_code", errorCode);
			it.putExtra("virus_ck", "N");
			it.putExtra("virus_count", "0");
			it.putExtra("rooting_ck", "N");
			setResult(RESULT_OK, it);
			finish();
		}
	}

	/**
	 * Compares the installed versionCode with the first line read from the update server, parsed
	 * as an integer; needsUpdate is written in doInBackground and read in onPostExecute.
	 */
	class VersionCheckTask extends AsyncTask<Void, Integer, Void> {
		boolean needsUpdate = false;

		@Override
		protected Void doInBackground(Void... params) {

			try {

				PackageManager packageManager = AutoCheckupNonUI.this.getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(
						AutoCheckupNonUI.this.getPackageName(), 0);
				int currentVersion = packageInfo.versionCode;

				URL url = new URL("http://update.example:8080/server/version.html");

				URLConnection connection = url.openConnection();
				// Both timeouts are 2000 ms. A timeout, a bad server line or a missing package
				// only logs the exception, so needsUpdate stays false and the flow goes on to
				// verifyLicense.
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(2000);
				InputStream is = connection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String newVersion;
				try {
					newVersion = br.readLine();
				} finally {
					br.close();
				}

				// Example: installed versionCode 12 with server line "13" means an update; "12" or
				// "11" do not. An empty reply makes readLine return null, and parseInt then throws
				// NumberFormatException, caught below.
				if (currentVersion < Integer.parseInt(newVersion)) {
					needsUpdate = true;
					onProgressUpdate(1);
				}

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (needsUpdate) {
				// Set from the caller's UPDATEDIALOGDISABLE extra: the caller gets NEEDUPDATE
				// instead of a dialog, and the licence check is skipped.
				if (BankUtil.updateDialogDisabled) {
					Intent it = getIntent();
					it.putExtra("NEEDUPDATE", true);
					it.putExtra("error_code", errorCode);
					it.putExtra("virus_ck", "N");
					it.putExtra("virus_count", "0");
					it.putExtra("rooting_ck", "N");
					setResult(RESULT_OK, it);
					finish();
				} else {
					// The dialog has only a positive button and cannot be cancelled, so the user
					// leaves through the store link; verifyLicense is not reached on this path.
					dialogBuilder.show();
				}
			} else {
				verifyLicense();
			}
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values[0] == 1) {
				dialogBuilder = new AlertDialog.Builder(AutoCheckupNonUI.this);
				dialogBuilder.setCancelable(false);
				dialogBuilder.setTitle(getString(R.string.MSG_newversion));
				dialogBuilder.setMessage(getString(R.string.MSG_asknewversion));
				dialogBuilder.setPositiveButton(getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);

								intent.setData(Uri
										.parse("market://details?id=kr.co.ralrorel.bank"));
								// The activity finishes after opening the store without calling
								// setResult.
								startActivity(intent);
								finish();
							}
						});
			}
		}
	}

	/**
	 * Request code 3 leads to a READ_PHONE_STATE request on Android O and later; request code 9
	 * reports the current errorCode with clean scan and root values. Other codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 3) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
			}
		} else if (requestCode == 9) {
			Intent it = getIntent();
			it.putExtra("error_code", errorCode);
			it.putExtra("virus_ck", "N");
			it.putExtra("virus_count", "0");
			it.putExtra("rooting_ck", "N");
			setResult(RESULT_OK, it);
			finish();

		}
	}

	/**
	 * Returns false for every key without calling super, so Activity's default key handling is
	 * skipped.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * A missing or empty LicenseKey extra finishes the activity at once with no result set.
	 * LIMIT_TIME is saved before that check, whatever its value.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		appContext = this;
		callerPackage = getCallerPackage();

		// callerPackage is empty when the activity was not started for a result; UnknownPackage is
		// used then.
		if (callerPackage != null && !callerPackage.equals("")) {

			VGuard.callerPackage = callerPackage;
		} else {
			VGuard.callerPackage = "UnknownPackage";
		}

		String limitTime = getIntent().getStringExtra("LIMIT_TIME");
		BankUtil.saveLimitTime(this.getApplicationContext(), limitTime);

		String license = getIntent().getStringExtra("LicenseKey");

		if (license != null && !license.equals("")) {
			// Both flags are assigned after initSettings, so the values from this intent,
			// defaulting to false, are the ones later steps read.
			BankUtil.initSettings();
			BankUtil.updateDialogDisabled = getIntent().getBooleanExtra(
					"UPDATEDIALOGDISABLE", false);

			BankUtil.logoDisabled = getIntent().getBooleanExtra("LOGODISABLE",
					false);

			VGuard.licenseKey = license;
			VGuard.licenseKeySet = true;

			if (!BankUtil.logoDisabled) {
				Toast vguardToast = new Toast(getApplicationContext());
				ImageView vguardImageView = new ImageView(this);
				vguardImageView.setImageResource(R.drawable.vguard_popup);
				vguardToast.setView(vguardImageView);
				vguardToast.setGravity(Gravity.CENTER, 0, 0);
				vguardToast.setDuration(3000);
				vguardToast.show();
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				showOverlayPermissionPrompt(getApplicationContext());
			} else {
				initVGuard(getApplicationContext());
			}

		} else {
			finish();
		}
	}

	protected String getCallerPackage() {

		ComponentName componentName = getCallingActivity();

		String packageName = "";
		if (componentName != null) {
			packageName = componentName.getPackageName();
		}
		return packageName;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Runs before super.onResume. On a first resume the flag is false and nothing happens;
		// after the settings screen it is cleared first, so the permission is checked once per
		// visit.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (overlayPermissionPending) {
				overlayPermissionPending = false;
				if (!Settings.canDrawOverlays(appContext.getApplicationContext())) {
					Toast.makeText(appContext, "구동에 필수로 필요한 '다른 앱 위에 표시' 권한이 허용되지 않아 V-Guard인스턴스 생성을 할 수 없습니다. 앱을 종료 합니다.", Toast.LENGTH_SHORT).show();
					((AutoCheckupNonUI) appContext).finish();
				} else {
					initVGuard(appContext.getApplicationContext());
				}
			}
		}

		super.onResume();
	}
}
