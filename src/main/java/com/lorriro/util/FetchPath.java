/*
 * getPath picks a lookup by the Uri's scheme and, for document Uris, by the authority and the id's
 * parts. The lookups either build a path or ask the provider for its _data column through
 * getDataColumn. A found path is kept only when it can be read, and every other case ends in
 * copyToCache.
 */
package com.lorriro.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked image's Uri into a file path that can be opened as a File. A file Uri gives its
 * path; a content or document Uri gives the file the provider names in its _data column. When
 * the provider names none (newer Android, cloud providers), the content is copied into the app's
 * cache folder and that copy's path is returned. Null when nothing can be read.
 */
public class FetchPath {

    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        // A file Uri returns its path unchecked, so it skips the readability test below.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            // A document id has the form "type:rest"; "primary:Pictures/a.jpg" gives ["primary",
            // "Pictures/a.jpg"].
            String[] split = documentId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume is mapped, so "primary:Pictures/a.jpg" becomes the
                // external storage folder plus "/Pictures/a.jpg"; other volumes leave path null.
                if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // A "raw:" id carries the path itself: "raw:/storage/emulated/0/Download/a.png"
                // yields "/storage/emulated/0/Download/a.png".
                if (documentId.startsWith("raw:")) {
                    path = documentId.substring("raw:".length());
                } else if (TextUtils.isDigitsOnly(documentId)) {
                    path = getDataColumn(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId)), null, null);
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null) {
                    // "image:17" queries the images table for the row whose _id is 17; an unknown
                    // type leaves path null.
                    path = getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
                }
            }
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            path = getDataColumn(context, uri, null, null);
        }
        // A named file the app cannot read counts as no path, so the content is copied instead.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // The query may return a null cursor; try-with-resources closes a non-null one.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex gives -1 when the provider lacks the column.
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (RuntimeException e) {
            // The provider has no _data column or refuses the query.
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                name = index < 0 ? null : cursor.getString(index);
            }
        } catch (RuntimeException e) {
            // No display name; a made-up one follows.
        }
        if (TextUtils.isEmpty(name)) {
            // Without a display name the copy gets a time-based name.
            name = "picked_" + System.currentTimeMillis();
        }
        // getName keeps only the last segment, so "dir/b.jpg" is written as "b.jpg" straight into
        // the cache folder; a later pick with the same name replaces the earlier copy.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            // Copies 8 KB at a time until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            // Any read, write or provider failure returns null, as when the Uri cannot be opened.
            return null;
        }
    }
}
