/*
 * Small static helpers for text files under the app's internal files directory. getFilePath builds
 * the path, and readFile and writeFile take that path. Bad input and I/O failures give null or
 * false instead of exceptions.
 */
package com.ixnotia.admediation.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DGAdFileHelper {

    /** get fullpath **/
    public static String getFilePath(Context context, String filename) {
        if (null == context || null == filename || filename.isEmpty()) {
            return null;
        }
        // For "cfg.json" this gives the files directory, a separator, then "cfg.json".
        return context.getFilesDir() + File.separator + filename;
    }

    public static boolean isFileExists(String filepath) {
        // Null or empty paths return false before the file system is touched.
        return !(null == filepath || filepath.isEmpty()) && new File(filepath).exists();
    }

    /** read file **/
    public static String readFile(String filepath) {
        if (null == filepath || filepath.isEmpty()) {
            return null;
        }
        File tagFile = new File(filepath);
        if (!tagFile.exists()) {
            return null;
        }
        try {
            FileReader fileReader = new FileReader(tagFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            StringBuilder temp = new StringBuilder();
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine drops line endings and nothing is put back, so a file holding
                    // "a\nb" reads as "ab".
                    temp.append(line);
                }
            } finally {
                // Closing the BufferedReader also closes the FileReader, even when reading throws.
                bufferedReader.close();
            }
            return temp.toString();
        } catch (FileNotFoundException e) {
            // A failed read returns null, the same value as a missing file, so callers cannot tell
            // them apart.
            return null;
        }catch (IOException e) {
            return null;
        }
    }

    /** write file **/
    public static boolean writeFile(String filepath, String content) {
        if (null == filepath || filepath.isEmpty() || null == content) {
            return false;
        }
        try {
            File tagFile = new File(filepath);
            // FileWriter without append replaces any existing content and creates the file if
            // absent, but the parent directory must already exist.
            FileWriter fileWriter = new FileWriter(tagFile);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            try {
                // Empty content is allowed: it writes an empty file and returns true.
                bufferedWriter.write(content);
            } finally {
                bufferedWriter.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
