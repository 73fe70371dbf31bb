package com.velbevik.api;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velbevik.guides.R;
import com.velbevik.http.ApiResponse;
import com.velbevik.http.HeaderAction;
import com.velbevik.http.HttpUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Utils;
import com.velbevik.tools.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Registers this install's push token with the binding endpoint. The send is skipped when the
 * relevant fields match the last accepted payload.
 */
public final class DeviceBinding
	{
	public static void registerDeviceBinding(Context context)
		{
		try
			{
			// Offline calls return before anything is stored, so the next call tries again.
			if (!AppUtils.isNetworkConnected(context))
				return;
				
			String url = String.format("https://api.journeyapp.example/v1/bindings/%d", 111);
			org.json.JSONObject payload = buildBindingPayload(context);
			// Null means the language or push token is missing, or the notification flag is set.
			if (payload == null)
				return;
			AppPreferences sharedPrefs = AppPreferences.getInstance(context);
			String previousSentBinding = sharedPrefs.readStringPersistent("UFT_WEROIGER3", "");
			// skip if the payload is unchanged since the last successful send
			if (!StringUtils.isEmpty(previousSentBinding))
				{
				// This is the last payload stored after a 200 response. Only six fields are
				// compared, ignoring case, so a change to schema, app_name, bindingType or
				// location_tag alone does not trigger a resend.
				org.json.JSONObject sentBinding = new org.json.JSONObject(previousSentBinding);
				if (sentBinding.length() > 0)
					{
					if (sentBinding.optString("endpoint").equalsIgnoreCase(payload.optString("endpoint"))
							&& sentBinding.optString("locale").equalsIgnoreCase(payload.optString("locale"))
							&& sentBinding.optString("device").equalsIgnoreCase(payload.optString("device"))
							&& sentBinding.optString("identity").equalsIgnoreCase(payload.optString("identity"))
							&& sentBinding.optString("language").equalsIgnoreCase(payload.optString("language"))
							&& sentBinding.optString("address").equalsIgnoreCase(payload.optString("address")))
						return;
					}
				}
			// The signature covers the UTF-8 bytes of the serialized payload and travels
			// Base64-encoded in the X-mTrip-Dict header; the payload itself is the JSON body.
			byte[] payloadBytes = payload.toString().getBytes(StandardCharsets.UTF_8);
			byte[] hmac = StringUtils.sign(payloadBytes, "YOUR_SIGNING_KEY");
			org.json.JSONObject headers = new org.json.JSONObject();
			headers.put("X-mTrip-Dict", Base64Utils.encode(hmac));
			ApiResponse<String> response = HttpUtils.sendRequest(url, payload.toString(), headers, "POST", context);
			// Only a 200 records the payload. Any other status, or a null response ending in the
			// catch block, leaves the old record, so the next call sends again.
			if (response.statusCode == 200)
				{
				sharedPrefs.writeStringPersistent("UFT_WEROIGER3", payload.toString());
				}
			}
		catch (Throwable t)
			{
			AppUtils.logError(t, true);
			}
		}
		
	/**
	 * Returns null when the language or push token is missing or KEY_HAS_NOTIF_SENDED is true.
	 * After an exception it returns the partly filled object, not null.
	 */
	public static org.json.JSONObject buildBindingPayload(Context context)
		{
		org.json.JSONObject jsonBody = new org.json.JSONObject();
		try
			{
			AppPreferences sharedPrefs = AppPreferences.getInstance(context);
			// read language from prefs
			String language = sharedPrefs.getString("UFT_WEROIGER2", "");
			if (StringUtils.isEmpty(language))
				{
				return null;
				}
			// read fcm token
			String pushToken = sharedPrefs.getString("UFT_WEROIGER", "");
			if (StringUtils.isEmpty(pushToken))
				{
				// get a new push token from fcm
				FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new FcmTokenListener(sharedPrefs));
				// The token fetch is asynchronous and FcmTokenListener stores the result. This
				// call still returns null, and a later call picks the token up.
				return null;
				}
			boolean hasNotifBeenSent = sharedPrefs.getBoolean("KEY_HAS_NOTIF_SENDED", false);
			if (hasNotifBeenSent)
				{
				return null;
				}
				
			final String appIconeName = context.getString(R.string.app_icone_name);
			// read user id from the stored user info
			int userId = sharedPrefs.loadUserInfo(context).userId;
			
			String identity = "";
			
			// Users with id 0 or below get a random id. It is persisted so the identity stays
			// stable across calls: "user_" plus that id, against "user_42" for user 42.
			if (userId <= 0)
				{
				AppSettings.getInstance();
				identity = sharedPrefs.getString("UFT_WEROIGER4", "");
				if (StringUtils.isEmpty(identity))
					{
					identity = StringUtils.generateId();
					sharedPrefs.writeStringPref("UFT_WEROIGER4", identity);
					}
				identity = String.format("user_%s", identity);
				}
			else
				{
				identity = String.format("user_%d", userId);
				}
				
			if (!StringUtils.isEmpty(identity))
				{
				jsonBody.put("identity", identity);
				}
			// build payload
			jsonBody.put("address", pushToken);
			jsonBody.put("bindingType", "fcm");
			
			String deviceInfo = sharedPrefs.deviceInfo;
			// Joins identity, app name, device info and token with dashes, for example
			// "user_42-name-device-token". A change in any of them gives a new endpoint and a
			// resend.
			String endpoint = String.format("%s-%s-%s-%s", identity, appIconeName, deviceInfo, pushToken);
			jsonBody.put("endpoint", endpoint);
			jsonBody.put("app_name", appIconeName);
			jsonBody.put("device", deviceInfo);
			
			// A stored "fr" becomes "language_fr".
			String fmt = String.format("language_%s", language);
			jsonBody.put("language", fmt);
			jsonBody.put("schema", 1);
			// check if user is at destination
			int userAtDestination = sharedPrefs.readInt("cur_sub_userAtDestination_trilio", -1);
			// Only 1 and 2 add a location_tag. The default -1 and any other value add none.
			switch (userAtDestination)
				{
				case 1 :
					jsonBody.put("location_tag", "isAtDestination");
					break;
				case 2 :
					jsonBody.put("location_tag", "wasAtDestination");
					break;
				}
				
			// Only the language code is sent, for example "en", not the full locale.
			jsonBody.put("locale", Locale.getDefault().getLanguage());
			}
		catch (Throwable t)
			{
			AppUtils.logError(t, true);
			}
		return jsonBody;
		}
		

	}
