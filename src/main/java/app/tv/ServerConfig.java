package app.tv;

public abstract class ServerConfig {

    /**
     * Static process-wide flag; false (the production feed) until setUseTestServer changes it.
     */
    protected static boolean useTestServer = false;

    public static boolean isUseTestServer() {
        return useTestServer;
    }

    public static void setUseTestServer(boolean useTestServer) {
        ServerConfig.useTestServer = useTestServer;
    }
}
