/*
 * Persists one signed-in session in a single shared-preferences file: the user ID, an expected
 * secret, a client-type tag, the encryption level, and an encrypted value stored under a key built
 * from app ID, account ID and version. All static methods synchronize on one static lock, so
 * instances share both the file and the lock. The instance methods only forward to the statics
 * with the context and client type fixed at construction. Encryption and decryption run outside
 * the lock, while preference reads and writes run inside it.
 */
package com.draratro.snei.np.android.sso.client.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.ClientType;
import com.draratro.snei.np.android.sso.share.preference.SharedPreferencesProvider;

/**
 * Works with the internal session storage.
 */
public class SessionStorage {

	/** Shared preferences key: the client type tag */
	private static final String KEY_TYPE = "CuK";
	/** Shared preferences key: the current user ID */
	private static final String KEY_USER = "TUH";
	/** Shared preferences key: the account secret */
	private static final String KEY_SECRET = "DBy";
	/** Shared preferences key: the cipher level */
	private static final String KEY_ENC_LEVEL = "HL2";

	/** Mode passed when opening the shared preferences */
	private static final int PREF_MODE = 0;

	/**
	 * Webブラウザ向けの識別子
	 */
	private static final String TAG_WEB_BROWSER = "LjN";

	/**
	 * Webビュー向けの識別子
	 */
	private static final String TAG_INAPP_WEBVIEW = "pTc";

	/**
	 * SSOサービス向けの識別子
	 */
	private static final String TAG_SSO_SERVICE = "mni";

	/**
	 * Shared preferences file name
	 */
	private static final String PREF_SHARED = "rxc";

	/** Prevents concurrent access to the storage */
	private static Object lock = new Object();

	/**
	 * Used only by restoreSession and saveSession, to match or write the type tag.
	 */
	private final ClientType clientType;
	private final Context context;

	public SessionStorage(Context context, ClientType clientType) {
		this.context = context;
		this.clientType = clientType;
	}

	/**
	 * 指定したプリファレンスからアカウントシークレットを復元します。
	 * 
	 * @param context
	 * @param clientType
	 * @param expectedUserId
	 *            予期するユーザー ID。（指定したユーザーIDと一致しないものは無効とみなす）
	 * @param expectedSecret
	 * @param appId
	 * @param accountId
	 * @param version
	 * @return
	 */
	public static String restoreSession(Context context, ClientType clientType,
			String expectedUserId, String expectedSecret, String appId,
			String accountId, String version) {
		// 有効な secret がわかっているときのみ、前回のセッションを選択する
		if (TextUtils.isEmpty(expectedUserId))
			return null;
		if (TextUtils.isEmpty(expectedSecret))
			return null;

		String secret = null;
		SecretCipher cipher = null;

		// Callers of clearPreferences already hold the lock.
		synchronized (lock) {
			SharedPreferences prefs = getPreferences(context);

			// クライアント種別が異なれば復元しない
			String storageTag = prefs.getString(KEY_TYPE, clientType.name());
			// A different stored client type wipes the file before returning null.
			if (!clientType.equals(typeFromTag(storageTag))) {
				clearPreferences(context);
				return null;
			}

			// 空の値は復元しない
			String storageUserId = prefs.getString(KEY_USER, null);
			String storageExpectedSecret = prefs.getString(KEY_SECRET, null);
			// Incomplete stored data is wiped as well.
			if (TextUtils.isEmpty(storageUserId)
					|| TextUtils.isEmpty(storageExpectedSecret)) {
				clearPreferences(context);
				return null;
			}

			// ユーザーIDが一致しなければ復元しない
			if (!(expectedUserId.equals(storageUserId))) {
				return null;
			}

			// secret が一致しなければ復元しない
			if (!(expectedSecret.equals(storageExpectedSecret))) {
				return null;
			}

			// キーに紐づくアカウントシークレットの値を取得
			String key = buildKey(appId, accountId, version);
			secret = prefs.getString(key, null);
			if (TextUtils.isEmpty(secret)) {
				return null;
			}

			// セッション保存時のエンコードレベルの暗号化用オブジェクトの取得
			int encLevel = prefs.getInt(KEY_ENC_LEVEL, -1);
			cipher = SecretCipherFactory.create(context, encLevel);
			if (cipher == null) {
				clearPreferences(context);
				return null;
			}
		}

		// Decryption happens after the lock is released, and the cipher is released right after
		// use.
		String result = cipher.decrypt(secret);
		cipher.release();

		return result;
	}

	/**
	 * 指定したユーザーIDのSharedPreferenceに保存されたsecret情報を復元します。
	 * <p>
	 * ※ 本メソッドは復号化しないため、例外はスローしません。
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 取得されるシークレット
	 */
	public static String getStoredSecret(Context context,
			String expectedUserId) {
		// Returns null when the stored user differs, without clearing; only empty stored values
		// clear the file.
		String secret = null;
		synchronized (lock) {
			SharedPreferences prefs = getPreferences(context);

			String userId = prefs.getString(KEY_USER, null);
			if (TextUtils.isEmpty(userId)) {
				clearPreferences(context);
				return null;
			}

			if (userId.equals(expectedUserId)) {
				secret = prefs.getString(KEY_SECRET, null);
				if (TextUtils.isEmpty(secret)) {
					clearPreferences(context);
					return null;
				}
			}

		}

		return secret;
	}

	/**
	 * クライアント種別からタグを組み立てる
	 * 
	 * @param type
	 * @return
	 */
	private static String typeTag(ClientType type) {
		// Inverse of typeFromTag; unsupported types give null.
		switch (type) {
		case WEB_BROWSER:
			return TAG_WEB_BROWSER;
		case INAPP_WEBVIEW:
			return TAG_INAPP_WEBVIEW;
		case SSO_SERVICE:
			return TAG_SSO_SERVICE;
		default:
			// 未対応
		}
		return null;
	}

