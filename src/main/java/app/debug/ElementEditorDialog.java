/*
 * Builds a debug dialog, entirely in code, for adding test entries to the element store and
 * running maintenance actions. show puts rows and buttons into one vertical layout. A mode spinner
 * switches between two entry forms by toggling row visibility, and it sets the mode field that
 * saveEntry later branches on. The row and text-field fields are shared by show, the spinner
 * listener and saveEntry, so show must run before either of the others. Each other button hands
 * off to a small handler that calls a repository, updater, server-mode switch or download task,
 * then reports with a toast.
 */
package app.debug;

import app.db.MyElementRepository;
import app.db.SharedDataStore;

import app.download3.MyElementDownloadTask;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.welrirel.android.environment.db.contact.MyElement;
import jp.co.welrirel.android.environment.db.data.MyElementData;
import jp.co.welrirel.android.environment.db.data.MyElementKeyword;

import app.element.ElementUpdater;

import app.server.ServerMode;

public class ElementEditorDialog {
    private Context context;

    /**
     * These are constant variables, so saveEntry can use them as switch case labels. They also
     * index the mode spinner's label array: baseMode 0 picks the first label and spreadMode 1 the
     * second, which is how saveEntry prints modeList[mode].
     */
    private final int baseMode = 0;
    private final int spreadMode = 1;
    /**
     * The current form, set to baseMode by the constructor, changed only by the mode spinner
     * listener and read by saveEntry.
     */
    private int mode;

    /**
     * Assigned in show before the dialog is shown. The mode listener is registered before they
     * are built but only fires after the dialog is laid out.
     */
    private LinearLayout keywordRow, typeRow ,wordRow, categoryRow, weightRow, expiryRow;
    /**
     * keywordEdit is the field saveEntry checks and stores in both modes; wordEdit is read only in
     * spread mode.
     */
    private EditText keywordEdit, wordEdit;

    /**
     * Keeps the context used for every view, dialog and toast and starts in base mode; no view
     * exists until show runs.
     */
    public ElementEditorDialog(Context ctx) {
        context = ctx;
        mode = baseMode;
    }


    /**
     * Builds every row and wires its listeners, then adds rows in a fixed order: mode, the
     * base-mode rows, the spread-only rows, and the action buttons. The dialog's own negative
     * button only closes it.
     */
    public void show() {
        LinearLayout baseLayout = new LinearLayout(context);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setPadding(10,20,10,20);
        baseLayout.setGravity(Gravity.CENTER);

        // 種別選択
        LinearLayout modeRow = new LinearLayout(context);
        TextView modelabel = new TextView(context);
        modelabel.setText("種別：");

        final Spinner modeSpinner = new Spinner(context);
        final String[] modeList = new String[] {"ベースワード","拡散ワード"};

        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, modeList);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(modeAdapter);

