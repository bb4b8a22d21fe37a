package kr.co.voiceware;

/**
 * Stand-in for the female voice of the VoiceText speech engine (not served: a native engine with
 * its voice database). There is no engine here: loading reports failure (-1), synthesis gives no
 * buffer and the status -1, so the app's TTS services end each request with an error. TAKERU and
 * HARUKA, the male and child voices, are the same stand-in. The information fields are empty.
 */
public class HIKARI {
    public static final int O = 0;
    public static String j0 = "", k0 = "", l0 = "", m0 = "", n0 = "", o0 = "", p0 = "", q0 = "", r0 = "",
            s0 = "", t0 = "", u0 = "", v0 = "", w0 = "", x0 = "", y0 = "", z0 = "", A0 = "", B0 = "",
            C0 = "", D0 = "", E0 = "", F0 = "", G0 = "", H0 = "", I0 = "", J0 = "";

    public static String GetVersion() {
        return "";
    }

    public static int LOADTTS(String dir, byte[] key) {
        return -1;
    }

    public static int LOADUserDict(int id, String filename) {
        return -1;
    }

    public static void SetPitchSpeedVolumePause(int pitch, int speed, int volume, int margin) {
    }

    public static byte[] TextToBuffer(int mediaType, String str, int engine, int dict, int speak, int pitch,
            int comma, int sentence, int etc) {
        return null;
    }

    public static int TextToBufferRTN() {
        return -1;
    }

    public static int UNLOADUserDict(int id) {
        return -1;
    }
}
