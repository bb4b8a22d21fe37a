/*
 * Records play counts and current-track details from action callbacks and publishes them for
 * speech. onActionRecorded passes track notifications (code -1) to setMusicInfo, which marks the
 * data as changed when the artist or title differs. Playback codes then call putInformation, which
 * raises the database count through saveCount and stores a MusicInfoData in AppPreferences. The
 * last non-track code is kept in state, and it decides whether a track notification is published
 * at once. Priority rises to MIDDLE on publication and drops to INVISIBLE after any output.
 */
package jp.co.welrirel.android.emopar.planner.music;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.environment.listener.ActionListener;

import music.count.MusicCount;
import music.count.MusicCountDao;
import music.count.MusicInfoData;

import settings.AppPreferences;

import android.content.ContentValues;
import android.os.Handler;

/**
 * 音楽情報を管理するエージェント
 */
public class MusicInfoPlanner extends AbstractSpeechAgent implements ActionListener {

    /** 音声状態 */
    private int state = 0;
    /** アーティスト名 */
    private String artist = "";
    /** タイトル名 */
    private String title = "";
    /** アルバム名 */
    private String album = "";

    /** データ更新フラグ */
    private boolean updateData = false;
    private MusicCountDao musicCountDao;

    /** データ更新 */
    private void setMusicInfo(String artistStr, String titleStr, String albumStr) {

        // Nulls become "" so the equals checks below cannot throw, and a missing field compares
        // equal to an earlier missing one.
        if (artistStr == null) artistStr = "";
        if (titleStr == null) titleStr = "";
        if (albumStr == null) albumStr = "";

        // Only an artist or title change marks the track as new; an album-only change is ignored,
        // so the same song on another album is not counted again.
        if (!artist.equals(artistStr) || !title.equals(titleStr)){
            artist = artistStr;
            title = titleStr;
            album = albumStr;

            updateData = true;
        }
    }

    /** 再生回数を記録 */
    private int saveCount(String artistStr, String titleStr, String albumStr){

        int count = 0;

        ContentValues contentValues = new ContentValues();
        // Single quotes are doubled in the lookup arguments, e.g. it's becomes it''s.
        MusicCount musicCount = musicCountDao.findByArtistAndTitle(artistStr.replaceAll("'", "''"), titleStr.replaceAll("'", "''"));
        if(musicCount ==null){

            contentValues.put("ARTIST", artistStr);
            contentValues.put("TITLE", titleStr);
            count = 1;
            contentValues.put("COUNT", count);
            musicCountDao.insert(contentValues);

        } else {

            count = musicCount.getCount();
            // The count is capped at 100: a stored 99 becomes 100 and is written, while a stored
            // 100 is returned as is with no update.
            if( count < 100) {
                count++;
                contentValues.put("COUNT", count);
                musicCountDao.updateById(contentValues, musicCount.getId());
            }
        }

        return count;
    }

    /** 登録したデータを管理インタフェースを介してデータ保存ロジックに登録する */
    private void putInformation() {

        // Returns early unless setMusicInfo saw a new track, so repeated playback codes for the
        // same song count it only once.
        if (!updateData) return;

        int count = saveCount(artist, title, album);
        MusicInfoData musicInfoData = new MusicInfoData(artist, title, album, count);
        AppPreferences pref = AppPreferences.getInstance();
        pref.put("MusicInfoDataKey", musicInfoData);
        // Cleared only after the count and the preference entry are written.
        updateData = false;
    }

    @Override
    public String getAgentName() {
        return "MusicInfo";
    }

    @Override
    public void onActionRecorded(int code, String artist, String title, String album) {

        switch (code) {
            case 3:
            case 6:
            case 7:

                // Publishes when a track change is pending or the playback code differs from the
                // last one; putInformation itself still does nothing without a pending change.
                if ((updateData || state != code)) {
                    putInformation();
                    setPriority(SpeechPriority.MIDDLE);
                }
                break;

            case -1:
                /* 楽曲情報の通知（音声状態は更新しない） */
                setMusicInfo(artist, title, album);
                // Track info that arrives while the last code is 3 is published at once; in other
                // states it waits for the next 3, 6 or 7. The return below skips the state
                // assignment, so -1 never replaces the stored code.
                if (state == 3) {
                    putInformation();
                    if (getPriority() == SpeechPriority.INVISIBLE) {
                        setPriority(SpeechPriority.MIDDLE);
                    }
                }
                return;

            // These codes keep the current priority and only update state.
            case 4:
            case 5:
            case 8:
                break;

            default:
                setPriority(SpeechPriority.INVISIBLE);
                break;
        }
        state = code;
    }

    @Override
    public void onResume() {
        super.onResume();

        getDispatcher().registerListener(this, new Handler());
        // saveCount uses this DAO, so it has to be set before any publication.
        musicCountDao = new MusicCountDao(getAppContext());
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);

        super.onReset();
    }

    @Override
    public void onMessage(OutputType output) {

        super.onMessage(output);
        // After any output the agent hides until a playback code publishes again.
        setPriority(SpeechPriority.INVISIBLE);
    }
}
