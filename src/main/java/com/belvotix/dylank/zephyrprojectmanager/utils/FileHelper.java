package com.belvotix.dylank.zephyrprojectmanager.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked file's URI into a path that can be read as a file.
 */
public class FileHelper {
    private FileHelper() {}

    /**
     * A file: URI gives its path. A content: URI gives its MediaStore DATA column when the provider
     * has one; otherwise its content is copied to a file of the same name in the cache directory,
     * whose path is returned. Gives null when the content cannot be read.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri.getScheme() == null || uri.getScheme().equals("file")) {
            return uri.getPath();
        }

        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (dataIndex != -1 && cursor.getString(dataIndex) != null) {
                        return cursor.getString(dataIndex);
                    }
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1 && cursor.getString(nameIndex) != null) {
                        name = cursor.getString(nameIndex);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // Only the last part of the name, so the copy lands directly in the cache directory
        File copy = new File(context.getCacheDir(), name != null ? new File(name).getName() : "upload");
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return copy.getPath();
    }
}
