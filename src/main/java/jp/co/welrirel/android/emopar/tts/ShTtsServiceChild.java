/*
 * Binds the HARUKA engine to the AbstractShTtsService hooks with the same structure as the HIKARI
 * and TAKERU services. Every override except getEngineDirName and getDumpInfo is a direct
 * pass-through to the HARUKA static method of the same role, and it returns that method's result
 * unchanged. getEngineDirName gives HARUKA as the directory name, and getDumpInfo gathers HARUKA's
 * static fields into one labelled string.
 */
package jp.co.welrirel.android.emopar.tts;

import app.tts.AbstractShTtsService;

import kr.co.voiceware.HARUKA;

public class ShTtsServiceChild extends AbstractShTtsService {

    @Override
    protected String getEngineVersion() {
        return HARUKA.GetVersion();
    }

    /**
     * The directory and key reach LOADTTS as given, and its int status comes back unchecked.
     */
    @Override
    protected int loadEngine(String dir, byte[] key) {
        return HARUKA.LOADTTS(dir, key);
    }

    @Override
    protected int loadUserDict(int id, String filename) {
        return HARUKA.LOADUserDict(id, filename);
    }

    /**
     * All four values are set together in one call, which has no result.
     */
    @Override
    protected void setPitchSpeedVolumePause(int pitch, int speed, int volume, int margin) {
        HARUKA.SetPitchSpeedVolumePause(pitch, speed, volume, margin);
    }

    /**
     * The nine arguments keep their order, so a caller must supply them in the order TextToBuffer
     * expects.
     */
    @Override
    protected byte[] textToBuffer(int mediaType, String str, int engine, int dict, int speak, int pitch, int comma, int sentence, int etc) {
        return HARUKA.TextToBuffer(mediaType, str, engine, dict, speak, pitch, comma, sentence, etc);
    }

    /**
     * Returns TextToBufferRTN, a separate call from the byte array that textToBuffer returns.
     */
    @Override
    protected int getBufferStatus() {
        return HARUKA.TextToBufferRTN();
    }

    @Override
    protected int unloadUserDict(int id) {
        return HARUKA.UNLOADUserDict(id);
    }

    /**
     * Each entry is a fixed label, a static HARUKA field and one space, and the last entry has no
     * trailing space. Labels and fields pair only by position, so adding one means adding the
     * other.
     */
    @Override
    protected String getDumpInfo() {
        StringBuilder info = new StringBuilder();
        info.append("------------------- GetTTSInfo -------------------- ");
        info.append("VT_BUILD_DATE          : ").append(HARUKA.j0).append(" ");
        info.append("VT_VERIFY_CODE         : ").append(HARUKA.k0).append(" ");
        info.append("VT_MAX_CHANNEL         : ").append(HARUKA.l0).append(" ");
        info.append("VT_DB_DIRECTORY        : ").append(HARUKA.m0).append(" ");
        info.append("VT_LOAD_SUCCESS_CODE   : ").append(HARUKA.n0).append(" ");
        info.append("VT_MAX_SPEAKER         : ").append(HARUKA.o0).append(" ");
        info.append("VT_DEF_SPEAKER         : ").append(HARUKA.p0).append(" ");
        info.append("VT_CODEPAGE            : ").append(HARUKA.q0).append(" ");
        info.append("VT_DB_ACCESS_MODE      : ").append(HARUKA.r0).append(" ");
        info.append("VT_FIXED_POINT_SUPPORT : ").append(HARUKA.s0).append(" ");
        info.append("VT_SAMPLING_FREQUENCY  : ").append(HARUKA.t0).append(" ");
        info.append("VT_MAX_PITCH_RATE      : ").append(HARUKA.u0).append(" ");
        info.append("VT_DEF_PITCH_RATE      : ").append(HARUKA.v0).append(" ");
        info.append("VT_MIN_PITCH_RATE      : ").append(HARUKA.w0).append(" ");
        info.append("VT_MAX_SPEED_RATE      : ").append(HARUKA.x0).append(" ");
        info.append("VT_DEF_SPEED_RATE      : ").append(HARUKA.y0).append(" ");
        info.append("VT_MIN_SPEED_RATE      : ").append(HARUKA.z0).append(" ");
        info.append("VT_MAX_VOLUME          : ").append(HARUKA.A0).append(" ");
        info.append("VT_DEF_VOLUME          : ").append(HARUKA.B0).append(" ");
        info.append("VT_MIN_VOLUME          : ").append(HARUKA.C0).append(" ");
        info.append("VT_MAX_SENT_PAUSE      : ").append(HARUKA.D0).append(" ");
        info.append("VT_DEF_SENT_PAUSE      : ").append(HARUKA.E0).append(" ");
        info.append("VT_MIN_SENT_PAUSE      : ").append(HARUKA.F0).append(" ");
        info.append("VT_DB_BUILD_DATE       : ").append(HARUKA.G0).append(" ");
        info.append("VT_MAX_COMMA_PAUSE     : ").append(HARUKA.H0).append(" ");
        info.append("VT_DEF_COMMA_PAUSE     : ").append(HARUKA.I0).append(" ");
        info.append("VT_MIN_COMMA_PAUSE     : ").append(HARUKA.J0);
        return info.toString();
    }

    /**
     * This is the only public override, and the name it returns matches the engine class.
     */
    @Override
    public String getEngineDirName() {
        return "HARUKA";
    }

    /**
     * Forwards HARUKA.O unchanged.
     */
    @Override
    protected int getSynthesizeMode() {
        return HARUKA.O;
    }
}
