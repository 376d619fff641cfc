/*
 * Lists the ways a download can fail, each as a fixed numeric code and a readable message. The
 * codes run from 1 to 16 in declaration order, with no repeats.
 */
package app.update;

public enum DownloadError {
    PARAM_NULL(1, "parameter is null"),
    HANDLER_IS_NULL(2, "handler is null"),
    ALREADY_DOWNLOADING(3, "already downloading"),
    PAUSE(4, "download paused"),
    NETWORK_ERROR(5, "network error"),
    CDN_FILE_ERROR(6, "the file on the server does not match the update"),
    HTTP_CODE_ERROR(7, "unexpected http status"),
    LOCAL_FILE_INVALID(8, "local file invalid"),
    RENAME_FAILURE(9, "rename failure"),
    SPACE_NOT_ENOUGH(10, "not enough space"),
    MKDIR_FAILURE(11, "mkdir failure"),
    CREATE_FILE_FAILURE(12, "create file failure"),
    File_CANNOT_READ(13, "file cannot be read"),
    FILE_CANNOT_WRITE(14, "file cannot be written"),
    DELETE_LOCAL_FILE_FAIL(15, "delete local file failure"),
    UNKNOWN_ERROR(16, "unknown error");

    private final int code;
    private final String message;

    /**
     * Every constant supplies both values, and they never change afterwards.
     */
    DownloadError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Returns the stable number, for example 5 for NETWORK_ERROR, which does not depend on
     * ordinal().
     */
    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
