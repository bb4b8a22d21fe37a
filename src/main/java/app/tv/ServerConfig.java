package app.tv;

public abstract class ServerConfig {

    /**
     * Static process-wide flag; true until setUseTestServer changes it.
     */
    protected static boolean useTestServer = true;

    public static boolean isUseTestServer() {
        return useTestServer;
    }

    public static void setUseTestServer(boolean useTestServer) {
        ServerConfig.useTestServer = useTestServer;
    }
}
