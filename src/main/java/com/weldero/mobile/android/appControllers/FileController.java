/*
 * Static helpers over java.io.File for deleting (recursively for directories), copying, moving,
 * renaming, reading text, creating directories and listing them. They share no state and simply
 * call one another: copy creates the destination's parent with create, move is copy followed by
 * remove, and the two counting methods take the list that list produces. Other methods resolve
 * storage roots (the app's internal files directory or external storage) and write a Bitmap as a
 * PNG file.
 */
package com.weldero.mobile.android.appControllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.models.FileModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FileController {

    public static final String FILE_IMPORT_DIRECTORY = "imports";
    public static final String DATA_FILES_FOLDER = "appworks/app_data";

    public static boolean exists(File file) {
        return file.exists();
    }

    /**
     * Returns false both when the file is absent and when the delete itself fails, so callers
     * cannot tell the two apart.
     */
    public static boolean remove(File file) {
        if (!FileController.exists(file))
            return false;
        return file.delete();
    }

    /**
     * Works depth-first: every child is removed before its directory, because File.delete fails on
     * a non-empty directory. A child that cannot be deleted leaves its parent non-empty, so the
     * final delete returns false. Called on a plain file, listFiles returns null and the file is
     * just deleted.
     */
    public static boolean removeDirectory(File directory) {
        if (!FileController.exists(directory))
            return false;
        File[] children = directory.listFiles();
        if (directory.isDirectory() && children != null) {
            for (File f : children)
                FileController.removeDirectory(f);
        }

        return directory.delete();
    }

    public static void copy(File source, File destination) throws IOException {
        if (!FileController.exists(source))
            throw new IOException();

        // Any existing destination is deleted first and its missing parent directories are
        // created, so FileOutputStream can open it.
        if (FileController.exists(destination))
            FileController.remove(destination);

        File destParent = destination.getParentFile();
        if (!FileController.exists(destParent))
            FileController.create(destParent);

        // Nested try blocks make the inner finally close the output before the outer finally
        // closes the input. Each level logs the exception and rethrows it.
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop; each chunk writes only
                // the bytes actually read.
                while ((length = in.read(buf)) > 0)
                    out.write(buf, 0, length);
            } catch (IOException e) {
                DebugLog.d("FileController", e.getLocalizedMessage());
                throw e;
            } finally {
                out.close();
            }
        } catch (IOException e) {
            DebugLog.d("FileController", e.getLocalizedMessage());
            throw e;
        } finally {
            in.close();
        }
    }

    /**
     * Returns true once the copy succeeds. The result of deleting the source is not checked, so a
     * true result can leave the source in place.
     */
    public static boolean move(File source, File destination) {
        try {
            FileController.copy(source, destination);
            FileController.remove(source);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean rename(File source, File destination) {
        // Removing an existing destination first lets renameTo take its name. If renameTo then
        // fails, the old destination is already gone.
        if (FileController.exists(destination))
            FileController.remove(destination);
        return source.renameTo(destination);
    }

    /**
     * Loads the whole file into memory as UTF-8 text. A missing file gives an IOException with no
     * message, and read errors are rethrown wrapped in a new IOException.
     */
    public static String read(File file) throws IOException {
        if (!FileController.exists(file))
            throw new IOException();

        try (FileInputStream fin = new FileInputStream(file)) {
            StringBuilder builder = new StringBuilder();
            InputStreamReader reader = new InputStreamReader(fin, StandardCharsets.UTF_8);
            char[] buffer = new char[8192];
            int read;
            // Appends 8192-char chunks until read returns -1.
            while ((read = reader.read(buffer)) >= 0)
                builder.append(buffer, 0, read);
            return builder.toString();
        } catch (IOException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns true for any existing path, even one that is a plain file. Otherwise mkdirs creates
     * every missing parent.
     */
    public static boolean create(File directory) {
        if (FileController.exists(directory))
            return true;

        return directory.mkdirs();
    }

    /**
     * A missing directory, or a path that is not a readable directory, gives an empty list rather
     * than an error.
     */
    public static List<FileModel> list(File directory) {
        List<FileModel> contents = new ArrayList<>();

        if (!FileController.exists(directory))
            return contents;

        File[] allContents = directory.listFiles();
        if (allContents == null)
            return contents;
        for (int i = 0; i < allContents.length; i++)
            contents.add(new FileModel(allContents[i]));
        return contents;
    }

    /**
     * Counts only models whose type is Directory; for three directories and two files it returns
     * 3.
     */
    public static int countDirectories(List<FileModel> models) {
        int count = 0;
        for (FileModel mdl : models)
            count += mdl.getType() == FileModel.ObjectType.Directory ? 1 : 0;
        return count;
    }

    public static int countFiles(List<FileModel> models) {
        int count = 0;
        for (FileModel mdl : models)
            count += mdl.getType() == FileModel.ObjectType.File ? 1 : 0;
        return count;
    }

    public static File getFileProviderRoot(Context context, String providerName) {
        return new File(context.getFilesDir(), providerName);
    }

    public static File getDocumentsDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Unboxes a Boolean, so a null isDocumentsPath throws. When it is false, "docs" resolves to
     * <filesDir>/appworks/app_data/docs; when true, docsProviderRoot is ignored.
     */
    public static File getRequestDirectory(Boolean isDocumentsPath, String docsProviderRoot, Context packageContext) {
        return isDocumentsPath ? FileController.getDocumentsDirectory() : new File(FileController.getFileProviderRoot(packageContext, DATA_FILES_FOLDER), docsProviderRoot);
    }

    /**
     * success becomes true once the stream opens and compress returns without throwing. A failure
     * while closing sets it back to false, and errors are logged, not thrown.
     */
    public static boolean writeBitmap(Bitmap image, File destination) {

        FileOutputStream out = null;
        boolean success = false;
        try {
            out = new FileOutputStream(destination.getPath());
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            success = true;
        } catch (IOException e) {
            Log.e(FileController.class.getSimpleName(), e.getLocalizedMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(FileController.class.getSimpleName(), e.getLocalizedMessage());
                success = false;
            }
        }

        return success;
    }
}
