package com.taldalio.api;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.taldalio.login.WelcomeScreen;
import com.taldalio.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;

public class UploadFiles extends Activity {
	private final String TAG = "nubo.UploadFiles";

	private NuboParams nParams = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate");

		nParams = NuboParams.getInstance();

		if (nParams.activationKey == null || (nParams.activationKey.isEmpty())) {
			Toast.makeText(this, "Not Validated yet", Toast.LENGTH_LONG).show();
			GeneralUtils.openScreen(this, WelcomeScreen.class);
		} else {
			getIntentParams();
		}

		// Runs on both branches right after the uploads are started or the welcome screen is
		// opened, so the activity shows no screen of its own.
		finish();
	}
	/**
	 * Returns the token only when status passes checkStatus and equals 1, and the token is at most
	 * 1000 characters (empty is accepted). Success also stores the token in nParams.loginToken.
	 * Null input, any other status, a longer token or a missing key all give null.
	 */
	public static String parseLoginToken(JSONObject jOb) {
		if (jOb == null) {
			Log.e("nubo.Debugger", "UploadFiles:: ERROR - jsonObject is null");
			return null;
		}
		try {
			int status = jOb.getInt("status");
			if (ParamValidator.checkStatus(status) && status == 1) {
				String loginToken = jOb.getString("loginToken");
				if (loginToken.length() >= 0 && loginToken.length() <= 1000) {
					NuboParams nParams = NuboParams.getInstance();
					nParams.loginToken = loginToken;
					return loginToken;
				}
				Log.e("ParamValidatorUtil", "checkLoginToken ERROR login: " + loginToken);
				return null;
			}
			Log.e("nubo.Debugger", "UploadFiles:: ERROR - STATUS IS NOT OK OR NOT VALID");
		} catch (JSONException e) {
			Log.e("nubo.Debugger", "ERROR - JSONException");
		}

		return null;
	}

	/**
	 * Handles three actions, each only when a MIME type is set. SEND reads one stream URI, VIEW
	 * prefers the data URI over the stream extra, and SEND_MULTIPLE starts one upload per listed
	 * URI inside the loop. Other actions, or a missing type, start no upload. For SEND and VIEW
	 * one upload starts even when no path was found, with an empty or null path.
	 */
	private void getIntentParams() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		Log.e(TAG, "getIntentParams. action: " + action + ", type: " + type);
		Uri fileUri = null;

		String filePathLocal = "";
		ArrayList<Uri> filesUri = null;

		if (Intent.ACTION_SEND.equals(action) && type != null) {
			fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (fileUri != null && fileUri.toString().startsWith("file://")) {
				filePathLocal =  getLocalFilePath(fileUri);
			} else {
				if (fileUri != null) {
					filePathLocal = sendContent(intent, fileUri);
				}
			}
		} else if (Intent.ACTION_VIEW.equals(action) && type != null) {
			fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			Uri dataUri = intent.getData();

			if (dataUri != null) {
				filePathLocal = sendContent(intent, dataUri);
			} else {
				if (fileUri != null) {
					filePathLocal = sendContent(intent, fileUri);
				}
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			filesUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (filesUri != null) {
				for(Uri uri : filesUri){
					if (uri != null && uri.toString().startsWith("file://")) {
						filePathLocal = getLocalFilePath(uri);
					} else {
						if (uri != null) {
							filePathLocal = sendContent(intent, uri);
						}
					}
					startUploadingFile(filePathLocal);
				}
			}
			return;
		} else {
			return;
		}
		startUploadingFile(filePathLocal);
	}

	/**
	 * Resolves the path with getCanonicalPath, which removes .. segments and follows symbolic
	 * links, then refuses anything equal to or under this app's own data directory. Also returns
	 * null when the URI has no path or the path cannot be resolved.
	 */
	private String getLocalFilePath(Uri uri) {
		String path = uri.getPath();
		if (path == null) {
			return null;
		}
		try {
			String canonicalPath = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			// The added separator keeps a sibling directory from matching: with data dir
			// /data/data/pkg, the path /data/data/pkg2/f is allowed but /data/data/pkg/../pkg/f
			// resolves inside and is refused.
			if (canonicalPath.equals(dataDir) || canonicalPath.startsWith(dataDir + File.separator)) {
				Log.e(TAG, "getLocalFilePath. path inside app data dir is not shared: " + canonicalPath);
				return null;
			}
			return canonicalPath;
		} catch (IOException e) {
			Log.e(TAG, "getLocalFilePath. cannot resolve path: " + path);
			return null;
		}
	}

	/**
	 * Builds the URL from the account (the provisioning user id when withService is set, otherwise
	 * the virtual email), the stored device id, the app version and an empty last argument. It
	 * then starts UploadCallback with this activity, the path and a Handler bound to the calling
	 * thread's looper, which is the main thread when reached from onCreate.
	 */
	private void startUploadingFile (String filePathLocal) {
		Handler handler = new Handler();
		Log.e(TAG, "startUploadingFile. filePathLocal: " + filePathLocal);

		String account = NuboParams.withService ? nParams.getProvisioningUserId() : nParams.getVirtualEmail() ;
		String url = ApiUrls.validateUrl(
				account,
				nParams.getStoredDeviceId(),
				ClientApp.versionName,
				""
		);

		UploadCallback uploadApi = new UploadCallback(this, url, handler, filePathLocal);
		uploadApi.start();
	}

	/**
	 * Copies a content URI into the cache directory under its display name and returns that path.
	 * Returns null when the URI is not content or no stream can be opened.
	 */
	private String sendContent(Intent intent, Uri uri) {
		String openFilePath = null;
		String scheme = intent.getScheme();
		// Either the intent's scheme or the URI's own prefix is enough to treat the URI as
		// content.
		if (ContentResolver.SCHEME_CONTENT.equals(scheme) || uri.toString().startsWith("content://")) {
			try {
				InputStream attachment = getContentResolver().openInputStream(uri);
				if (attachment == null) {
					return openFilePath;
				} else {
					String contentName = getContentName(getContentResolver(), uri);
					// keep only the last path segment so the copy stays inside the cache dir
					if (contentName != null) {
						contentName = new File(contentName).getName();
					}
					openFilePath = getCacheDir() + "/" + contentName;
					FileOutputStream tmp = new FileOutputStream(openFilePath);
					byte[] buffer = new byte[1024];
					int len;
					while ((len = attachment.read(buffer)) > 0) {
						tmp.write(buffer, 0, len);
					}

					tmp.close();
					attachment.close();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return openFilePath;
	}

	/**
	 * Reads DISPLAY_NAME from the first row of the provider's result and returns null when the
	 * provider gives no such column.
	 */
	private static String getContentName(ContentResolver resolver, Uri uri) {
		Cursor cursor = resolver.query(uri, null, null, null, null);
		cursor.moveToFirst();
		int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		if (nameIndex >= 0) {
			return cursor.getString(nameIndex);
		} else {
			return null;
		}
	}
}
