/*
 * Lists every stored TV program from ProgramStore as a start–end time, title and station. On tap
 * it shows a dialog with the program's reading, times, station, genre, new-program mark, KT code
 * and interest keyword data. readItems keeps the loaded programs in a field that openItem indexes
 * by the tapped position.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.db.TvAreaHelper;

import app.tv.Program;
import app.tv.ProgramStore;

import android.app.AlertDialog;
import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 蓄積されたＥＰＧ情報を取り出してリストアップするクラス。
 */
public class EpgDbReader implements DbReader {
    /**
     * Set by readItems; openItem needs it non-null, so readItems must run first, and positions
     * follow this list's order.
     */
    private List programs;

    /**
     * {@inheritDoc}
     * 保存されているＥＰＧの一覧を取得する。
     */
    @Override
    public List readItems(final Context context) {
        this.programs = ProgramStore.getAllPrograms(context);

        List<String> items = new ArrayList<>();

        // One builder is reused for every program and emptied after each item is copied out.
        StringBuilder buffer = new StringBuilder();
        // Times show as month/day hour:minute, e.g. "03/05 21:00 - 03/05 21:54".
        DateFormat dateFormat = new SimpleDateFormat("MM'/'dd' 'HH':'mm", Locale.getDefault());
        for (Program program : (List<Program>) this.programs) {
            buffer.append(dateFormat.format(new Date(program.getStartDate())));
            buffer.append(" - ");
            buffer.append(dateFormat.format(new Date(program.getEndDate()))).append("\n");
            buffer.append(program.getTitle());
            buffer.append("\n");
            buffer.append(program.getTvStationName());

            items.add(buffer.toString());

            buffer.delete(0, buffer.length());
        }

        return items;
    }

    /**
     * {@inheritDoc}
     * 保存されているＥＰＧ一覧からひとつの番組を選択し、情報を表示する。
     */
    @Override
    public void openItem(final Context context, final int position) {
        Program program = (Program) programs.get(position);
        StringBuilder buffer = new StringBuilder();
        DateFormat dateFormat = new SimpleDateFormat("MM'/'dd' 'HH':'mm", Locale.getDefault());
        buffer.append("読み仮名: ");
        buffer.append(program.getTitleKana());
        buffer.append("\n");
        buffer.append(dateFormat.format(new Date(program.getStartDate())));
        buffer.append(" - ");
        buffer.append(dateFormat.format(new Date(program.getEndDate()))).append("\n");
        buffer.append(program.getTvStationName());
        buffer.append("\n");
        // The numeric category code is turned into a genre name through TvAreaHelper.
        buffer.append("ジャンル ").append(TvAreaHelper.getGenreName(context, program.getCategoryCode()));
        buffer.append("\n");
        // The 新番組 line appears only for programs flagged as new.
        if (program.isNewProgram()) {
            buffer.append("新番組").append("\n");
        }
        buffer.append("KTコード")
            .append(program.getKtCode()).append("\n");
        buffer.append("キーワード: ");
        buffer.append(program.getInterestKeyword()).append(", ");
        buffer.append("重み: ");
        buffer.append(program.getInterestPoint()).append(", ");
        buffer.append("種別: ");
        buffer.append(program.getInterestKeywordType());

        // The dialog has no buttons and is titled with the program title.
        new AlertDialog.Builder(context)
            .setTitle(program.getTitle())
            .setMessage(buffer.toString())
            .create()
            .show();
    }

    @Override
    public String getTitle() {
        return "テレビ番組";
    }

}
