/*
 * Fetches Google OAuth access tokens for the device's Google accounts through GoogleAuthUtil,
 * resolves each token to a user id and lifetime through the tokeninfo endpoint, and reports
 * results to a Unity object with UnitySendMessage. startRetrievePlayGamesToken runs a background
 * thread that picks the account whose user id matches a profile. It then refreshes that token each
 * time it expires until stopRetrievePlayGamesToken clears the running flag and interrupts it. A
 * second background thread re-applies immersive full-screen flags to the current activity every
 * two seconds. Both threads coordinate with their start and stop methods only through static
 * fields.
 */
package com.alraro.playgameslib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PlayGamesLib {
	public static final String TAG = "PlayGamesLib";
	public static final String TAG_DEBUG_ANR = "PlayGamesLibDebugANR";

	/**
	 * Reads to end of stream in 1024-byte chunks and decodes all bytes at once as UTF-8, so a
	 * multi-byte character split across two chunks still decodes correctly; the stream is not
	 * closed here, callers close it.
	 */
	private static String readResponse(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		while (true) {
			int len = is.read(data, 0, data.length);
			if (len < 0) {
				break;
			}
			bos.write(data, 0, len);
		}
		return new String(bos.toByteArray(), "UTF-8");
	}

	public static final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";

	/**
	 * Only fetches the token for one account and scope, with no tokeninfo lookup; any exception
	 * from GoogleAuthUtil yields null.
	 */
	public static String UpdatePlayGamesToken(Context context, String scope,
			String email) {
		String token = null;
		try {
			Log.d(TAG, "getting token start " + email);
			token = GoogleAuthUtil.getToken(context, email, scope);
			Log.d(TAG, "getting token done " + email);
		} catch (Exception e)
		{
			// failure is reported as a null token
		}

		return token;
	}

	/**
	 * Fills five slots per account in the order id, name, token, error, expires_in; for example
	 * two accounts give length 10 with the second name at index 6.
	 */
	public static String[] GetPlayGamesToken(Context context, String scope) {

		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType("com.google");
		// five entries per account: id, name, token, error, expires_in
		String[] list = new String[accounts.length * 5];
		int idx = 0;
		for (Account account : accounts) {

			// Defaults keep a failed account's five slots filled, with only error set, so indices
			// stay aligned for every account.
			String token = "";
			String error = "";
			String id = "";
			String expires_in = "0";
			try {
				Log.d(TAG, "getting token start " + account.name);
				// get google token
				token = GoogleAuthUtil.getToken(context, account.name, scope);

				Log.d(TAG, "getting token getID " + account.name);

				// call to the tokeninfo endpoint - for retrieve the id
				URL url = new URL(
						"https://www.googleapis.com/oauth2/v1/tokeninfo?access_token="
								+ token);
				HttpURLConnection con = (HttpURLConnection) url
						.openConnection();
				int sc = con.getResponseCode();
				if (sc == HttpURLConnection.HTTP_OK) {
					InputStream is = con.getInputStream();
					String jsonResponse = readResponse(is);
					is.close();
					// read the json response
					JSONObject jObject = new JSONObject(jsonResponse);
					// retrieve the id
					id = jObject.getString("user_id");
					// Stored as a string in seconds so it fits the String array.
					expires_in = "" + jObject.getLong("expires_in");
				} else if (sc == HttpURLConnection.HTTP_UNAUTHORIZED) {
					error = "Server auth error, please try again.";
				} else {
					error = "Server returned the following error code: "
							+ sc;
				}
				Log.d(TAG, "getting token done " + account.name + " - " + id);
			} catch (Exception e) {
				error = e.toString();
			}

			list[idx++] = id;
			list[idx++] = account.name;
			list[idx++] = token;
			list[idx++] = error;
			list[idx++] = expires_in;
		}
		return list;
	}

	/**
	 * Mutable holder filled in place; the caller sets email before each call, and token and
	 * user_id are not reset between calls, so only success tells whether they belong to the
	 * current attempt.
	 */
	static class PlayGamesTokenInfoReturn {
		String email = null;
		String token = null;
		String user_id = null;
		int expires_in = 0;
		boolean success = false;
	}

	public static void getPlayGamesTokenInfo(PlayGamesTokenInfoReturn result,
			Context context) {
		try {
			// Reset first so every failure path, including exceptions, leaves success false and
			// expires_in 0.
			result.expires_in = 0;
			result.success = false;
			Log.d(TAG, "getting token \"" + result.email + "\": begin");
			result.token = GoogleAuthUtil.getToken(context, result.email,
					SCOPE);

			Log.d(TAG, "getting token \"" + result.email + "\": received");

			// call to the tokeninfo endpoint - for retrieve the id
			URL url = new URL(
					"https://www.googleapis.com/oauth2/v1/tokeninfo?access_token="
							+ result.token);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			int sc = con.getResponseCode();
			if (sc == HttpURLConnection.HTTP_OK) {
				InputStream is = con.getInputStream();
				String jsonResponse = readResponse(is);
				is.close();
				// read the json response
				JSONObject jObject = new JSONObject(jsonResponse);
				// retrieve the id
				result.user_id = jObject.getString("user_id");
				result.expires_in = jObject.getInt("expires_in");
				result.success = true;

				Log.d(TAG, "getting token \"" + result.email + "\": Expires in "
						+ result.expires_in + "s");
			} else if (sc == HttpURLConnection.HTTP_UNAUTHORIZED) {
				// invalidate old token
				try {
					// Dropping the rejected token from the cache lets the next getToken call fetch
					// a fresh one instead of the same one.
					GoogleAuthUtil.clearToken(context, result.token);
				} catch (Exception e) {
					e.printStackTrace();
				}

				Log.d(TAG, "getting token \"" + result.email
						+ "\": Server auth error -> "
						+ readResponse(con.getErrorStream()));
			} else {
				Log.d(TAG, "getting token \"" + result.email
						+ "\": Server returned " + sc + " error code ");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "getting token \"" + result.email + "\": Exception - "
					+ e.toString());
		}
	}

	/**
	 * Shared between the worker thread and stopRetrievePlayGamesToken; the worker sets both back
	 * to their defaults when it ends.
	 */
	public static Thread retrieveTokenThread = null;
	public static boolean retrieveTokenThread_running = false;

	public static void startRetrievePlayGamesToken(final Context context,
			final String gameObject, final String profile_id) {
		// A call made while a worker is still alive is ignored and its arguments are discarded.
		if (retrieveTokenThread == null || !retrieveTokenThread.isAlive()) {
			retrieveTokenThread = new Thread(new Runnable() {

				@Override
				public void run() {
					AccountManager am = AccountManager.get(context);
					Account[] accounts = am.getAccountsByType("com.google");

					PlayGamesTokenInfoReturn result = new PlayGamesTokenInfoReturn();

					Log.d(TAG, "Get Token for profile: " + profile_id);

					// process all google accounts
					for (Account account : accounts) {
						result.email = account.name;

						try {
							// The first account whose token resolves to profile_id wins; for the
							// others success is reset, so after the loop success means a match was
							// found.
							getPlayGamesTokenInfo(result, context);
							if (result.success
									&& profile_id.equals(result.user_id)) {
								break; // it's ok break cycle
							} else {
								Log.d(TAG, "Skip userID: " + result.user_id);
								result.success = false;
							}

						} catch (Exception e) {
							e.printStackTrace();
							Log.d(TAG, "Proccess Token Exception: "
									+ e.toString());
						}
					}

					if (result.success) {
						// send email and first token to unity object
						UnityPlayer.UnitySendMessage(gameObject,
								"onPlayGamesEmail", result.email);
						UnityPlayer.UnitySendMessage(gameObject,
								"onPlayGamesToken", result.token);

						// long sleep cycle
						while (retrieveTokenThread_running) {
							try {
								// sleep until the token expires
								if (result.expires_in > 0) {
									// Sleeps for the token lifetime in milliseconds, e.g. 3599
									// seconds gives 3,599,000 ms; after a failed refresh
									// expires_in is 3, so the retry comes after 3000 ms.
									Thread.sleep(result.expires_in * 1000);
								}
							} catch (InterruptedException e) {
								// woken up by stopRetrievePlayGamesToken
							}

							// Checked after the sleep because stop interrupts it; without this the
							// worker would refresh and send one more token after being stopped.
							if (!retrieveTokenThread_running) {
								break;
							}

							// update token
							try {
								// Clearing the cached token first makes getToken return a new
								// token rather than the one that just expired.
								GoogleAuthUtil.clearToken(context,
										result.token);
							} catch (Exception e) {
								e.printStackTrace();
							}

							getPlayGamesTokenInfo(result, context);
							if (result.success) {
								UnityPlayer.UnitySendMessage(gameObject,
										"onPlayGamesToken", result.token);
							} else {
								result.expires_in = 3;// next retry in 3
														// seconds
							}
						}
					} else {
						Log.d(TAG, "Get token failed");
						UnityPlayer.UnitySendMessage(gameObject,
								"onPlayGamesTokenFailed", "Can not get token.");
					}
					
					// Clearing the shared fields lets the next start create a new worker; the
					// ended message is sent on both the success and failure paths.
					retrieveTokenThread_running = false;
					retrieveTokenThread = null;
					Log.d(TAG, "Get token ended");
					UnityPlayer.UnitySendMessage(gameObject,
							"onPlayGamesTokenEnded", "finish");
				}

			});
			// Set before start so the worker's refresh loop sees true on its first check.
			retrieveTokenThread_running = true;
			retrieveTokenThread.start();
		}
	}

	/**
	 * The interrupt wakes a sleeping worker at once, and its check after the sleep then sees the
	 * cleared flag and exits.
	 */
	public static void stopRetrievePlayGamesToken(final Activity activity) {
		if (retrieveTokenThread != null) {
			retrieveTokenThread_running = false;
			retrieveTokenThread.interrupt();
		}

	}

	// ImmersiveMode
	static boolean threadImmersiveMode_running = false;
	private static Thread threadImmersiveMode = null;
	static Activity threadImmersiveMode_activity = null;

	public static void stopImmersiveMode(final Activity activity) {
		stopImmersiveMode();
	}

	/**
	 * Nulling the thread ends a running loop on its next check, because it no longer equals the
	 * current thread, and lets startImmersiveMode create a new one.
	 */
	public static void stopImmersiveMode() {
		threadImmersiveMode_running = false;
		threadImmersiveMode = null;
		threadImmersiveMode_activity = null;
	}

	/**
	 * The activity field is always updated, so a running thread switches to the new activity on
	 * its next pass, but a second thread is never created while one exists.
	 */
	public static void startImmersiveMode(final Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			threadImmersiveMode_activity = activity;

			if (threadImmersiveMode == null) {
				Log.d(TAG, "go Immersive Mode");
				threadImmersiveMode_running = true;
				threadImmersiveMode = new Thread(new Runnable() {
					/**
					 * Re-applies the immersive system UI flags every 2 seconds
					 * while immersive mode is running
					 */
					@Override
					public void run() {
						try {
							int loop = 0;
							while (threadImmersiveMode_running
									&& threadImmersiveMode == Thread.currentThread()) {
								// Captured in a final local because the posted runnable runs later
								// on the UI thread, and the field may change or become null
								// meanwhile.
								final Activity current = threadImmersiveMode_activity;
								current.getWindow().getDecorView()
										.post(new Runnable() {
											@Override
											public void run() {
												current.getWindow()
														.getDecorView()
														.setSystemUiVisibility(
																View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
																		| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
																		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
																		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
																		| View.SYSTEM_UI_FLAG_FULLSCREEN
																		| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
											}
										});

								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								// log every third pass
								if (loop > 1) {
									loop=0;
									Log.d(TAG_DEBUG_ANR, "Check alive...");
								} else {
									loop++;
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							// Any failure, such as the activity field being null after a stop,
							// also resets the shared immersive state.
							stopImmersiveMode();
						}
					}
				});
				threadImmersiveMode.start();
			}
		}
	}
}