        modeRow.addView(modelabel);
        modeRow.addView(modeSpinner);

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the spinner's current position rather than the position argument; for a
                // selection event the two are the same.
                switch (modeSpinner.getSelectedItemPosition()) {
                    case 0:
                        // Base mode hides word, type and weight and shows expiry. The category and
                        // keyword rows stay visible in both modes.
                        mode = baseMode;
                        wordRow.setVisibility(View.GONE);
                        typeRow.setVisibility(View.GONE);
                        weightRow.setVisibility(View.GONE);
                        expiryRow.setVisibility(View.VISIBLE);
                        keywordEdit.setText("");
                        break;

                    case 1:
                        mode = spreadMode;
                        wordRow.setVisibility(View.VISIBLE);
                        typeRow.setVisibility(View.VISIBLE);
                        weightRow.setVisibility(View.VISIBLE);
                        expiryRow.setVisibility(View.GONE);
                        // Copies the typed text into the word field before clearing the keyword
                        // field, so a phrase typed in base mode moves to the second field when
                        // switching to spread mode.
                        wordEdit.setText(keywordEdit.getText());
                        keywordEdit.setText("");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // ワード入力
        keywordRow = new LinearLayout(context);
        TextView label = new TextView(context);
        label.setText("ワード：");

        keywordEdit = new EditText(context);
        keywordEdit.setHint("例)東京に行く");

        keywordRow.addView(label);
        keywordRow.addView(keywordEdit);

        // 種別選択
        typeRow = new LinearLayout(context);
        TextView typeLabel = new TextView(context);
        typeLabel.setText("タイプ：");

        final Spinner typeSpinner = new Spinner(context);
        // The selected position (0 to 2) is stored as the keyword type, so this array's order
        // fixes the stored numbers.
        final String[] typeList = new String[] {"TYPE_BASE","TYPE_WORD","TYPE_CLASS"};

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, typeList);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);

        typeRow.addView(typeLabel);
        typeRow.addView(typeSpinner);

        // ベースワード選択
        wordRow = new LinearLayout(context);
        TextView wordLabel = new TextView(context);
        wordLabel.setText("ワード：");

        wordEdit = new EditText(context);
        wordEdit.setHint("例)東京に行く");

        wordRow.addView(wordLabel);
        wordRow.addView(wordEdit);

        // カテゴリー入力
        categoryRow = new LinearLayout(context);
        TextView label2 = new TextView(context);
        label2.setText("カテゴリ：");

        final Spinner categorySpinner = new Spinner(context);
        // The selected string itself is passed to the repository as the category.
        final String[] elementList = new String[] {"emomemo","schedule","homecountry","season","photo","search"};

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, elementList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(spinnerAdapter);

        categoryRow.addView(label2);
        categoryRow.addView(categorySpinner);

        // 重み入力
        weightRow = new LinearLayout(context);
        TextView weightLabel = new TextView(context);
        weightLabel.setText("重み：");

        EditText weightEdit = new EditText(context);
        // Starts at 100. If the field is emptied, saveEntry returns in spread mode without
        // storing.
        weightEdit.setText("100");
        weightEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        weightRow.addView(weightLabel);
        weightRow.addView(weightEdit);

        // 有効期限入力
        expiryRow = new LinearLayout(context);
        TextView expiryLabel = new TextView(context);
        expiryLabel.setText("有効期限：");


        EditText expiryEdit = new EditText(context);
        // The hint shows the current time in milliseconds as a sample value, because saveEntry
        // parses this field with Long.parseLong.
        expiryEdit.setHint("例)" + System.currentTimeMillis());
        expiryEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        expiryRow.addView(expiryLabel);
        expiryRow.addView(expiryEdit);

        // 追加ボタン
        Button btnAdd = new Button(context);
        btnAdd.setText("追加");
        // The locals of show are captured here, so saveEntry reads their text and selections as
        // they are at click time.
        btnAdd.setOnClickListener(v -> saveEntry(expiryEdit, categorySpinner,
                weightEdit, typeSpinner, modeList, v));

        // 全消去ボタン
        Button btnDeleteAll = new Button(context);
        btnDeleteAll.setText("全消去");
        btnDeleteAll.setOnClickListener(this::deleteAll);

        // My要素ロードボタン
        Button btnRegisterElements = new Button(context);
        btnRegisterElements.setText("My要素 更新");
        btnRegisterElements.setOnClickListener(this::registerElements);

        // キーワードロードボタン
        Button btnUpdateKeyword = new Button(context);
        btnUpdateKeyword.setText("キーワード更新");
        btnUpdateKeyword.setOnClickListener(this::updateKeywords);

        // サーバー切替ボタン
        Button btnServerChange = new Button(context);
        // The label reflects the server mode when the dialog is built; toggleServer updates it
        // after each switch.
        btnServerChange.setText("サーバー切替：現在 "
                + (ServerMode.isCommercial() ? "商用" : "検証用"));
        btnServerChange.setOnClickListener(v -> toggleServer(btnServerChange, v));

        // サーバー接続ボタン
        Button btnServerConnect = new Button(context);
        btnServerConnect.setText("サーバーに接続");
        btnServerConnect.setOnClickListener(this::connectServer);

        baseLayout.addView(modeRow);
        baseLayout.addView(keywordRow); //ワード
        baseLayout.addView(categoryRow); //カテゴリ
        baseLayout.addView(expiryRow); //期限

        baseLayout.addView(wordRow); //ベースワード
        baseLayout.addView(weightRow); //重み
        baseLayout.addView(typeRow); //タイプ

        baseLayout.addView(btnAdd);
        baseLayout.addView(btnDeleteAll);
        baseLayout.addView(btnRegisterElements);
        baseLayout.addView(btnUpdateKeyword);
        baseLayout.addView(btnServerChange);
        baseLayout.addView(btnServerConnect);

        new AlertDialog.Builder(context)
                .setView(baseLayout)
                .setNegativeButton("閉じる", null)
                .create()
                .show();
    }

    /**
     * Stores nothing when the keyword field is empty. Base mode inserts an element through
     * insertElementIfAbsent. Spread mode inserts a keyword, or returns without a toast when the
     * weight field is empty.
     */
    private void saveEntry(EditText expiryEdit, Spinner categorySpinner,
                           EditText weightEdit, Spinner typeSpinner, String[] modeList, View v) {
        String word = keywordEdit.getText().toString();
        if (!word.isEmpty()) {
            switch (mode) {
                case baseMode:
                    String expiryStr = expiryEdit.getText().toString();
                    if (expiryStr.isEmpty()) {
                        // With an empty expiry field, the two-argument MyElementData constructor
                        // is used, which takes no expiry.
                        MyElementRepository.insertElementIfAbsent(context, new MyElementData(
                                keywordEdit.getText().toString(),
                                categorySpinner.getSelectedItem().toString())
                        );
                    } else {
                        // A non-empty expiry is parsed as a long and passed as the third argument.
                        MyElementRepository.insertElementIfAbsent(context, new MyElementData(
                                keywordEdit.getText().toString(),
                                categorySpinner.getSelectedItem().toString(),
                                Long.parseLong(expiryEdit.getText().toString()))
                        );
                    }
                    break;
                case spreadMode:
                    String weightStr = weightEdit.getText().toString();
                    if (weightStr.isEmpty()) {
                        return;
                    }
                    // The last argument is the type spinner index; for example, selecting
                    // TYPE_CLASS passes 2.
                    MyElementRepository.insertKeyword(context, new MyElementKeyword(
                            keywordEdit.getText().toString(),
                            categorySpinner.getSelectedItem().toString(),
                            wordEdit.getText().toString(),
                            Integer.parseInt(weightEdit.getText().toString()),
                            typeSpinner.getSelectedItemPosition())
                    );
            }

            // Reached after either insert call. The label comes from the mode index; for example,
            // mode 1 prints the second spinner label.
            Toast.makeText(context, modeList[mode] + "を登録しました", Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteAll(View v) {
        // Null selection arguments delete every row under each of the two content URIs. The toast
        // is shown regardless of how many rows were removed.
        context.getContentResolver().delete(MyElement.URI_MYELEMENT_BASE,null,null);
        context.getContentResolver().delete(MyElement.URI_MYELEMENT_KEYWORD,null,null);
        Toast.makeText(context, "削除しました", Toast.LENGTH_SHORT).show();
    }

    private void registerElements(View v) {
        // Runs the updater on the calling thread and then shows the toast.
        ElementUpdater.updateElements(context);
        Toast.makeText(context, "登録しました", Toast.LENGTH_SHORT).show();
    }

    private void updateKeywords(View v) {
        // Runs keyword generation on the calling thread and then shows the toast.
        ElementUpdater.generateKeywords(context);
        Toast.makeText(context, "更新しました", Toast.LENGTH_SHORT).show();
    }

    private void toggleServer(Button button, View v) {
        // Flips the commercial flag, then reads it back, so the toast and label show the state in
        // effect after the set.
        ServerMode.setCommercial(!ServerMode.isCommercial());
        String mode = ServerMode.isCommercial() ? "商用" : "検証用";

        Toast.makeText(context, mode + "サーバーに変更しました", Toast.LENGTH_SHORT).show();
        button.setText("サーバー切替：現在 " + mode);
    }

    private void connectServer(View v) {
        long currentTime = System.currentTimeMillis();
        // Writes one millisecond before now under this key before creating the download task.
        SharedDataStore.putLong(context, "limit_jetrun_access_time", currentTime - 1);

        MyElementDownloadTask task = new MyElementDownloadTask(context,null);
        Toast.makeText(context, "サーバーに接続しました", Toast.LENGTH_SHORT).show();
        // execute runs on a new plain thread, so the toast above is shown without waiting for the
        // task.
        new Thread(task::execute).start();
    }
}
