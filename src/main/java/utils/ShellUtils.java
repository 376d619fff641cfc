package utils;

import java.io.IOException;

public class ShellUtils {

    /**
     * Runs the command and waits for it; returns its exit code, or -1 if it could not run.
     */
    public static int execCommand(String[] command) {
        try {
            return Runtime.getRuntime().exec(command).waitFor();
        } catch (IOException e) {
            Logger.error(ExceptionUtils.getStackTrace(e));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }
}
