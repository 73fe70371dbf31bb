/*
 * Wraps the traveler journal endpoints for update, delete, list, fetch one and create. Each method
 * reads the signed-in user's profile from AppPreferences to build a URL scoped to that user's id,
 * sends the Base64 of the user's authentication token as the Authorization header, and hands the
 * request to HttpUtils. Update, delete and create catch any Throwable, while list and fetch catch
 * only Exception. In every case the failure is logged and null is returned, so callers must
 * null-check the response.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.http.ApiResponse;
import com.velbevik.http.HttpUtils;
import com.velbevik.poi.UserProfile;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Utils;

import java.nio.charset.StandardCharsets;

public final class JournalApi
	{
	// journals
	
	public static ApiResponse<String> updateJournal(int journalId, org.json.JSONObject data, Context context)
		{
		try
			{
			AppPreferences session = AppPreferences.getInstance(context);
			
			UserProfile user = session.loadUserInfo(context);
			final int userId = user.userId;
			// For user 42 and journal 7 this yields .../v1/travelers/42/journals/7.
			String url = String.format("https://api.journeyapp.example/v1/travelers/%d/journals/%d", userId, journalId);
			
			org.json.JSONObject headers = new org.json.JSONObject();
			String authToken = session.loadUserInfo(context).getAuthenticationToken(context);
			// Here the Base64 token carries a Basic scheme prefix; for example, token "abc" is
			// sent as "Basic YWJj".
			headers.put("Authorization", "Basic " + Base64Utils.encode(authToken.getBytes(StandardCharsets.UTF_8)));
			headers.put("Content-Type", "application/json");
			// The JSON data is sent as the PUT body, with the flag set to true as in create.
			return HttpUtils.requestWithParams(url, data, headers, true, "PUT", context);
			}
		catch (Throwable t)
			{
			// Catching Throwable means even Errors end up logged and returned as null.
			AppUtils.logError(t, false);
			}
		return null;
		}
		
	public static ApiResponse<String> deleteJournal(int journalId, Context context)
		{
		try
			{
			AppPreferences session = AppPreferences.getInstance(context);
			
			UserProfile user = session.loadUserInfo(context);
			final int userId = user.userId;
			String url = String.format("https://api.journeyapp.example/v1/travelers/%d/journals/%d", userId, journalId);
			
			org.json.JSONObject headers = new org.json.JSONObject();
			String authToken = session.loadUserInfo(context).getAuthenticationToken(context);
			// The header value is the bare Base64 of the token, with no scheme word in front of
			// it.
			headers.put("Authorization", Base64Utils.encode(authToken.getBytes(StandardCharsets.UTF_8)));
			headers.put("Content-Type", "application/json");
			// DELETE sends no body and passes false where update and create pass true.
			return HttpUtils.requestWithParams(url, null, headers, false, "DELETE", context);
			}
		catch (Throwable t)
			{
			AppUtils.logError(t, false);
			}
		return null;
		}
		
	public static ApiResponse<String> getJournals(Context context)
		{
		try
			{
			AppPreferences session = AppPreferences.getInstance(context);
			
			UserProfile user = session.loadUserInfo(context);
			final int userId = user.userId;
			String url = String.format("https://api.journeyapp.example/v1/travelers/%d/journals", userId);
			
			org.json.JSONObject headers = new org.json.JSONObject();
			String authToken = session.loadUserInfo(context).getAuthenticationToken(context);
			headers.put("Authorization", Base64Utils.encode(authToken.getBytes(StandardCharsets.UTF_8)));
			headers.put("Content-Type", "application/json");
			// The list is fetched by a GET with an empty body string through sendRequest rather
			// than requestWithParams.
			ApiResponse<String> resp = HttpUtils.sendRequest(url, "", headers, "GET", context);
			return resp;
			}
		catch (Exception ex)
			{
			// Only Exception is caught here, and the log call also receives the current internet
			// reachability result.
			AppUtils.logErrorWithMessage(ex, AppUtils.isInternetReachable(context), "getJournals list ");
			}
		return null;
		}
		
	public static ApiResponse<String> getJournal(int journalId, Context context)
		{
		// An id of zero or below returns null before any preference read or request, which looks
		// the same to callers as a failed call.
		if (journalId <= 0)
			return null;
			
		try
			{
			AppPreferences session = AppPreferences.getInstance(context);
			
			UserProfile user = session.loadUserInfo(context);
			final int userId = user.userId;
			String url = String.format("https://api.journeyapp.example/v1/travelers/%d/journals/%d", userId, journalId);
			
			org.json.JSONObject headers = new org.json.JSONObject();
			String authToken = session.loadUserInfo(context).getAuthenticationToken(context);
			headers.put("Authorization", Base64Utils.encode(authToken.getBytes(StandardCharsets.UTF_8)));
			headers.put("Content-Type", "application/json");
			ApiResponse<String> resp = HttpUtils.sendRequest(url, "", headers, "GET", context);
			return resp;
			}
		catch (Exception ex)
			{
			// The message carries the id; for example, journal 7 logs "getJournals:7".
			AppUtils.logErrorWithMessage(ex, AppUtils.isInternetReachable(context), "getJournals:" + Integer.toString(journalId));
			}
		
		return null;
		}
		
	public static ApiResponse<String> createJournal(Context context, org.json.JSONObject data)
		{
		try
			{
			AppPreferences session = AppPreferences.getInstance(context);
			
			UserProfile user = session.loadUserInfo(context);
			final int userId = user.userId;
			// Creation posts to the collection URL with no journal id, for example
			// .../travelers/42/journals.
			String url = String.format("https://api.journeyapp.example/v1/travelers/%d/journals", userId);
			
			org.json.JSONObject headers = new org.json.JSONObject();
			String authToken = session.loadUserInfo(context).getAuthenticationToken(context);
			headers.put("Authorization", Base64Utils.encode(authToken.getBytes(StandardCharsets.UTF_8)));
			headers.put("Content-Type", "application/json");
			// The caller's JSON becomes the POST body.
			return HttpUtils.requestWithParams(url, data, headers, true, "POST", context);
			}
		catch (Throwable t)
			{
			AppUtils.logError(t, false);
			}
		return null;
		}
	
	}
