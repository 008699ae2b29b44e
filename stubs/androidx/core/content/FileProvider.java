// Stand-in for androidx.core's FileProvider (androidx.core is not served on Maven Central). It maps a file
// under a root of the provider's paths XML to a content URI; it knows only the external-files-path roots
// that the app's paths use, and serves no files itself.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import java.io.File;
import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider extends ContentProvider {
  private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

  public static Uri getUriForFile(Context context, String authority, File file) {
    PackageManager pm = context.getPackageManager();
    ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
    XmlResourceParser in = info == null ? null : info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS);
    if (in == null) {
      throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
    }
    try (in) {
      String path = file.getCanonicalPath();
      for (int type = in.next(); type != XmlPullParser.END_DOCUMENT; type = in.next()) {
        if (type != XmlPullParser.START_TAG || !"external-files-path".equals(in.getName())) {
          continue;
        }
        String rootPath = in.getAttributeValue(null, "path");
        String root = new File(context.getExternalFilesDir(null), rootPath == null ? "" : rootPath).getCanonicalPath();
        if (path.startsWith(root + File.separator)) {
          String name = in.getAttributeValue(null, "name");
          return new Uri.Builder().scheme("content").authority(authority)
              .encodedPath(Uri.encode(name) + '/' + Uri.encode(path.substring(root.length() + 1), "/")).build();
        }
      }
    } catch (IOException | XmlPullParserException e) {
      throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS, e);
    }
    throw new IllegalArgumentException("Failed to find configured root that contains " + file);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Always null in this stub, whereas the androidx FileProvider answers a cursor with the file's
    // display name and size.
    return null;
  }

  @Override
  public String getType(Uri uri) {
    // Always null in this stub, whereas androidx gives a MIME type derived from the file
    // extension.
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Returns null in this stub, whereas the androidx class throws UnsupportedOperationException
    // for inserts and updates.
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
