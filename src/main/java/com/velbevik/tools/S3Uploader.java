package com.velbevik.tools;

import android.content.Context;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.velbevik.http.ServerSetting;

import java.io.File;

/**
 * Uploads to the app's S3 buckets. The app's AWS credentials are not part of this source, so the
 * client signs nothing and the buckets decide what an anonymous request may do.
 */
public final class S3Uploader {

    private static AmazonS3Client client;

    private S3Uploader() {
    }

    public static synchronized AmazonS3Client getClient(Context context) {
        if (client == null) {
            client = ServerSetting.apply(new AmazonS3Client(new AnonymousAWSCredentials()));
        }
        return client;
    }

    /** Puts the file under key with the given access; the result, or null when it failed. */
    public static PutObjectResult upload(Context context, String bucket, String key, File file, CannedAccessControlList acl) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return getClient(context).putObject(new PutObjectRequest(bucket, key, file).withCannedAcl(acl));
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        }
    }
}
