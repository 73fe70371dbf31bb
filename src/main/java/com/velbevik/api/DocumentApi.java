/*
 * Wraps two guide-document calls to the guide API: a multipart upload of a file with a display
 * name, and a deletion by guide and document id. Both load the stored user profile and send its
 * authentication token, Base64-encoded, as a Basic Authorization header before handing the request
 * to HttpUtils. Any exception is logged and turns into a null result, so callers must handle null
 * as well as the status inside the returned ApiResponse.
 */
package com.velbevik.api;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.velbevik.http.ApiResponse;
import com.velbevik.http.FormBody;
import com.velbevik.http.HeaderAction;
import com.velbevik.http.HttpUtils;
import com.velbevik.poi.UserProfile;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Utils;
import com.velbevik.tools.FileText;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public final class DocumentApi {
    @AnyThread
    @Nullable
    @WorkerThread
    public static ApiResponse<String> uploadDocument(String name, File file, Context mContext) {
        try {
            String url = String.format("%s://%s/%d/documents", "https", "api.guideapp.example/v1/guides", -1);
            FormBody formBody = new FormBody();
            String extension = FileText.getMimeType(file);
            // When no MIME type is found for the file, no request is sent and the caller gets a
            // locally built response. It has status -490 and the file name as its body, which
            // keeps it apart from any HTTP status.
            if(StringUtils.isEmpty(extension)) {
                ApiResponse<String> errorModel = new ApiResponse<>();
                errorModel.body = file.getName();
                errorModel.statusCode = -490;
                return errorModel;
            }

            // The MIME type found above becomes the part's content type, and MediaType.get throws
            // on a malformed type, which the catch turns into null.
            formBody.addPart(MultipartBody.Part.createFormData("document", file.getName(), RequestBody.create(MediaType.get(extension), file)));
            // The name part has neither a file name nor a media type, so it is sent as a plain
            // form field.
            formBody.addPart(MultipartBody.Part.createFormData("name", null, RequestBody.create(null, name)));

            UserProfile profile = AppPreferences.getInstance(mContext).loadUserInfo(mContext);
            HeaderAction headerAction = new HeaderAction("Authorization", "Basic " + Base64Utils.encode(profile.getAuthenticationToken(mContext).getBytes(StandardCharsets.UTF_8)));
            return HttpUtils.requestWithBody(url, false, formBody, headerAction, mContext);
        } catch (Throwable ex) {
            AppUtils.logError(ex, true);
        }

        return null;
    }

    @AnyThread
    @Nullable
    @WorkerThread
    public static ApiResponse<String> deleteDocument(Context mContext, int guideId, int documentId) {
        // Only a positive document id and a non-zero guide id reach the network; any other pair
        // returns null without a request.
        if(documentId > 0 && guideId != 0) {
            try {
                String url = "https://api.guideapp.example/v1/guides/" + guideId + "/documents/" + documentId;
                JSONObject fields = new JSONObject();
                UserProfile profile = AppPreferences.getInstance(mContext).loadUserInfo(mContext);
                fields.put("Authorization", "Basic " + Base64Utils.encode(profile.getAuthenticationToken(mContext).getBytes(StandardCharsets.UTF_8)));
                // Header values travel in the fields object, and the body is an empty string
                // because DELETE carries no payload.
                return HttpUtils.sendRequest(url, "", fields, "DELETE", mContext);
            } catch (Throwable ex) {
                AppUtils.logError(ex, false);
            }
        }

        return null;
    }
}
