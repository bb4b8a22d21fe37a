/*
 * One static field read and replaced through static methods; every caller in the process sees the
 * last value set.
 */
package app.server;

/**
 * MyElement の取得先サーバー(商用/検証用)の切替フラグ. プロセス内で共有し、初期値は商用.
 */
public abstract class ServerMode {
    private static boolean commercial = true;

    public static boolean isCommercial() {
        return commercial;
    }

    public static void setCommercial(boolean commercial) {
        ServerMode.commercial = commercial;
    }
}
