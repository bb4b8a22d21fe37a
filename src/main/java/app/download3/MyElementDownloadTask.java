package app.download3;

import android.content.Context;

import app.db.MyElementRepository;
import app.db.SharedDataStore;
import app.device2.Logger2;
import app.download2.ConfiguredServerDownloadJob;
import app.download2.EpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.data.MyElementData;

import kotlin.io.TextStreamsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * マイエレメントをダウンロードしてデータベースに保存する. The server is asked at most once until
 * the time stored as "limit_jetrun_access_time" has passed (the debug menu moves it into the
 * past); a success moves it a day on. New elements are added through MyElementRepository, and the
 * result is true only when one was added, which MyElementCatcher hands on as "myelement_changed".
 * The answer format is inferred (no file shows it): JSON named by the element columns,
 * {"elements":[{"word":..,"category":..,"timelimit":ms}]}.
 */
public class MyElementDownloadTask extends ConfiguredServerDownloadJob {
    private static final String LIMIT_KEY = "limit_jetrun_access_time";

    public MyElementDownloadTask(Context context, ContentsCallback callback) {
        super(context, callback);
    }

    @Override
    public String getName() {
        return "MyElement";
    }

    @Override
    protected boolean doDownload() {
        // Before the access limit has passed the server is not asked, and the job counts as no change.
        if (System.currentTimeMillis() < SharedDataStore.getLong(context, LIMIT_KEY, 0L)) {
            Logger2.debug("MyElementDownloadTask", "access limit not passed");
            return false;
        }
        return super.doDownload();
    }

    @Override
    protected String getUrl() {
        return EpsServer.getServerUrl() + "myelement.php";
    }

    @Override
    protected boolean readStream(InputStream in) throws IOException {
        String text = TextStreamsKt.readText(new InputStreamReader(in, "UTF-8"));
        List<MyElementData> elements = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(text).getJSONArray("elements");
            for (int i = 0; i < array.length(); i++) {
                JSONObject element = array.getJSONObject(i);
                elements.add(new MyElementData(element.getString("word"),
                        element.getString("category"), element.optLong("timelimit")));
            }
        } catch (JSONException e) {
            Logger2.error("MyElementDownloadTask", "can not parse " + e);
            return false;
        }
        SharedDataStore.putLong(context, LIMIT_KEY, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
        int before = MyElementRepository.getAllElements(context).size();
        for (MyElementData element : elements) {
            MyElementRepository.insertElementIfAbsent(context, element);
        }
        return MyElementRepository.getAllElements(context).size() > before;
    }
}
