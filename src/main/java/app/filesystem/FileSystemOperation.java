/*
 * Carries out one of several file-system requests, chosen by the operation number fixed at
 * construction, against JSON arguments that arrive with a callback id. Each branch resolves its
 * paths through the shared FileSystem, does the file work, and ends either by firing the callback
 * with info maps from getFileInfo or by reporting a numeric error code for that callback.
 * Operation 0 lists, 1 creates directories, 2 copies or moves, 3 deletes, 4 reads and 5 writes
 * text. Any other value reports the total and free storage for a named root.
 */
package app.filesystem;

import android.os.StatFs;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.FileUtilities;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.OptionFactory;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.filesystem.FileSystem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides its two final fields and changes neither, so one instance can serve
 * repeated calls for the same operation.
 */
public final class FileSystemOperation implements ApiExecutor.ObjectArgsMethod {

    /**
     * Selects the branch in invokeWithArgs: values 0 to 5 pick a file operation, and any other
     * value falls to the storage-statistics branch.
     */
    public final int operation;
    public final FileSystem fileSystem;

    public FileSystemOperation(FileSystem fileSystem, int operation) {
        this.operation = operation;
        this.fileSystem = fileSystem;
    }

    /**
     * Every path through a case leaves the switch by a break, so no case runs into the next. A
     * JSONException while reading the arguments is reported as error 1.
     */
    @Override
    public final void invokeWithArgs(String callbackId, JSONObject args) {
        switch (operation) {
            case 5:
                try {
                    // base64 and append default to false when they are absent.
                    String text = JSONUtilities.getString("text", args).get();
                    boolean base64 = JSONUtilities.getBoolean(args, "base64", false).get();
                    boolean append = JSONUtilities.getBoolean(args, "append", false).get();
                    File file = fileSystem.resolveFile(args);
                    if (file == null) {
                        fileSystem.reportError(1, callbackId);
                        break;
                    } else {
                        // 0 means no error so far
                        int errorCode = 0;
                        // Checks the target before writing. A directory gives 1002 and an existing
                        // file that cannot be written gives 1003. A missing file is created first:
                        // a SecurityException from that step maps to 1003 and an IOException to
                        // 1004.
                        if (file.exists()) {
                            if (file.isFile()) {
                                if (!file.canWrite()) {
                                    errorCode = 1003;
                                }
                            } else {
                                errorCode = 1002;
                            }
                        } else {
                            try {
                                file.createNewFile();
                            } catch (SecurityException permError) {
                                errorCode = 1003;
                            } catch (IOException e) {
                                errorCode = 1004;
                            }
                        }

                        // The payload is converted and written only when no error has been
                        // recorded.
                        if (errorCode == 0) {
                            byte[] data;
                            if (base64) {
                                try {
                                    // Malformed base64 is reported as a bad argument (error 1)
                                    // rather than as a file error. Nothing is written, but a file
                                    // created just above is left in place.
                                    data = Base64.decode(text, Base64.DEFAULT);
                                } catch (IllegalArgumentException e) {
                                    fileSystem.reportError(1, callbackId);
                                    break;
                                }
                            } else {
                                // Encodes with the platform default charset, the same charset that
                                // new String(data) uses in the read branch.
                                data = text.getBytes();
                            }

                            // With append true the data goes after the existing content; with
                            // false the file is truncated first. The success info is taken only
                            // after the write and flush.
                            try (FileOutputStream outputStream = new FileOutputStream(file, append)) {
                                outputStream.write(data);
                                outputStream.flush();
                                outputStream.close();
                                fileSystem.fireEvent(callbackId, fileSystem.getFileInfo(file));
                                break;
                            } catch (IOException e) {
                                errorCode = 1004;
                            }
                        }
                        fileSystem.reportError(errorCode, callbackId);
                        break;
                    }
                } catch (JSONException e) {
                    fileSystem.reportError(1, callbackId);
                    break;
                }
            case 4:
                try {
                    boolean base64 = JSONUtilities.getBoolean(args, "base64", false).get();
                    File file = fileSystem.resolveFile(args);
                    if (file == null) {
                        fileSystem.reportError(1, callbackId);
                        break;
                    } else {
                        // Stays 1000 when the path is missing or is not a regular file; only a
                        // failed read changes it to 1004.
                        int errorCode = 1000;
                        if (file.exists() && file.isFile()) {
                            try (FileInputStream fis = new FileInputStream(file)) {
                                // The buffer is sized from available() and filled by a single read
                                // call. The bytes are then either base64-encoded or decoded with
                                // the default charset, and the result is added under "text" to the
                                // file's info map.
                                byte[] data = new byte[fis.available()];
                                fis.read(data);
                                String sdt = base64 ? Base64.encodeToString(data, Base64.DEFAULT) : new String(data);
                                HashMap map = fileSystem.getFileInfo(file);
                                map.put("text", sdt);
                                fileSystem.fireEvent(callbackId, map);
                                break;
                            } catch (IOException e) {
                                errorCode = 1004;
                            }
                        }
                        fileSystem.reportError(errorCode, callbackId);
                        break;
                    }
                } catch (JSONException e) {
                    fileSystem.reportError(1, callbackId);
                    break;
                }
            case 3:
                try {
                    boolean recursive = JSONUtilities.getBoolean(args, "recursive", false).get();
                    File file = fileSystem.resolveFile(args);
                    if (file == null) {
                        fileSystem.reportError(1, callbackId);
                        break;
                    } else {
                        // Stays 1000 only when the path does not exist. Any existing path that is
                        // not deleted reaches 1002.
                        int error = 1000;
                        if (file.exists()) {
                            if (file.isFile()) {
                                if (file.delete()) {
                                    // The info is read after deletion, so it describes a path that
                                    // no longer exists.
                                    fileSystem.fireEvent(callbackId, fileSystem.getFileInfo(file));
                                    break;
                                }
                            } else if (file.isDirectory()) {
                                // A recursive delete collects every removed path through
                                // deleteAndCollect and replies with one info map per collected
                                // entry. A non-recursive delete of a non-empty directory fails in
                                // File.delete and yields 1002.
                                if (recursive) {
                                    List<HashMap> list = new ArrayList<>();
                                    ArrayList<File> paths = new ArrayList<>();
                                    FileUtilities.deleteAndCollect(paths, file);
                                    File[] objects = new File[paths.size()];
                                    paths.toArray(objects);
                                    for (File current : objects) {
                                        HashMap info = fileSystem.getFileInfo(current);
                                        list.add(info);
                                    }
                                    fileSystem.fireEvent(callbackId, list);
                                    break;
                                } else if (file.delete()) {
                                    fileSystem.fireEvent(callbackId, fileSystem.getFileInfo(file));
                                    break;
                                }
                            }
                            error = 1002;
                        }
                        fileSystem.reportError(error, callbackId);
                        break;
                    }
                } catch (JSONException e) {
                    fileSystem.reportError(1, callbackId);
                    break;
                }
            case 2:
                try {
                    // source and destination are nested objects, resolved the same way as
                    // top-level paths. A NoSuchElementException from these lookups is reported as
                    // error 1, just like a JSON error.
                    JSONObject sourceJSON = (JSONObject) OptionFactory.of(args.getJSONObject("source")).get();
                    JSONObject destinationJSON = (JSONObject) OptionFactory.of(args.getJSONObject("destination")).get();
                    boolean recursive = JSONUtilities.getBoolean(args, "recursive", false).get();
                    boolean overWrite = JSONUtilities.getBoolean(args, "overwrite", false).get();
                    boolean removeSourceItem = JSONUtilities.getBoolean(args, "removeSource", false).get();
                    File sourceFile = fileSystem.resolveFile(sourceJSON);
                    File destinationFile = fileSystem.resolveFile(destinationJSON);
                    // Copying a directory onto an existing regular file is rejected at once as a
                    // bad argument.
                    if (sourceFile == null || destinationFile == null || (sourceFile.isDirectory() && destinationFile.isFile())) {
                        fileSystem.reportError(1, callbackId);
                        break;
                    } else {
                        if (sourceFile.isFile()) {
                            // copyFile's result is used as the written file, and null is treated
                            // as failure and falls through to 1002. The source is deleted only
                            // after a non-null result, which turns the copy into a move.
                            File destinationFile2 = FileUtilities.copyFile(sourceFile, destinationFile, recursive, overWrite);
                            if (destinationFile2 != null) {
                                if (removeSourceItem) sourceFile.delete();
                                fileSystem.fireEvent(callbackId, fileSystem.getFileInfo(destinationFile2));
                                break;
                            }
                        } else {
                            ArrayList<File> list = new ArrayList<>();
                            File[] pathArray = null;
                            // When copyDirectory returns false, pathArray stays null and the
                            // branch ends in 1002. Otherwise list holds the entries to report.
                            if (!FileUtilities.copyDirectory(list, sourceFile, destinationFile, recursive, overWrite)) {
                            } else {
                                pathArray = new File[list.size()];
                                list.toArray(pathArray);
                            }

                            if (pathArray != null) {
                                List<HashMap> finalList = new ArrayList<>();
                                for (File item : pathArray) {
                                    HashMap info = fileSystem.getFileInfo(item);
                                    finalList.add(info);
                                }
                                // The source tree is removed only after all destination info has
                                // been gathered. It is passed null because the deleted paths are
                                // not reported.
                                if (removeSourceItem) {
                                    FileUtilities.deleteAndCollect(null, sourceFile);
                                }
                                fileSystem.fireEvent(callbackId, finalList);
                                break;
                            }
                        }
                        // Reached for any failed file copy or directory copy.
                        fileSystem.reportError(1002, callbackId);
                        break;
                    }
                } catch (JSONException | NoSuchElementException e) {
                    fileSystem.reportError(1, callbackId);
                    break;
                }
            case 1:
                try {
                    boolean recursive = JSONUtilities.getBoolean(args, "recursive", false).get();
                    File file = fileSystem.resolveFile(args);
                    if (file == null) {
                        fileSystem.reportError(1, callbackId);
                        break;
                    } else {
                        // result stays true when the path already exists, so an existing path,
                        // even a regular file, is reported as success and left unchanged.
                        boolean result = true;
                        if (!file.exists()) {
                            File toMake = file;
                            // mkdirs also creates missing parents, while mkdir fails when the
                            // parent is absent; either failure leads to 1002 below.
                            if (recursive) {
                                result = toMake.mkdirs();
                            } else {
                                result = toMake.mkdir();
                            }
                        }
                        if (result) {
                            fileSystem.fireEvent(callbackId, fileSystem.getFileInfo(file));
                            break;
                        }
                    }
                } catch (JSONException e) {
                    fileSystem.reportError(1, callbackId);
                    break;
                }
                // Reached only when creating the directory returned false.
                fileSystem.reportError(1002, callbackId);
                break;
            case 0:
                try {
                    boolean recursive = JSONUtilities.getBoolean(args, "recursive", false).get();

                    File file = fileSystem.resolveFile(args);
                    if (file == null) {
                        fileSystem.reportError(1, callbackId);
                        break;
                    } else {
                        // A missing path gives 1000. An existing regular file is returned as a
                        // one-element list, so this case always replies with a list.
                        if (!file.exists()) {
                            fileSystem.reportError(1000, callbackId);
                            break;
                        } else {
                            List<HashMap> list = new ArrayList<>();
                            if (file.isDirectory()) {
                                ArrayList<File> files = new ArrayList<>();
                                // listFilesInto fills files from the directory and is told whether
                                // to descend, through the recursive flag.
                                FileUtilities.listFilesInto(files, file, recursive);


                                int len = files.size();
                                File[] array = new File[len];
                                files.toArray(array);
                                for (int i = 0; i < len; i++) {
                                    HashMap item = fileSystem.getFileInfo(array[i]);
                                    list.add(item);
                                }
                            } else {
                                HashMap HashMap = fileSystem.getFileInfo(file);
                                list.add(HashMap);
                            }
                            fileSystem.fireEvent(callbackId, list);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    fileSystem.reportError(1, callbackId);
                    break;
                }
            default:
                try {
                    // Any operation value outside 0 to 5 lands here. An unknown root id leaves
                    // root null and reaches the error 1 at the end. An IllegalArgumentException
                    // raised anywhere in this block is also reported as error 1.
                    String id = JSONUtilities.getString("root", args).get();
                    ContentsManager.LocalDirectoryRoot root = FileSystem.parseRoot(id);
                    if (root != null) {
                        // Resolves "/" under the chosen root so that StatFs measures the volume
                        // holding it. An unresolvable root gives 1002.
                        File file = ContentsManager.getInstance().resolveFile(fileSystem.context, "/", root);
                        if (file == null) {
                            fileSystem.reportError(1002, callbackId);
                            break;
                        } else {
                            StatFs statFs = new StatFs(file.getAbsolutePath());
                            // Byte counts are block size times block count in long arithmetic, so
                            // they do not overflow. For example, 4096-byte blocks and 1,000,000
                            // available blocks give 4,096,000,000 free bytes, beyond int range.
                            // Free bytes use the available-block count.
                            long total = statFs.getBlockSizeLong() * statFs.getBlockCountLong();
                            long free = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
                            HashMap map = new HashMap();
                            map.put("root", id);
                            map.put("totalBytes", total);
                            map.put("freeBytes", free);
                            fileSystem.fireEvent(callbackId, map);
                            break;
                        }
                    }
                } catch (IllegalArgumentException | JSONException e) {
                    fileSystem.reportError(1, callbackId);
                    break;
                }
                fileSystem.reportError(1, callbackId);
                break;
        }
    }
}
