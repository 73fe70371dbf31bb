/*
 * Sends a push notification through the FCM HTTP endpoint to devices subscribed to any of the
 * given topics. The payload carries the author as title and the post text as body, and puts the
 * two identifiers in both the notification and data sections. The topics are split into batches,
 * each sent as one OR-joined condition expression. Requests are enqueued on the shared
 * HttpDownloader client, so sendPush returns before they finish, and the shared callback only logs
 * failures and closes response bodies.
 */
package com.velbevik.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.velbevik.http.HttpUtils;
import com.velbevik.guides.R;
import com.velbevik.image.HttpDownloader;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public final class PushNotifier {
    public static void sendPush(String authorName, String postText, String tracerSetupId, ArrayList<String> fieldsArr, String fieldString, Context mContext) {
        try {
            // An empty topic list sends nothing; a null list throws here and is only logged.
            if (fieldsArr.isEmpty())
                return;

            JSONObject retVal = new JSONObject();
            JSONObject notification = new JSONObject();
            notification.put("body", postText);
            notification.put("title", authorName);
            notification.put("voyageID", tracerSetupId);
            notification.put("threadID", fieldString);

            JSONObject data = new JSONObject();
            data.put("voyageID", tracerSetupId);
            data.put("threadID", fieldString);

            retVal.put("notification", notification);
            retVal.put("data", data);

            Callback callback = new Callback() {
                @Override
                public final void onFailure(Call call, @NonNull IOException e) {
                    // Failures are logged only and never retried.
                    AppUtils.logError(e, false);
                }

                @Override
                public final void onResponse(Call call, @NonNull Response response) throws IOException {
                    ResponseBody body = response.body();
                    if (body != null)
                        IOUtils.closeQuietly(body);
                }
            };

            int sizeOfFields = fieldsArr.size();

            // topics are sent in batches, one request per batch
            final int maxConditions = 4;
            ArrayList<String> instances = new ArrayList<>();
            for (int i = 0; i < sizeOfFields; ++i) {
                instances.add(fieldsArr.get(i));

                // A batch is sent at index 4, then every fourth index, plus the last index. With
                // 10 topics, the batches are indices 0 to 4, 5 to 8, and 9, so the first batch
                // holds five topics and later ones four.
                if (i > 0 && i % maxConditions == 0 || i == sizeOfFields - 1) {
                    // A batch of topics a and b yields the condition " 'a' in topics  || 'b' in
                    // topics ".
                    StringBuilder prefix = new StringBuilder(String.format(" '%s' in topics ", instances.get(0)));

                    int n = instances.size();
                    for (int idx = 1; n > 1 && idx < n; idx++)
                        prefix.append(String.format(" || '%s' in topics ", instances.get(idx)));

                    // The same payload object is reused, and each batch overwrites the condition
                    // of the previous one before it is serialized.
                    retVal.put("condition", prefix.toString());

                    String fcmBody = retVal.toString();

                    String fcmKey = GuideUtils.joinStringResources(mContext, R.string.s_fi_sk, R.string.s_fi_em, R.string.s_fi_ss);
                    // Without a server key, the failure is reported through the callback with a
                    // localized message, and the loop still goes on to the next batches.
                    if (StringUtils.isEmpty(fcmKey)) {
                        callback.onFailure(null, new IOException(mContext.getString(R.string.The_connection_to_the_authentication_server_failed)));
                    } else {
                        RequestBody requestBody = RequestBody.create(HttpUtils.jsonMediaType, fcmBody);
                        Request request = new Request.Builder()
                                .url("https://fcm.googleapis.com/fcm/send")
                                .post(requestBody)
                                .header("Authorization", "key=".concat(String.valueOf(fcmKey)))
                                .build();

                        HttpDownloader.getClient().newCall(request).enqueue(callback);
                    }

                    // The list is cleared so the next batch starts with only the topics that
                    // follow.
                    instances.clear();
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }
}
