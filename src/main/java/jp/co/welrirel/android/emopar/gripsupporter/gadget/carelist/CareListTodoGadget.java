package jp.co.welrirel.android.emopar.gripsupporter.gadget.carelist;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.ArrayList;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

/**
 * ケアリストTODOガジェット
 */
public class CareListTodoGadget extends SupporterGadget {

    /**
     * Null before the first onResume and whenever no items are stored, so createViews then returns
     * null.
     */
    private RemoteViews todoViews = null;

	public CareListTodoGadget(Context context) {
		super(context);
	}

	/*
	 * @see jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		RemoteViews views = null;
		String equalTitle = "ToDo";
		String titleStr = "";
		String title2Str = "";
		String title3Str = "";
		String title4Str = "";
		String[] todoExp = AppPreferences.getInstance().getStringArray("CareListExpiredTodoListGadgetKey");
		String[] todo = AppPreferences.getInstance().getStringArray("CareListTodoListGadgetKey");
		// Expired items are added first, so they fill the leading slots of the card.
		ArrayList<String> todos = new ArrayList<String>();
		if(todoExp != null){
			for (String todoString : todoExp) {
				todos.add(todoString);
			}
		}
        if(todo != null){
            for (String todoString : todo) {
                todos.add(todoString);
            }
        }
		// With no items, setViews receives null views and an empty subtitle.
		if(todos.size() == 0){
			views = null;
	        todoViews = null;
		} else if(todos.size() == 2){
			// For a single item the first string is the title, with " To Do" appended unless it
			// already ends with it; e.g. "Shopping" becomes "Shopping To Do".
			if (!todos.get(0).endsWith("To Do")) {
				titleStr = todos.get(0) + " To Do";
			} else {
				titleStr = todos.get(0);
			}
			title2Str = todos.get(1);
			views = RemoteViewsProvider.createTitled(getContext(), null,
					"", titleStr, "", title2Str);
	        todoViews = RemoteViewsProvider.createTitled(getContext(), null,
                    "", titleStr, "", title2Str);
		} else if(todos.size() == 4){
			titleStr = todos.get(0);
			title2Str = todos.get(1);
			title3Str = todos.get(2);
			title4Str = todos.get(3);
			views = RemoteViewsProvider.createDefaultViews(getContext(), "", titleStr, null, title2Str, "ほか 1件", "");
			todoViews = RemoteViewsProvider.createFiveLine(getContext(), titleStr, title2Str, title3Str, title4Str, "");
		} else {
			titleStr = todos.get(0);
			title2Str = todos.get(1);
			title3Str = todos.get(2);
			title4Str = todos.get(3);
			// Example: eight strings are four items, giving "ほか 3件" on the compact card and "ほか
			// 2件" under the two items shown on the five-line card.
			int arrayLength = (todos.size() / 2) - 1;
			views = RemoteViewsProvider.createDefaultViews(getContext(), "", titleStr, null, title2Str, "ほか " + arrayLength + "件", "");
			todoViews = RemoteViewsProvider.createFiveLine(getContext(), titleStr, title2Str, title3Str, title4Str, "ほか " + (arrayLength - 1) + "件");
		}
		setViews(views, equalTitle, title2Str);
	}

	@Override
	protected String getFullScreenWallpaper() {
		return "fullscreen/fullscreen_wallpaper_todo.webp";
	}

	/*
	 * @see jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget#getClassName()
	 */
	@Override
	public String getClassName() {
		return "CareListTodoPlanner";
	}

	/*
	 * @see jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget#getGadgetName()
	 */
	@Override
	public String getGadgetName() {
		return "CareListTodoPlanner";
	}

	@Override
	protected int getIconResId() {
		return 2131231466;
	}

	@Override
	protected RemoteViews createViews() {
		return todoViews;
	}

    @Override
    public Intent getIntent() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Always opens the same care-list activity, independent of the items shown.
        intent.setClassName("jp.co.welrirel.android.emopar",
        		"jp.co.welrirel.android.emopar.carelist.SimpleCareListActivity");
        return intent;
    }

    /*
     * @see jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget#isTransparent()
     */
    @Override
    protected boolean isTransparent() {
    	// 透明処理を無効化
        return false;
    }
}