	/**
	 * シークレットを保存するキーの作成
	 * 
	 * @param appId
	 * @param accountId
	 * @param version
	 * @return
	 */
	private static String buildKey(String appId, String accountId,
			String version) {
		// Parts are joined with no separator; for example app "a", account "b" and version "1"
		// give "ab1", and a null part appends "null".
		StringBuilder builder = new StringBuilder();
		builder.append(appId);
		builder.append(accountId);
		builder.append(version);
		return builder.toString();
	}

	/**
	 * Clears the stored session.
	 * <p>
	 * （内部保存を削除するだけなので例外はスローされない。）
	 * 
	 */
	public static boolean clearSession(Context context) {
		synchronized (lock) {
			return clearPreferences(context);
		}
	}

	/**
	 * セッションを保存します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param clientType
	 *            クライアント種別
	 * @param expectedUserId
	 *            ユーザー ID
	 * @param expectedSecret
	 * @param appId
	 * @param accountId
	 * @param version
	 * @param password
	 *            暗号化して保存する値
	 */
	public static boolean saveSession(Context context, ClientType clientType,
			String expectedUserId, String expectedSecret, String appId,
			String accountId, String version, String password) {
		// 有効な secret はわかっているので、セッションを上書きする
		if (TextUtils.isEmpty(expectedUserId)) {
			return false;
		}
		if (TextUtils.isEmpty(expectedSecret)) {
			return false;
		}
		if (TextUtils.isEmpty(password)) {
			return false;
		}

		// Each save requests level 1 and records the cipher's actual level, so restoreSession can
		// rebuild a matching cipher.
		SecretCipher cipher = SecretCipherFactory.create(context, 1);
		if (cipher == null) {
			return false;
		}

		String secret = cipher.encrypt(password);
		cipher.release();

		String key = buildKey(appId, accountId, version);

		// All fields are written in one editor and committed together; the result of commit is
		// returned.
		synchronized (lock) {
			SharedPreferences prefs = getPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();

			// 保存するキーと固定文字列
			editor.putString(KEY_USER, expectedUserId);
			editor.putString(KEY_SECRET, expectedSecret);
			editor.putString(KEY_TYPE, typeTag(clientType));

			// キーに紐づくデータを保存
			editor.putString(key, secret);
			editor.putInt(KEY_ENC_LEVEL, cipher.getLevel());

			boolean success = editor.commit();
			return success;
		}
	}

	/**
	 * 指定したプリファレンスを削除します。
	 */
	private static boolean clearPreferences(Context context) {
		// Only this method and clearIfMismatch guard against a null preferences object.
		SharedPreferences prefs = getPreferences(context);
		if (prefs == null)
			return false;
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		return editor.commit();
	}

	/**
	 * 保存されたユーザー ID が指定したユーザー ID と一致しない場合は、 SharedPreferenceをクリアする。
	 * 
	 * @param context
	 * @param userId
	 * @return
	 */
	public static boolean clearIfMismatch(Context context, String userId) {
		synchronized (lock) {
			SharedPreferences prefs = getPreferences(context);
			if (prefs == null) {
				return false;
			}

			// Clearing is the default; only a matching, non-empty stored ID prevents it.
			boolean condition = true;

			// 同じユーザー ID が保存されている場合のみクリアしない
			if (!TextUtils.isEmpty(userId)) {
				String id = prefs.getString(KEY_USER, null);
				if ((!TextUtils.isEmpty(id)) && (id.equals(userId))) {
					condition = false;
				}
			}

			// ユーザーIDの不一致しか検証条件がないので、他の項目は評価しない
			if (!condition) {
				return false;
			}

			// Returns false when the data was kept, otherwise the result of the commit.
			return clearPreferences(context);
		}

	}

	private static SharedPreferences getPreferences(Context context) {
		SharedPreferences pref = SharedPreferencesProvider.getSharedPreferences(context, PREF_SHARED,
				PREF_MODE);
		return pref;

	}

	/**
	 * クライアント種別のタグからクライアント種別を返します。
	 * 
	 * @param tag
	 * @return
	 */
	private static ClientType typeFromTag(String tag) {
		// Unknown or missing tags map to null, which never equals a client type in restoreSession.
		if (TAG_WEB_BROWSER.equals(tag)) {
			return ClientType.WEB_BROWSER;
		} else if (TAG_INAPP_WEBVIEW.equals(tag)) {
			return ClientType.INAPP_WEBVIEW;
		} else if (TAG_SSO_SERVICE.equals(tag)) {
			return ClientType.SSO_SERVICE;
		} else {
			return null;
		}
	}

	/**
	 * Reads the expected secret without decrypting, so the client type plays no part.
	 */
	public String readSecret(String expectedUserId) {
		return getStoredSecret(context, expectedUserId);
	}

	public String restoreSession(String expectedUserId, String expectedSecret,
			String appId, String accountId, String version) {

		return restoreSession(context, clientType, expectedUserId, expectedSecret, appId, accountId,
				version);
	}

	public boolean clearSession() {
		return clearSession(context);
	}

	public boolean saveSession(String expectedUserId, String expectedSecret, String appId,
			String accountId, String version, String password) {
		return saveSession(context, clientType, expectedUserId, expectedSecret, appId, accountId,
				version, password);
	}

	public boolean clearIfMismatch(String userId) {
		return clearIfMismatch(context, userId);
	}

}
