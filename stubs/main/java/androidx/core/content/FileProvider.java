/*
 * All the provider's calls answer null or 0, whereas androidx's FileProvider answers a query with
 * a file's name and size, gives a MIME type, deletes files and throws on insert and update.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;

import unnamed.RootPathMap;

/**
 * Stand-in for androidx's FileProvider (androidx is not served here): reads the roots of the
 * provider the manifest declares for an authority. Only cache-path roots are read.
 */
public class FileProvider extends ContentProvider {
    public static RootPathMap getPathStrategy(Context context, String authority, int resourceId) throws IOException {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        RootPathMap map = new RootPathMap(authority);
        try (XmlResourceParser parser = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "cache-path".equals(parser.getName())) {
                    File root = new File(context.getCacheDir(), parser.getAttributeValue(null, "path"));
                    map.roots.put(parser.getAttributeValue(null, "name"), root.getCanonicalFile());
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return map;
    }

    /** The path without a trailing "/". */
    public static String removeTrailingSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
