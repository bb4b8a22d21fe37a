package jp.co.synonor.comm.ble;

/**
 * Texts for the result codes that the requests and the connection report: -1 is success, 0 no
 * response, 1 a broken packet sequence, 2 a checksum error, 4 no device found, 5 a Bluetooth
 * failure and 6 a busy or not ready state.
 */
final class TNTBLEError {

    private TNTBLEError() {
    }

    static String getMessage(int result) {
        switch (result) {
            case -1:
                return "success";
            case 0:
                return "no response";
            case 1:
                return "invalid packet";
            case 2:
                return "checksum error";
            case 4:
                return "device not found";
            case 5:
                return "bluetooth error";
            case 6:
                return "busy";
            default:
                return "unknown error: " + result;
        }
    }
}
