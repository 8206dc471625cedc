/*
 * Recursive file-system helpers that copy a directory tree, delete a tree while recording what was
 * removed, list entries, and extract a bundled asset to a file. copyDirectory walks the source
 * tree. It calls copyFile for each regular file and recurses into subdirectories. When overwrite
 * is allowed it first wipes the target through deleteAndCollect, which deletes children before
 * their parent via deleteRecursively. Failures come back as false or null, except in copyAssetTo,
 * which throws IOException.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public final class FileUtilities {

    /**
     * Returns false as soon as the source is missing, a directory cannot be made, listing fails,
     * or a nested copy fails. Files copied before that point stay in place and stay in
     * outputEntries. A file that copyFile skips, such as an existing target when overwrite is off,
     * does not fail the walk.
     */
    public static boolean copyDirectory(
        ArrayList<File> outputEntries,
        File fromDir,
        File toDir,
        boolean makeDirs,
        boolean allowOverwrite
    ) {
        if (!fromDir.exists() || !fromDir.isDirectory()) {
            return false;
        }
        // With overwrite allowed, the whole target is deleted, including the directory itself. The
        // next step then recreates it empty, so stale entries do not survive.
        if (toDir.isDirectory() && allowOverwrite) {
            deleteAndCollect(null /* nop */, toDir);
        }
        if (!toDir.exists()) {
            // mkdirs also creates missing parents, while mkdir needs the parent to exist already.
            if ((makeDirs && !toDir.mkdirs()) || (!makeDirs && !toDir.mkdir())) {
                return false;
            }
        }
        File[] files = fromDir.listFiles();
        if (files == null) {
            return false;
        }
        for (File f : files) {
            if (f.isFile()) {
                File out = FileUtilities.copyFile(f, toDir, makeDirs, allowOverwrite);
                if (out != null) {
                    outputEntries.add(out);
                }
                continue;
            } else if (!f.isDirectory()) {
                continue;
            }
            File slot = new File(toDir, f.getName());
            if (!slot.exists()) {
                if ((makeDirs && !slot.mkdirs()) || (!makeDirs && !slot.mkdir())) {
                    return false;
                }
            }
            if (!FileUtilities.copyDirectory(
                outputEntries, f, slot, makeDirs, allowOverwrite
            )) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes bottom-up, children first, so each directory is empty when its own delete is tried.
     * Only entries that were really deleted are added, and a null list just skips the recording. A
     * child that cannot be deleted leaves its parent non-empty, so the parent's delete fails too
     * and the parent is not recorded.
     */
    public static void deleteAndCollect(ArrayList<File> outputEntries, File entry) {
        if (!entry.exists()) return;
        if (entry.isDirectory()) {
            File[] files = entry.listFiles();
            if (files != null) for (File f : files) {
                deleteAndCollect(outputEntries, f);
            }
            if (deleteRecursively(entry, false) && outputEntries != null){
                outputEntries.add(entry);
            }
        } else if (entry.isFile()) {
            if (deleteRecursively(entry, false) && outputEntries != null) {
                outputEntries.add(entry);
            }
        }
    }

    /**
     * Returns the written file, or null on any failure. A toDir that is not a directory is used as
     * the target path itself, and its missing parent is made.
     */
    public static File copyFile(File fromFile, File toDir, boolean makeDirs, boolean allowOverwrite) {
        if (!fromFile.isFile()) {
            return null;
        }
        File out;
        if (toDir.isFile()) {
            out = toDir;
        } else if (toDir.isDirectory()) {
            out = new File(toDir, fromFile.getName());
        } else {
            out = toDir;
        }
        if (out.exists() && !allowOverwrite) {
            return null;
        }
        File dir = out.getParentFile();
        if (dir != null && !dir.exists()) {
            if ((makeDirs && !dir.mkdirs()) || (!makeDirs && !dir.mkdir())) {
                return null;
            }
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(fromFile);
            fos = new FileOutputStream(out);
            FileChannel ifc = fis.getChannel();
            FileChannel ofc = fos.getChannel();
            long fromSize, fromPos;
            // Each pass advances fromPos by what transferTo reports, because one call may move
            // fewer bytes than asked. The loop ends once the position reaches the current size.
            for (fromPos = 0;;) {
                fromSize = ifc.size();
                if (fromPos >= fromSize) {
                    break;
                }
                fromPos += ifc.transferTo(fromPos, fromSize, ofc);
            }
            return out;
        } catch (IOException e) {
            // On IOException this returns null, and an output file that was already created is
            // left in place.
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * With recursively false, only dir itself is deleted, which for a directory works only if it
     * is already empty. With true, its contents are deleted first and the first failure returns
     * false. A SecurityException from delete is also reported as false.
     */
    public static boolean deleteRecursively(File dir, boolean recursively) {
        final File[] contents = recursively ? dir.listFiles() : null;
        if (contents != null) {
            for (File file : contents) {
                if (!deleteRecursively(file, true)) {
                    return false;
                }
            }
        }
        try {
        	return dir.delete();
        } catch (SecurityException e) {
        	return false;
        }
    }

    /**
     * Appends entries in listing order, with each directory followed by its own entries when
     * recursive is set. A parent that cannot be listed adds nothing.
     */
    public static void listFilesInto(ArrayList<File> outList, File parent, boolean recursive) {
        File[] files = parent.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            outList.add(f);
            if (!f.isDirectory() || !recursive) {
                continue;
            }
            listFilesInto(outList, f, recursive);
        }
    }

    /**
     * Copies the asset contents.zip to dstFile in 4096-byte chunks, replacing any existing
     * content. Read and write errors reach the caller, while errors on close are dropped.
     */
    public static void copyAssetTo(Context context, File dstFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(context.getResources().getAssets().open("contents.zip"), 4096);
            outputStream = new BufferedOutputStream(new FileOutputStream(dstFile), 4096);
            int l;
            byte[] buff;
            for (buff = new byte[4096]; (l = inputStream.read(buff, 0, 4096 /* bytes */)) >= 0;) {
                outputStream.write(buff, 0, l);
            }
            // What is still held in the 4096-byte buffer is written here, so a failure to write
            // it reaches the caller.
            outputStream.flush();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
        }
    }
}
