/*
 * Parses the server file list carried by a "ServerFile" change and hands it to a ListListener.
 * handleChange reads a JSON string under "ServerFileList", walks its "data_list" array and builds
 * one ServerFileData per entry. The listener gets null for a null bundle and an empty list when
 * the string is absent. When the JSON is malformed the listener is not called at all.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.ListListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

import java.util.ArrayList;

import jp.co.welrirel.android.environment.db.data.ServerFileData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバから取得したファイル通知のHelper
 */
public class ServerFileChangeHelper extends BaseChangeHelper {
    /**
     * Changeの対応する名前を取得する
     *
     * @return 対応するChange Name
     */
    @Override
    public String getChangeName() {
        return "ServerFile";
    }

    /**
     * Changeを受信した時の処理を行う
     *
     * @param l
     * @param bundle
     */
    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        ArrayList<ServerFileData> list = null;

        // 空の場合はnullを返す
        if (bundle != null) {
            // The list is created before any parsing, so a bundle without "ServerFileList" still
            // yields an empty, non-null list.
            list = new ArrayList<>();

            // IntentからリストデータのJsonを抽出
            String jsonData = bundle.getString("ServerFileList");

            // Json文字列が抽出できた場合のみ解析を行う
            if (jsonData != null) {
                try {
                    // Expected shape is an object whose "data_list" array holds entries with
                    // "register-type", "hash", "version", "url" and "size". A missing "data_list"
                    // throws JSONException.
                    JSONObject json = new JSONObject(jsonData);
                    JSONArray array = json.getJSONArray("data_list");

                    // 解析したリスト分
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject jsonObject = array.getJSONObject(index);

                        // All five fields are required. A missing key, or a value that cannot be
                        // coerced to the asked type, throws JSONException, so one bad entry
                        // discards the whole list.
                        String type = jsonObject.getString("register-type");
                        String hash = jsonObject.getString("hash");
                        int version = jsonObject.getInt("version");
                        String url = jsonObject.getString("url");
                        long size = jsonObject.getLong("size");

                        // ListにAdd
                        list.add(new ServerFileData(type, hash, version, url, size));
                    }
                } catch (JSONException e) {
                    // JSON形式でない場合の例外処理
                    e.printStackTrace();
                    // Returning here skips the listener, so entries parsed before the error are
                    // dropped and the listener is never told.
                    return;
                }
            }
        }

        // Listenerへ結果返却
        ((ListListener) l).onListReceived(list);
    }
}
