/*
 * Shows a dialog with an empty visit list, then fetches the visit history on a new thread and
 * fills the list when the reply arrives. The request spans a fixed 31536000 seconds up to now; if
 * the id lookup returns null, the reply's value is non-zero or the JSON fails to parse, the
 * adapter gets nothing and the list stays empty. Each row shows entry and exit times, the landmark
 * name, the times count and an optional previous exit time.
 */
package app.debug;

import app.download2.ValbeLor;

import app.visit2.VisitClient;

import api.KeyValue;

import api.Logger2;

import app.util.DebugLog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Format;
import java.text.SimpleDateFormat;

import jp.co.welrirel.android.emopar.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitLogDialog {

    private static class VisitLogAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        /**
         * Empty until setVisits runs, so no rows show while the fetch is pending.
         */
        private JSONArray visits = new JSONArray();
        /**
         * Created in the constructor, so it posts to the looper of the thread that calls show.
         */
        private Handler handler;

        public VisitLogAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            handler = new Handler();
        }

        private void notifyChanged() {
            notifyDataSetChanged();
        }

        public void setVisits(JSONArray visits) {
            // Called from the fetch thread, so the array swap and notify are posted to the
            // handler's thread, keeping data changes on the thread that owns the list.
            handler.post(() -> {
                this.visits = visits;
                notifyChanged();
            });
        }

        @Override
        public int getCount() {
            return visits.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                // An index with no element throws, which is logged and turned into null.
                return visits.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.debug_visit_log_list_item, null);
            }

            JSONObject visit = (JSONObject) getItem(position);
            DebugLog.debugLog("DebugVisitLogDialog", visit.toString());

            try {
                Format format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                // Times arrive in seconds and are multiplied by 1000 for the formatter, so 60
                // becomes 60000 milliseconds.
                String enterTime = "IN  " + format.format(visit.getLong("enter_time") * 1000l);

                // Both checks are needed: has is true for a key stored as JSON null, and getLong
                // would then throw.
                if (visit.has("exit_time") && !visit.isNull("exit_time")) {
                    String exitTime = "OUT " + format.format(visit.getLong("exit_time") * 1000l);
                    enterTime += "\n" + exitTime;
                }

                ((TextView) convertView.findViewById(R.id.visitLogTimeView)).setText(enterTime);
                ((TextView) convertView.findViewById(R.id.visitLogLandmarkView)).setText(visit.getString("landmark_name"));
                // getString and getInt throw on a missing field, which sends the row to the error
                // text below.
                String charge = "times " + visit.getInt("times");

                if (visit.has("prev_exit_time") && !visit.isNull("prev_exit_time")) {
                    String prevExitTime = "PREV_EXIT " + format.format(visit.getLong("prev_exit_time") * 1000l);
                    charge += "\n" + prevExitTime;
                }

                ((TextView) convertView.findViewById(R.id.visitLogChargeView)).setText(charge);
            } catch (JSONException e) {
                e.printStackTrace();
                ((TextView) convertView.findViewById(R.id.visitLogTimeView)).setText("エラー発生");
                ((TextView) convertView.findViewById(R.id.visitLogLandmarkView)).setText("");
            }

            return convertView;
        }
    }

    public void show(Context context) {
        Logger2.setEnabled(true);
        VisitLogAdapter adapter = new VisitLogAdapter(context);
        ListView visitLogListView = new ListView(context);
        visitLogListView.setAdapter(adapter);
        new AlertDialog.Builder(context)
                .setTitle("サーバー訪問履歴一覧")
                .setView(visitLogListView)
                .create()
                .show();

        // The fetch runs off the calling thread and reaches the adapter only through setVisits.
        new Thread(() -> fetchVisits(context, adapter)).start();
    }

    private static void fetchVisits(Context context, VisitLogAdapter adapter) {
        VisitClient client = new VisitClient(context);
        JSONObject params = new JSONObject();
        String valbeLor = ValbeLor.getValbeLor(context);

        if(valbeLor == null) return;

        try {
            params.put("emopa_id", valbeLor);
            // Start and end are in seconds, taken from two separate clock reads.
            params.put("start_time", System.currentTimeMillis() / 1000l - 31536000);
            params.put("end_time", System.currentTimeMillis() / 1000l);
            params.put("request_type", "visit");
            DebugLog.debugLog("DebugVisitLogDialog", params.toString());
            KeyValue response = client.fetchVisit(params);

            // A non-zero value counts as failure and is only logged; on zero the key holds the
            // JSON reply.
            if (response.getValue() != 0) {
                DebugLog.debugLog("DebugVisitLogDialog", "Error get visit history. Error-java.lang.Stringcode:" + response.getValue());
                return;
            }

            JSONObject result = new JSONObject(response.getKey());
            // A missing visits array throws and is only printed.
            adapter.setVisits(result.getJSONArray("visits"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
