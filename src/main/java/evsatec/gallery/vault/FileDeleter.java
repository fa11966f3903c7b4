/*
 * Deletes a file named by a content Uri and removes its MediaStore row. deleteFile resolves the
 * Uri to a path, clears the index entry first, then tries a plain File.delete. If that fails, it
 * falls back by API level: DocumentFile on 21 and up, and on 19 a chain of path delete,
 * DocumentsContract.deleteDocument and ContentResolver.delete. Other levels just report whether
 * the file is gone.
 */
package evsatec.gallery.vault;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressLint("NewApi")
public class FileDeleter {

    @SuppressLint("NewApi")
    @SuppressWarnings("ConstantConditions")
    static public void deleteFromMediaStore(final ContentResolver resolver, final File file) {
        try {
            String canonicalPath;
            try {
                canonicalPath = file.getCanonicalPath();
            } catch (IOException e) {
                canonicalPath = file.getAbsolutePath();
            }
            // Rows are matched by the DATA column using the canonical path. If nothing was deleted
            // and the absolute path differs, for example when a symlink is in the path, it retries
            // with the absolute path. Every exception is swallowed, so the caller never sees a
            // failure here.
            final Uri uri = MediaStore.Files.getContentUri("external");
            final int result = resolver.delete(uri,
                    MediaStore.Files.FileColumns.DATA + "=?",
                    new String[] { canonicalPath });
            if (result == 0) {
                final String absolutePath = file.getAbsolutePath();
                if (!absolutePath.equals(canonicalPath)) {
                    resolver.delete(uri,
                            MediaStore.Files.FileColumns.DATA + "=?",
                            new String[] { absolutePath });
                }
            }
        } catch (Exception e) {
        }
    }

    public static boolean deleteFile(Context context, Uri uri) {
        // AppStateChecker.getPath must return a non-null path here, because the File constructor
        // throws on null.
        final File file = new File(AppStateChecker.getPath(context, uri));
        deleteFromMediaStore(context.getContentResolver(), file);
        // First try the normal deletion.
        if (file.delete())
            return true;

        if (Build.VERSION.SDK_INT >= 21) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
            return documentFile != null && documentFile.delete();
        }else if(Build.VERSION.SDK_INT != 19){
            return !file.exists();
        }

            // Only API 19 reaches this point. The path is looked up again, and a null path skips
            // straight to the document delete.
            final String filePath = AppStateChecker.getPath(context,uri);
            try {
                if (filePath != null) {
                    File pathFile = new File(filePath);
                    if (pathFile.delete()) {
                        return true;
                    }
                }

                if (DocumentsContract.deleteDocument(context.getContentResolver(), uri))
                    return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Try the Kitkat workaround
            final ContentResolver resolver = context.getContentResolver();
            try {
                // This is the last step on 19: the Uri's row is deleted directly. Any Throwable is
                // logged and reported as failure; otherwise success is judged by whether the file
                // is now absent.
                if (uri != null)
                    resolver.delete(uri, null, null);
            } catch (Throwable t) {
                Log.e("", "Error when deleting file " + file.getAbsolutePath(), t);
                return false;
            }

            return !file.exists();
    }
}
