package com.evrebex.sdk.update;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.sigpipe.jbsdiff.Patch;
import utils.ExceptionUtils;
import utils.Logger;

/**
 * Applies a bsdiff patch, through jbsdiff.
 */
public class DeltaUpdate {

    /**
     * Writes newPath from oldPath and the patch; on failure logs it and leaves newPath unusable,
     * which the caller's md5 check finds.
     */
    public static void bspatch(String oldPath, String newPath, String patchPath) {
        try (OutputStream out = new FileOutputStream(newPath)) {
            Patch.patch(Files.readAllBytes(Paths.get(oldPath)), Files.readAllBytes(Paths.get(patchPath)), out);
        } catch (Exception e) {
            Logger.error("bspatch failed: " + ExceptionUtils.getStackTrace(e));
        }
    }
}
