package app.upload;

/**
 * The outcome of checking an upload source: code 0 when it can be sent, else a negative error
 * code and a message saying why.
 */
class UploadStatus {
    final int code;
    final String message;

    UploadStatus(int code) {
        this(code, null);
    }

    UploadStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
