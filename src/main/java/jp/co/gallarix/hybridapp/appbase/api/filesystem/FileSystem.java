/*
 * Exposes file operations to the application layer. The constructor binds seven method names to
 * operation objects that hold this executor and a selector number. The helpers turn request
 * arguments into files and files into result maps. resolveFile reads a root name and a path from a
 * request's JSON arguments and asks the shared ContentsManager for the matching File. getFileInfo
 * describes a File as a map of its mapped path, name and existence flags.
 */
package jp.co.gallarix.hybridapp.appbase.api.filesystem;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.filesystem.FileSystemOperation;

import java.io.File;
import java.util.HashMap;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.ContentsManager.LocalDirectoryRoot;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileSystem extends ApiExecutor {

// Constructors/Destructor

    public FileSystem(final Context context) {
        super(context);
        // The seven objects differ only in the number passed with this executor, so each name must
        // stay paired with its own number.
        registerObjectArgsMethod("getFiles", new FileSystemOperation(this, 0));
        registerObjectArgsMethod("createDirectory", new FileSystemOperation(this, 1));
        registerObjectArgsMethod("copyFile", new FileSystemOperation(this, 2));
        registerObjectArgsMethod("removeFile", new FileSystemOperation(this, 3));
        registerObjectArgsMethod("readFile", new FileSystemOperation(this, 4));
        registerObjectArgsMethod("writeFile", new FileSystemOperation(this, 5));
        registerObjectArgsMethod("getStatistics", new FileSystemOperation(this, 6));
    }

// API Executor

//// Implementation

    @Nullable
    public static LocalDirectoryRoot parseRoot(@Nullable final String name) {
        // Only these four exact, case-sensitive names give a root; null or any other string, such
        // as "Cache", yields null.
        if (null != name) {
            switch (name) {
              case "external-cache":
                return LocalDirectoryRoot.EXTERNAL_CACHE;
              case "contents":
                return LocalDirectoryRoot.CONTENTS;
              case "cache":
                return LocalDirectoryRoot.CACHE;
              case "files":
                return LocalDirectoryRoot.FILES;
            }
        }
        return null;
    }

    @Nullable
    public final File resolveFile(@NonNull final JSONObject args) {
        final LocalDirectoryRoot root;
        final String path;
        try {
            // A missing root key gives a null root here. A missing or malformed path ends in one
            // of the caught exceptions, so the method returns null instead of a File.
            root = parseRoot(JSONUtilities.optString(args, "root", null).orNull());
            path = JSONUtilities.getString("path", args).get();
        } catch (JSONException | NoSuchElementException e) {
            return null;
        }
        return ContentsManager.getInstance().resolveFile(context, path, root);
    }

    @NonNull
    public final HashMap getFileInfo(@NonNull final File file) {
        final HashMap map = new HashMap();
        // When the file has no contents-space node, the map stays empty. Otherwise path is the
        // file URI of that mapped node, while name and the flags come from the real file.
        final File virtualNode = ContentsManager.getInstance().toContentsPath(context, file);
        if (virtualNode != null) {
            map.put("path", Uri.fromFile(virtualNode).toString());
            map.put("name", file.getName());
            map.put("exists", file.exists());
            // isFile and isDirectory are set only for existing files, and size only for regular
            // files. For example, a missing file yields just path, name and exists=false.
            if (file.exists()) {
                map.put("isFile", file.isFile());
                if (file.isFile()) {
                    map.put("size", file.length());
                }
                map.put("isDirectory", file.isDirectory());
            }
        }
        return map;
    }
}
