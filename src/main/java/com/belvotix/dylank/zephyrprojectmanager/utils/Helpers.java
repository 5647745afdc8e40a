package com.belvotix.dylank.zephyrprojectmanager.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.belvotix.dylank.zephyrprojectmanager.Zephyr;
import com.belvotix.dylank.zephyrprojectmanager.ZephyrProjects;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Small static helpers shared by the screens: logging, links, URLs, permissions and file upload.
 */
public class Helpers {
    private Helpers() {}

    public static void log(String tag, String message) {
        log(tag, message, "null");
    }

    /**
     * Logs textWhenNull instead when message is null.
     */
    public static void log(String tag, String message, String textWhenNull) {
        Log.d(tag, message != null ? message : textWhenNull);
    }

    /**
     * Opens the URL in the browser (or the app registered for it), from the application context.
     */
    public static void openLink(String url) {
        Context context = Zephyr.getAppContext();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The query parameters of the URI, URL-decoded, in their order. "a=1&b=x%20y" gives
     * {a=1, b=x y}; a parameter without "=" gets "".
     */
    public static Map<String, String> splitQuery(Uri uri) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String query = uri.getEncodedQuery();

        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int index = pair.indexOf("=");
            if (index == -1) {
                params.put(URLDecoder.decode(pair, "UTF-8"), "");
            } else {
                params.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
            }
        }
        return params;
    }

    public static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lower case, with every run of other characters than letters and digits turned into one "-",
     * e.g. "In Progress" gives "in-progress".
     */
    public static String toSlug(String text) {
        return text.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }

    /**
     * True for a whole absolute URL such as "https://site/file.png"; plain text gives false.
     */
    public static boolean isValidURL(String url) {
        try {
            new URL(url).toURI();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the URL's path ends with an image extension, ignoring case and any query.
     */
    public static boolean isImageURL(String url) {
        String path = url.toLowerCase(Locale.US);
        int queryIndex = path.indexOf("?");
        if (queryIndex != -1) {
            path = path.substring(0, queryIndex);
        }
        return path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png")
                || path.endsWith(".gif") || path.endsWith(".bmp") || path.endsWith(".webp");
    }

    /**
     * An ImageView as wide as its parent that Picasso fills with the image at url.
     */
    public static View getImageFromURL(Context context, String url) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setAdjustViewBounds(true);
        Picasso.get().load(url).into(imageView);

        return imageView;
    }

    /**
     * True when the permission is already granted. It does not ask for it: the caller requests it
     * (with its own request code) when this gives false.
     */
    public static boolean checkPermission(Activity activity, String permission, int requestCode) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uploads the file at path to the REST route files/upload as multipart/form-data (fields
     * "file", "subject" and "subject_id") with the headers of ZephyrProjects.getHeaders(). It blocks
     * until the server answers and gives the reply text (also for an error status), or "" when the
     * upload could not be made.
     */
    public static String uploadFile(String path, String subject, String subjectId) {
        final String boundary = "----ZephyrUpload" + System.currentTimeMillis();
        final String lineEnd = "\r\n";
        HttpURLConnection connection = null;

        try {
            File file = new File(path);
            String type = URLConnection.guessContentTypeFromName(file.getName());

            String head = "--" + boundary + lineEnd
                    + "Content-Disposition: form-data; name=\"subject\"" + lineEnd + lineEnd
                    + subject + lineEnd
                    + "--" + boundary + lineEnd
                    + "Content-Disposition: form-data; name=\"subject_id\"" + lineEnd + lineEnd
                    + subjectId + lineEnd
                    + "--" + boundary + lineEnd
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + lineEnd
                    + "Content-Type: " + (type != null ? type : "application/octet-stream") + lineEnd + lineEnd;
            String tail = lineEnd + "--" + boundary + "--" + lineEnd;

            URL url = new URL(ZephyrProjects.getRestUrl("/files/upload", ""));
            log("zpm/file/upload", url.toString());

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            for (Map.Entry<String, String> header : ZephyrProjects.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            OutputStream out = connection.getOutputStream();
            out.write(head.getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.write(tail.getBytes("UTF-8"));
            out.close();

            int status = connection.getResponseCode();
            InputStream replyStream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (replyStream == null) {
                return "";
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            while ((read = replyStream.read(buffer)) != -1) {
                reply.write(buffer, 0, read);
            }
            replyStream.close();

            return reply.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Same upload as uploadFile.
     */
    public static String uploadFileV3(String path, String subject, String subjectId) {
        return uploadFile(path, subject, subjectId);
    }
}
