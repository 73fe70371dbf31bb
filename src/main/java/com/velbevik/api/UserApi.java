/*
 * Calls the account service for sign-up, sign-in, guide listing and password reset. Each method
 * builds a JSON body and a header object carrying an API key, sends them through HttpUtils to a
 * path under getBaseUrl, and returns the response. Any Throwable is logged and turned into null.
 * Sign-up and sign-in also send a device description with a notification id, platform, form
 * factor, locale and campaign tag.
 */
package com.velbevik.api;

import android.content.Context;
import android.os.Build;

import com.velbevik.http.ApiResponse;
import com.velbevik.http.HttpUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.util.Locale;

public final class UserApi
	{
	/**
	 * This field is public and mutable, so other code can point these calls at another host;
	 * getBaseUrl falls back to the built-in address if it is emptied.
	 */
	public static String baseUrl = "https://prod-profile.accounts.example/api/v1";
	
	public static ApiResponse<String> registerUser(String firstName, String lastName, String password, String country, String homeCity, String email, boolean subscribed, Context context)
		{
		try
			{
			org.json.JSONObject parms = new org.json.JSONObject();
			parms.put("email", email);
			parms.put("first_name", firstName);
			parms.put("last_name", lastName);
			parms.put("password", password);
			parms.put("home_city", homeCity);
			parms.put("country", country);
			parms.put("subscribed", subscribed);
			
			org.json.JSONObject device = new org.json.JSONObject();
			device.put("udid", AppUtils.getFlightNotificationId(context));
			device.put("system", "mobile_app");
			device.put("platform", "android");
			
			// The form factor is reported as tablet or phone according to AppUtils.isLargeScreen.
			if (AppUtils.isLargeScreen(context))
				device.put("type", "tablet");
			else
				device.put("type", "phone");
			device.put("campaign", "mobile app sign up - android");
			// Locale.toString gives forms such as en_US, with an underscore.
			device.put("locale", Locale.getDefault().toString());
			
			org.json.JSONObject finalParams = new org.json.JSONObject();
			
			// The body nests both objects, as in {"user":{...},"device":{...}}.
			finalParams.put("user", parms);
			finalParams.put("device", device);
			
			String url = getBaseUrl() + "/user";
			
			org.json.JSONObject headers = new org.json.JSONObject();
			
			headers.put("X-API-KEY", "YOUR_API_KEY");
			// Only sign-up adds the app version, OS and OS version headers; the other calls send
			// fewer headers.
			headers.put("app-version", AppUtils.getVersionName(context));
			
			headers.put("app-os", "android");
			headers.put("app-os-version", Build.VERSION.RELEASE);
			
			headers.put("app-fbMode", "standard");
			
			ApiResponse<String> response = HttpUtils.requestWithParams(url, finalParams, headers, true, "POST", context);
			return response;
			}
		catch (Throwable t)
			{
			AppUtils.logError(t, true);
			}
			
		return null;
		}
		
	private static String getBaseUrl()
		{
		// If StringUtils.isEmpty reports baseUrl as empty, the hard-coded production address is
		// used instead.
		if (!StringUtils.isEmpty(baseUrl))
			return baseUrl;
			
		return "https://prod-profile.accounts.example/api/v1";
		}
		
	// auth
	
	public static ApiResponse<String> authenticateUser(String username, String password, Context context)
		{
		try
			{
			org.json.JSONObject data = new org.json.JSONObject();
			data.put("email", username);
			data.put("password", password);
			
			
			org.json.JSONObject device = new org.json.JSONObject();
			device.put("udid", AppUtils.getFlightNotificationId(context));
			device.put("system", "mobile_app");
			device.put("platform", "android");
			
			if (AppUtils.isLargeScreen(context))
				device.put("type", "tablet");
			else
				device.put("type", "phone");
				
			device.put("locale", Locale.getDefault().toString());
			device.put("campaign", "mobile app sign up - android");
			
			org.json.JSONObject finalParams = new org.json.JSONObject();
			// Credentials go under auth_request here, whereas sign-up uses user.
			finalParams.put("auth_request", data);
			finalParams.put("device", device);
			
			String url = getBaseUrl() + "/user/auth";
			
			org.json.JSONObject headers = new org.json.JSONObject();
			headers.put("X-API-KEY", "YOUR_API_KEY");
			return HttpUtils.requestWithParams(url, finalParams, headers, true, "POST", context);
			}
		catch (Throwable t)
			{
			AppUtils.logError(t, true);
			}
		return null;
		}
		
	// guides
	
	public static ApiResponse<String> fetchGuides(String authToken, String uuid, Context context)
		{
		try
			{
			// This local baseUrl shadows the static field of the same name and holds the result of
			// getBaseUrl.
			String baseUrl = getBaseUrl();
			String url = baseUrl + "/user/guides";
			
			org.json.JSONObject headers = new org.json.JSONObject();
			headers.put("X-API-KEY", "YOUR_API_KEY");
			// The guides call authenticates through the caller's uuid and token headers, and the
			// GET carries an empty body.
			headers.put("uuid", uuid);
			headers.put("user-auth-token", authToken);
			headers.put("User-Agent", "Android");
			ApiResponse<String> response = HttpUtils.sendRequest(url, "", headers, "GET", context);
			
			return response;
			}
		catch (Throwable t)
			{
			AppUtils.logError(t, true);
			}
			
		return null;
		}
		
	public static ApiResponse<String> requestPasswordReset(String email, Context context)
		{
		try
			{
			String url = getBaseUrl() + "/user/request_user_password_reset";
			
			org.json.JSONObject params = new org.json.JSONObject();
			// Only the email is sent, and the response is returned as-is for the caller to
			// interpret.
			params.put("email", email);
			
			org.json.JSONObject headers = new org.json.JSONObject();
			
			headers.put("X-API-KEY", "YOUR_API_KEY");
			
			return HttpUtils.requestWithParams(url, params, headers, true, "POST", context);
			}
		catch (Throwable t)
			{
			AppUtils.logError(t, true);
			}
		return null;
		}
	
	}
