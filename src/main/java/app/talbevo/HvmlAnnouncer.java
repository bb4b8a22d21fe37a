package app.talbevo;

import app.connector.SocketDConnector;

import app.device2.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class HvmlAnnouncer {
    private String baseDir;
    private SocketDConnector connector;
    private Connector.AnnouncementCallback listener;
    /**
     * When true, which is the default, requests carry no_version_check "false"; nothing in this
     * class changes it.
     */
    private boolean versionCheck = true;

    public HvmlAnnouncer(SocketDConnector friend, String basePath) {
        this.connector = friend;
        this.baseDir = basePath;
    }

    /**
     * The ttl argument is sent as the "priority" field. Returns the connector's non-negative
     * result, or -1 when there is no connector or the send fails.
     */
    private int register(String url, String hvml, int ttl) {
        SocketDConnector ptr = this.connector;
        if (ptr == null) {
            Logger2.error("Connector", "connector is null");
            return -1;
        }
        Json json = new Json();
        json.putString("action", "register");
        json.putString("url", url);
        json.putInt("priority", ttl);
        json.putString("hvml", hvml);
        if (this.versionCheck) {
            json.putString("no_version_check", "false");
        } else {
            json.putString("no_version_check", "true");
        }
        int result = this.connector.sendBytes("HVMLANNOUNCER", SocketDConnector.TYPE_CONNECT, 80, json.toJsonString().getBytes());
        if (result < 0) {
            result = -1;
        }
        return result;
    }

    private int registerBytes(String url, byte[] hvml, int ttl) {
        // Decodes the bytes with the platform default charset before they are embedded in the JSON
        // as a string.
        return register(url, new String(hvml), ttl);
    }

    private int unregister(String url) {
        SocketDConnector ptr = this.connector;
        if (ptr == null) {
            Logger2.error("Connector", "connector is null");
            return -1;
        }
        Json json = new Json();
        json.putString("action", "unregister");
        json.putString("url", url);
        int result = this.connector.sendBytes("HVMLANNOUNCER", SocketDConnector.TYPE_CONNECT, 81, json.toJsonString().getBytes());
        if (result < 0) {
            result = -1;
        }
        return result;
    }

    /**
     * Only message id 132 is handled, and only while a listener is set; other ids are dropped. The
     * reply's result is an index into RestResultCode, so 0 gives SUCCESS and 10 gives
     * FAILURE_OTHER; a missing result reads as -1 through Json.getInt and is reported as
     * FAILURE_OTHER.
     */
    public void onReceive(int id, byte[] body) {
        if (id == 132 && this.listener != null) {
            Json json = new Json(new String(body));
            String url = json.getString("url");
            // Strips the prefix that registerFile and unregisterById add, matched literally and
            // only at the start. A url equal to the bare prefix leaves an empty name.
            String registeredFile = url.replaceFirst("^" + Pattern.quote("file://" + this.baseDir + "/"), "");
            if (registeredFile.isEmpty()) {
                Logger2.error("Connector", "replace_url FAILURE!!");
                this.listener.onAnnounce(url, RestResultCode.FAILURE_OTHER);
                return;
            }
            int result = json.getInt("result");
            if (result < 0) {
                Logger2.error("Connector", "onReceive result FAILURE!!");
                this.listener.onAnnounce(registeredFile, RestResultCode.FAILURE_OTHER);
                return;
            }
            RestResultCode rest_result_code = RestResultCode.values()[result];
            Logger2.info("Connector", "onReceive rest_result_code=" + rest_result_code);
            this.listener.onAnnounce(registeredFile, rest_result_code);
        }
    }

    /**
     * Reads the whole file into memory and registers it with priority 0. Returns -2 for a null or
     * empty path, a path that is not a file, a name without the suffix, or a failed open or read;
     * otherwise returns the result of register.
     */
    public int registerFile(String file) {
        if (file == null || file.length() == 0) {
            Logger2.error("Connector", "invalid file");
            return -2;
        }
        File fPointer = new File(file);
        if (!fPointer.isFile()) {
            Logger2.error("Connector", "not file:" + file);
            return -2;
        } else if (!Pattern.compile(".+?\\.hvml", 2).matcher(fPointer.getName()).find()) {
            Logger2.error("Connector", "bad suffix:" + file);
            return -2;
        } else {
            int fileLen = (int) fPointer.length();
            byte[] bytes = new byte[fileLen];
            InputStream input = null;
            // fd is a status flag, not a descriptor: -1 marks a failed open or read, 0 success.
            int fd = 0;
            try {
                input = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                fd = -1;
            }
            if (fd >= 0) {
                int nread = 0;
                // A single read may return fewer bytes than asked, so read is called again at
                // offset nread until fileLen bytes are in.
                while (true) {
                    if (nread >= fileLen) {
                        fd = 0;
                        break;
                    }
                    try {
                        int left = fileLen - nread;
                        if (nread < 0) {
                            // A negative count ends reading; what was read is still registered
                            fd = 0;
                            break;
                        }
                        nread += input.read(bytes, nread, left);
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        fd = -1;
                        break;
                    }
                }
            }
            // On failure the stream, if it was opened, is closed here because the success path
            // below is skipped.
            if (fd < 0) {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
                return -2;
            }
            int result = registerBytes("file://" + this.baseDir + "/" + file, bytes, 0);
            try {
                input.close();
            } catch (IOException e4) {
                e4.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Replaces any earlier listener; a null listener is refused with -2 and the old one is kept.
     */
    public int setListener(Connector.AnnouncementCallback listener) {
        if (listener == null) {
            Logger2.error("Connector", "listener is null");
            return -2;
        }
        this.listener = listener;
        return 0;
    }

    /**
     * Builds the same URL form that registerFile uses, so id should be the name that was given
     * there.
     */
    public int unregisterById(String id) {
        if (id == null || id.length() == 0) {
            Logger2.error("Connector", "invalid ID:" + id);
            return -2;
        }
        return unregister("file://" + this.baseDir + "/" + id);
    }

    public int unregisterKeyword(String keyword) {
        SocketDConnector ptr = this.connector;
        if (ptr == null) {
            Logger2.error("Connector", "connector is null");
            return -1;
        }
        Json json = new Json();
        json.putString("action", "unregister_keyword");
        json.putString("url", keyword);
        int result = this.connector.sendBytes("HVMLANNOUNCER", SocketDConnector.TYPE_CONNECT, 81, json.toJsonString().getBytes());
        if (result < 0) {
            result = -1;
        }
        return result;
    }

    /**
     * After this, onReceive drops replies until setListener is called again.
     */
    public void clearListener() {
        if (this.listener != null) {
            this.listener = null;
        }
    }
}
