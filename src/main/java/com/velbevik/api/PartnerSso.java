/*
 * Requests a partner single-sign-on page. It builds a URL carrying the user's authentication token
 * and, when they are given, a username and a destination URL, then fetches it through
 * HttpUtils.queryData. Any exception is logged and null is returned.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.http.ApiResponse;
import com.velbevik.http.HttpUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

public final class PartnerSso
	{
	public static ApiResponse<String> requestPartnerSso(Context context, String username, String destinationUrl)
		{
		try
			{
			AppPreferences session = AppPreferences.getInstance(context);
			String url = "https://www.journeyapp.example/partner_custom_sso?token=" + session.loadUserInfo(context).getAuthenticationToken(context);
				
			if (!StringUtils.isEmpty(username))
				{
				// Optional parameters are appended only when non-empty; for example, username
				// "ann" with no destination gives ...?token=T&username=ann.
				url = url + "&username=" + username;
				}
				
			if (!StringUtils.isEmpty(destinationUrl))
				{
				url = url + "&destination_url=" + destinationUrl;
				}
				
			return HttpUtils.queryData(url, null, context);
			}
		catch (Exception e)
			{
			AppUtils.logError(e, false);
			}
		return null;
		}
	}
