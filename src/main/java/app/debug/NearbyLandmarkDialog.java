/*
 * Chains debug dialogs for a landmark search around a given location: a form with the coordinates,
 * a radius field and a category label, a category picker opened by tapping the label, and a result
 * list. The picker stores the chosen code in selectedCode, which stays set on this instance across
 * searches; the search button parses the radius and passes location, code and radius to
 * LandmarkExplorer, whose list is shown with each entry's name and distance.
 */
package app.debug;

import app.citycode.LandmarkExplorer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;

public class NearbyLandmarkDialog {

    /**
     * Maps displayed names to the codes passed to the search, with the unspecified entry mapped to
     * null. Being a HashMap, its key order, and so the picker's order, follows hashing rather than
     * the order written here.
     */
    private static final Map CATEGORIES = new HashMap() {
        {
            put("未指定", null);
            put("駅", "1");         //駅
            put("自宅", "2");       //自宅
            put("職場", "3");       //職場
            put("有名スポット", "4");    //有名スポット
            put("グルメスポット", "5");   //グルメスポット
            put("未成年向けグルメスポット", "6"); //未成年向けグルメスポット
            put("ご当地グルメ", "7");   //ご当地グルメ
            put("飲食チェーン店", "2356"); //飲食チェーン店
            put("カフェ", "9");     //カフェ
            put("ATM", "8");        //ATM
            put("コンビニエンスストア", "2354");   //コンビニエンスストア
            put("夜景スポット", "2280");   //夜景スポット
            put("郵便局ATM", "2347");     //郵便局ATM
            put("銀行ATM", "2349");      //銀行ATM
            put("サービスエリア", "10000"); //サービスエリア
        }
    };
    /**
     * Null until a category is picked, and null again after picking the unspecified entry.
     */
    private String selectedCode = null;

    private Context context;
    private Location location;
    private LayoutInflater inflater;

    public NearbyLandmarkDialog(Context context, Location location) {
        this.context = context;
        this.location = location;
        // Used by the result adapter to create row views.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void showSearchDialog() {
        TextView locationView = new TextView(context);
        locationView.setText("現在地 " + formatLocation(location));
        locationView.setTextSize(18);

        EditText searchRangeEditText = new EditText(context);
        searchRangeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        searchRangeEditText.setHint("検索範囲を半径で指定[m]");
        // Prefills 300 meters so a search works without typing.
        searchRangeEditText.setText("300");

        TextView categoryView = new TextView(context);
        categoryView.setText("未指定");
        categoryView.setTextSize(18);
        categoryView.setOnClickListener((v) ->  {
            showCategoryPicker(categoryView, v);
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(locationView);
        content.addView(searchRangeEditText);
        content.addView(categoryView);

        // Padding in pixels: 20 on left, top and bottom, none on the right.
        content.setPadding(20, 20, 0, 20);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog = builder
                .setTitle(R.string.nearByLandmarkDialogTitle)
                .setView(content)
                .setPositiveButton(R.string.search, (dialog_, btn) -> {
                    onSearchConfirmed(searchRangeEditText, dialog_, btn);
                }).create();
        dialog.show();
    }

    private String formatLocation(Location location) {
        // Each coordinate gets three decimals in an eight character field, so 12.3456 becomes "
        // 12.346".
        return String.format(Locale.getDefault(), "(%8.3f, %8.3f)", location.getLatitude(), location.getLongitude());
    }

    private void showCategoryPicker(TextView categoryView, View _v) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context,
                android.R.layout.simple_list_item_activated_1,
                (String[]) CATEGORIES.keySet().toArray(new String[1])
        );
        ListView listView = new ListView(context);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("ジャンル選択")
                .setView(listView)
                .create();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((p, v, position, id) ->  {
            onCategorySelected(categoryView, dialog, p, v, position, id);
        });
        dialog.show();
    }

    private void onCategorySelected(TextView categoryView, AlertDialog dialog, AdapterView<?> p, View _v, int position, long id) {
        String categoryName = (String) p.getItemAtPosition(position);
        categoryView.setText(categoryName);
        // The code is looked up by the displayed name, so picking the unspecified entry resets it
        // to null.
        selectedCode = (String) CATEGORIES.get(categoryName);
        dialog.dismiss();
    }

    private void onSearchConfirmed(EditText searchRangeEditText, DialogInterface dialog_, int btn) {
        LandmarkExplorer explorer = new LandmarkExplorer(context);
        int searchRange;
        try {
            // The field takes digits only, but an empty field or a value beyond int range still
            // fails to parse and shows the error dialog instead of searching.
            searchRange = Integer.parseInt(searchRangeEditText.getText().toString());
        } catch (NumberFormatException e) {
            showError(context, "エラー", "数値を入力してください");
            return;
        }

        // The radius goes in as typed, in meters per the field's hint, with a null code when no
        // category is chosen.
        List landmarks = explorer.findLandmarksSorted(location, selectedCode, searchRange);
        showLandmarks(context, landmarks);
    }

    private void showLandmarks(Context context, List landmarks) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        ListView content = new ListView(context);
        LandmarkDistanceAdapter adapter = new LandmarkDistanceAdapter(landmarks);
        content.setAdapter(adapter);

        builder.setTitle("周辺施設");
        builder.setView(content);
        Dialog dialog = builder.create();
        content.setOnItemClickListener((p, v, position, id) ->  {
            onLandmarkClicked(adapter, dialog, p, v, position, id);
        });
        dialog.show();
    }

    private void onLandmarkClicked(LandmarkDistanceAdapter adapter, Dialog dialog, AdapterView<?> p, View _v, int position, long id) {
    }

    private void showError(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    private class LandmarkDistanceAdapter extends BaseAdapter {

        /**
         * Holds the list given by the search; each row reads name and distance from it by
         * position.
         */
        private List<LandmarkDistanceData> items;

        private LandmarkDistanceAdapter(List items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position > items.size()) return null;
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is passed and inflates the two-line layout only
            // otherwise.
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }

            TextView itemName = (TextView) convertView.findViewById(android.R.id.text1);
            itemName.setText(items.get(position).getName());

            float distance = items.get(position).getDistance();
            String unit = "m";
            // Distances above 1000 are shown in kilometers: 1500 becomes " 1.5 km", while exactly
            // 1000 stays "1000.0 m".
            if (distance > 1000) {
                distance /= 1000;
                unit = "km";
            }

            // Uses the default locale, and %n adds a line separator after the unit.
            String drawDistance = String.format("%4.1f %s%n", distance, unit);
            TextView itemDistance = (TextView) convertView.findViewById(android.R.id.text2);
            itemDistance.setText(drawDistance);
            return convertView;
        }
    }
}
