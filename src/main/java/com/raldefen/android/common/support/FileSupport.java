package com.raldefen.android.common.support;

import com.dralerix.melteno.template.Utils;

import java.io.File;
import java.io.IOException;

/**
 * File helpers for the share bridge.
 */
public class FileSupport {
    /** Copies the file at srcPath to dstPath; false when it cannot be read or written. */
    public static boolean copyFileTo(String srcPath, String dstPath) {
        // An IOException from the copy comes back as false, so callers only see success or
        // failure.
        try {
            return Utils.copyFile(new File(srcPath), new File(dstPath));
        } catch (IOException e) {
            return false;
        }
    }
}
