/*
 * Binds the HIKARI engine to the AbstractShTtsService hooks: every override except
 * getEngineDirName and getDumpInfo is a one-line pass-through to the HIKARI static method of the
 * same role, and it returns that method's result unchanged. getEngineDirName gives HIKARI as the
 * directory name. getDumpInfo gathers HIKARI's static fields into one labelled string.
 */
package jp.co.welrirel.android.emopar.tts;

import app.tts.AbstractShTtsService;

import kr.co.voiceware.HIKARI;

/**
 * 女性用のTTSサービス。
 */
public class SHTtsServiceFemale extends AbstractShTtsService {

    @Override
    protected String getEngineVersion() {
        return HIKARI.GetVersion();
    }

    /**
     * LOADTTS receives the arguments as given, and its int status comes back unchanged, with no
     * check or retry here.
     */
    @Override
    protected int loadEngine(String dir, byte[] key) {
        return HIKARI.LOADTTS(dir, key);
    }

    @Override
    protected int loadUserDict(int id, String filename) {
        return HIKARI.LOADUserDict(id, filename);
    }

    /**
     * All four values are set in one call, which has no return value to pass back.
     */
    @Override
    protected void setPitchSpeedVolumePause(int pitch, int speed, int volume, int margin) {
        HIKARI.SetPitchSpeedVolumePause(pitch, speed, volume, margin);
    }

    /**
     * All nine arguments keep their order, so a caller's parameter order must match
     * TextToBuffer's.
     */
    @Override
    protected byte[] textToBuffer(int mediaType, String str, int engine, int dict, int speak, int pitch, int comma, int sentence, int etc) {
        return HIKARI.TextToBuffer(mediaType, str, engine, dict, speak, pitch, comma, sentence, etc);
    }

    /**
     * Returns TextToBufferRTN, which is a separate call from the byte array that textToBuffer
     * returns.
     */
    @Override
    protected int getBufferStatus() {
        return HIKARI.TextToBufferRTN();
    }

    @Override
    protected int unloadUserDict(int id) {
        return HIKARI.UNLOADUserDict(id);
    }

    /**
     * Each entry is a fixed label, a static HIKARI field and a single space, and the last entry
     * has no trailing space. Labels and fields are paired only by position here, so adding an
     * entry means adding both.
     */
    @Override
    protected String getDumpInfo() {
        StringBuilder info = new StringBuilder();
        info.append("------------------- GetTTSInfo -------------------- ");
        info.append("VT_BUILD_DATE          : ").append(HIKARI.j0).append(" ");
        info.append("VT_VERIFY_CODE         : ").append(HIKARI.k0).append(" ");
        info.append("VT_MAX_CHANNEL         : ").append(HIKARI.l0).append(" ");
        info.append("VT_DB_DIRECTORY        : ").append(HIKARI.m0).append(" ");
        info.append("VT_LOAD_SUCCESS_CODE   : ").append(HIKARI.n0).append(" ");
        info.append("VT_MAX_SPEAKER         : ").append(HIKARI.o0).append(" ");
        info.append("VT_DEF_SPEAKER         : ").append(HIKARI.p0).append(" ");
        info.append("VT_CODEPAGE            : ").append(HIKARI.q0).append(" ");
        info.append("VT_DB_ACCESS_MODE      : ").append(HIKARI.r0).append(" ");
        info.append("VT_FIXED_POINT_SUPPORT : ").append(HIKARI.s0).append(" ");
        info.append("VT_SAMPLING_FREQUENCY  : ").append(HIKARI.t0).append(" ");
        info.append("VT_MAX_PITCH_RATE      : ").append(HIKARI.u0).append(" ");
        info.append("VT_DEF_PITCH_RATE      : ").append(HIKARI.v0).append(" ");
        info.append("VT_MIN_PITCH_RATE      : ").append(HIKARI.w0).append(" ");
        info.append("VT_MAX_SPEED_RATE      : ").append(HIKARI.x0).append(" ");
        info.append("VT_DEF_SPEED_RATE      : ").append(HIKARI.y0).append(" ");
        info.append("VT_MIN_SPEED_RATE      : ").append(HIKARI.z0).append(" ");
        info.append("VT_MAX_VOLUME          : ").append(HIKARI.A0).append(" ");
        info.append("VT_DEF_VOLUME          : ").append(HIKARI.B0).append(" ");
        info.append("VT_MIN_VOLUME          : ").append(HIKARI.C0).append(" ");
        info.append("VT_MAX_SENT_PAUSE      : ").append(HIKARI.D0).append(" ");
        info.append("VT_DEF_SENT_PAUSE      : ").append(HIKARI.E0).append(" ");
        info.append("VT_MIN_SENT_PAUSE      : ").append(HIKARI.F0).append(" ");
        info.append("VT_DB_BUILD_DATE       : ").append(HIKARI.G0).append(" ");
        info.append("VT_MAX_COMMA_PAUSE     : ").append(HIKARI.H0).append(" ");
        info.append("VT_DEF_COMMA_PAUSE     : ").append(HIKARI.I0).append(" ");
        info.append("VT_MIN_COMMA_PAUSE     : ").append(HIKARI.J0);
        return info.toString();
    }

    /**
     * This is the only public override, and the name it returns matches the engine class.
     */
    @Override
    public String getEngineDirName() {
        return "HIKARI";
    }

    /**
     * Forwards HIKARI.O unchanged.
     */
    @Override
    protected int getSynthesizeMode() {
        return HIKARI.O;
    }
}
