/*
 * Binds the TAKERU engine to the AbstractShTtsService hooks in the same shape as the HIKARI
 * service, differing only in the engine class and the directory name. Every override except
 * getEngineDirName and getDumpInfo passes its arguments straight to the TAKERU static method of
 * the same role and returns its result unchanged. getDumpInfo gathers TAKERU's static fields into
 * one labelled string.
 */
package jp.co.welrirel.android.emopar.tts;

import app.tts.AbstractShTtsService;

import kr.co.voiceware.TAKERU;

/**
 * 男性用のTTSサービス。
 */
public class SHTtsServiceMale extends AbstractShTtsService {

    @Override
    protected String getEngineVersion() {
        return TAKERU.GetVersion();
    }

    /**
     * LOADTTS receives the directory and key as given, and its int status is returned without
     * being checked.
     */
    @Override
    protected int loadEngine(String dir, byte[] key) {
        return TAKERU.LOADTTS(dir, key);
    }

    @Override
    protected int loadUserDict(int id, String filename) {
        return TAKERU.LOADUserDict(id, filename);
    }

    /**
     * A single call sets all four values and returns nothing.
     */
    @Override
    protected void setPitchSpeedVolumePause(int pitch, int speed, int volume, int margin) {
        TAKERU.SetPitchSpeedVolumePause(pitch, speed, volume, margin);
    }

    /**
     * The nine arguments are forwarded in the same order, so a caller's parameter order must match
     * TextToBuffer's.
     */
    @Override
    protected byte[] textToBuffer(int mediaType, String str, int engine, int dict, int speak, int pitch, int comma, int sentence, int etc) {
        return TAKERU.TextToBuffer(mediaType, str, engine, dict, speak, pitch, comma, sentence, etc);
    }

    /**
     * Returns TextToBufferRTN, which is separate from the byte array that textToBuffer returns.
     */
    @Override
    protected int getBufferStatus() {
        return TAKERU.TextToBufferRTN();
    }

    @Override
    protected int unloadUserDict(int id) {
        return TAKERU.UNLOADUserDict(id);
    }

    /**
     * Each entry is a fixed label, a static TAKERU field and a single space, and the final entry
     * has no trailing space. Labels and fields are matched only by position, so a new entry needs
     * both.
     */
    @Override
    protected String getDumpInfo() {
        StringBuilder info = new StringBuilder();
        info.append("------------------- GetTTSInfo -------------------- ");
        info.append("VT_BUILD_DATE          : ").append(TAKERU.j0).append(" ");
        info.append("VT_VERIFY_CODE         : ").append(TAKERU.k0).append(" ");
        info.append("VT_MAX_CHANNEL         : ").append(TAKERU.l0).append(" ");
        info.append("VT_DB_DIRECTORY        : ").append(TAKERU.m0).append(" ");
        info.append("VT_LOAD_SUCCESS_CODE   : ").append(TAKERU.n0).append(" ");
        info.append("VT_MAX_SPEAKER         : ").append(TAKERU.o0).append(" ");
        info.append("VT_DEF_SPEAKER         : ").append(TAKERU.p0).append(" ");
        info.append("VT_CODEPAGE            : ").append(TAKERU.q0).append(" ");
        info.append("VT_DB_ACCESS_MODE      : ").append(TAKERU.r0).append(" ");
        info.append("VT_FIXED_POINT_SUPPORT : ").append(TAKERU.s0).append(" ");
        info.append("VT_SAMPLING_FREQUENCY  : ").append(TAKERU.t0).append(" ");
        info.append("VT_MAX_PITCH_RATE      : ").append(TAKERU.u0).append(" ");
        info.append("VT_DEF_PITCH_RATE      : ").append(TAKERU.v0).append(" ");
        info.append("VT_MIN_PITCH_RATE      : ").append(TAKERU.w0).append(" ");
        info.append("VT_MAX_SPEED_RATE      : ").append(TAKERU.x0).append(" ");
        info.append("VT_DEF_SPEED_RATE      : ").append(TAKERU.y0).append(" ");
        info.append("VT_MIN_SPEED_RATE      : ").append(TAKERU.z0).append(" ");
        info.append("VT_MAX_VOLUME          : ").append(TAKERU.A0).append(" ");
        info.append("VT_DEF_VOLUME          : ").append(TAKERU.B0).append(" ");
        info.append("VT_MIN_VOLUME          : ").append(TAKERU.C0).append(" ");
        info.append("VT_MAX_SENT_PAUSE      : ").append(TAKERU.D0).append(" ");
        info.append("VT_DEF_SENT_PAUSE      : ").append(TAKERU.E0).append(" ");
        info.append("VT_MIN_SENT_PAUSE      : ").append(TAKERU.F0).append(" ");
        info.append("VT_DB_BUILD_DATE       : ").append(TAKERU.G0).append(" ");
        info.append("VT_MAX_COMMA_PAUSE     : ").append(TAKERU.H0).append(" ");
        info.append("VT_DEF_COMMA_PAUSE     : ").append(TAKERU.I0).append(" ");
        info.append("VT_MIN_COMMA_PAUSE     : ").append(TAKERU.J0);
        return info.toString();
    }

    /**
     * This is the only public override, and the name it returns matches the engine class.
     */
    @Override
    public String getEngineDirName() {
        return "TAKERU";
    }

    /**
     * Forwards TAKERU.O unchanged.
     */
    @Override
    protected int getSynthesizeMode() {
        return TAKERU.O;
    }
}
