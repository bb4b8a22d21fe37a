/*
 * RecyclerView adapter that shows one list made of schedule rows, then to-do rows, then one
 * trailing footer row. getItemViewType maps a position to its section (1 schedule, 2 to-do, 5
 * footer), and resolveIndex turns the position into an index within that section's list. To-dos
 * are loaded from CareListRepository at construction. Schedules are assigned only in
 * reloadSchedules, so that call must come before the list is sized or bound; the fragment makes it
 * in onResume. A tap on a row goes to listener.onViewAttached and a tap on a to-do checkbox goes
 * to onViewDetached, which the fragment turns back into openItem and deleteItem calls.
 */
package jp.co.welrirel.android.emopar.carelist;

import app.ui.ViewListener;

import app.db.CareListRepository;

import app.util.DebugLog;

import app.timeline.DatedLabel;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.brain.planner.carelist.CareListUtil;
import jp.co.welrirel.android.emopar.deck.CareListBubbleData;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.DelayedIntentSender;
import jp.co.welrirel.android.environment.db.data.CareListTodoItem;

class CareListAdapter extends RecyclerView.Adapter<CareListAdapter.ItemViewHolder> {
    private final Activity activity;
    private final Context context;
    private final ViewListener listener;
    private List scheduleItems;
    private List todoItems;
    private View recyclerView;

    public CareListAdapter(Activity activity,

                           Context context, ViewListener listener, long paramLong) {

        this.activity = activity;
        this.context = context;
        this.listener = listener;
        this.todoItems =

                CareListRepository.getTodoItems(context);
    }

    /**
     * With 3 schedules and 2 to-dos, position 1 gives schedule index 1, position 4 gives to-do
     * index 1, and position 5 (the footer) gives -1.
     */
    private int resolveIndex(int paramInt) {
        int i = this.scheduleItems.size();
        int j = this.todoItems.size();
        String str;
        if (paramInt < i) {
            str = "スケジュール";
        } else if (paramInt < i + j) {

            str = "TODO";
            paramInt -= i;
        } else {
            str = "エラー";
            paramInt = -1;
        }
        DebugLog.debugLog("CareListRecyclerAdapter", str + ", index=" + paramInt);
        return paramInt;
    }

    void addTodo(CareListTodoItem careListTodoItem) {
        this.todoItems.add(careListTodoItem);
        // The new item is the last to-do, just above the footer. For example, with 3 schedules and
        // 3 to-dos after the add, the notified position is 5.
        notifyItemInserted(
                this.scheduleItems

                        .size() + this.todoItems.size() - 1);
    }

    /**
     * Finds the first to-do with a matching id by a linear search. If no id matches, nothing is
     * removed and nothing is notified.
     */
    void removeTodo(long paramLong, View paramView) {

        for (int i = 0; ; i++) {
            if (i >= this.todoItems.size()) {
                break;
            }
            if (((CareListTodoItem) this.todoItems.get(i)).getId() == paramLong) {

                this.todoItems.remove(i);
                // The adapter position is the schedule count plus the to-do index, because
                // schedules come first.
                notifyItemRemoved(
                        this.scheduleItems

                                .size() + i);

                return;
            }
        }
    }

    public int getItemCount() {
        // The extra 1 is the footer row that follows the to-dos.
        return this.scheduleItems.size() + this.todoItems.size() + 1;
    }

    public int getItemViewType(int paramInt) {
        int i = this.scheduleItems.size();
        int j = this.todoItems.size();
        if (paramInt < i) {
            return 1;
        }
        if (paramInt < i + j) {
            return 2;

        }



        if (paramInt == i + j) {
            return 5;
        }
        // Any position past the footer gets -1, which onCreateViewHolder handles with its fallback
        // layout.
        return -1;


    }

    public void bindItem(ItemViewHolder itemViewHolder,

                         int position) {
        // The view type must be read before the position is rewritten, because the
        // section-relative index no longer shows which list it belongs to.
        int i = getItemViewType(position);
        position = resolveIndex(position);
        if (i == 1) {
            DatedLabel datedLabel = (DatedLabel) this.scheduleItems.get(position);
            ScheduleViewHolder scheduleViewHolder =

                    (ScheduleViewHolder) itemViewHolder;
            scheduleViewHolder.titleView.setText(datedLabel.getTitle());
            CharSequence charSequence;
            // A starred schedule shows a fixed string resource in place of its time. Other
            // schedules show hour and minutes with no leading zero on the hour, such as 21:30.
            if (datedLabel.isStarred()) {

                charSequence = this.context.getText(2131886143);
            } else {
                charSequence = DateFormat.format("k:mm", datedLabel.getTimestamp());
            }
            scheduleViewHolder.timeView.setText(charSequence);
        } else if (i == 2) {
            CareListTodoItem careListTodoItem = (CareListTodoItem) this.todoItems.get(position);
            TodoViewHolder todoViewHolder = (TodoViewHolder) itemViewHolder;
            // Rows are recycled, so the checkbox is reset to unchecked on every bind.
            todoViewHolder.checkBox.setChecked(false);

            // The row's root view is passed so that the fragment can look up its adapter position
            // at click time.
            todoViewHolder.checkBox.setOnClickListener(view -> CareListAdapter.this.listener.onViewDetached(itemViewHolder.rootView));

            todoViewHolder.titleView.setText(careListTodoItem.getTitle());
            long l = careListTodoItem.getLimitTimestamp();
            String dateTime = "";
            // A limit of 0 or less means no deadline and leaves the time text empty. Otherwise
            // every "まで" is removed from the formatted deadline.
            if (l > 0L) {
                dateTime = CareListBubbleData.formatDeadline(
                        l).replace("まで", "");

            }
            todoViewHolder.timeView.setText(dateTime);

        }
    }

    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view =
                    LayoutInflater.from(parent.getContext()).inflate(2131558443, parent, false);
            return new ScheduleViewHolder(view);
        }

        if (viewType == 2) {
            View view =
                    LayoutInflater.from(parent.getContext()).inflate(2131558444, parent, false);
            return new TodoViewHolder(view);
        }


        // The footer and any unknown type both get a plain ItemViewHolder, but each is inflated
        // from a different layout.
        if (viewType == 5) {
            View view =
                    LayoutInflater.from(parent.getContext()).inflate(2131558441, parent, false);
            return new ItemViewHolder(view);
        }



        View view = LayoutInflater.from(parent.getContext()).inflate(2131558442, parent, false);


        return new ItemViewHolder(view);
    }

    void openItem(int paramInt) {
        int i = getItemViewType(paramInt);

        paramInt = resolveIndex(paramInt);
        Intent intent;
        // For a schedule, the intent views the calendar content URI with a "time/<timestamp>"
        // path, and beginTime and endTime are passed as extras.
        if (i == 1) {
            DatedLabel dateLabel = (DatedLabel) this.scheduleItems.get(paramInt);

            Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
            builder.appendPath("time");
            ContentUris.appendId(builder, dateLabel.getTimestamp());
            intent = new Intent("android.intent.action.VIEW").setData(builder.build());


            // The keyguard-dismiss flag is set on the host window before the calendar is started.
            this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            intent.putExtra("beginTime", dateLabel.getTimestamp());
            intent.putExtra("endTime", dateLabel.getCount());

            // When the host was opened from the lock screen, the calendar intent is wrapped by
            // DelayedIntentSender instead of being started directly.
            if ((this.activity instanceof SimpleCareListActivity)) {
                if (((SimpleCareListActivity) this.activity).isFromLock()) {
                    intent = DelayedIntentSender.createTypedDelayedIntent(
                            this.activity, intent, "CareList", dateLabel.getTitle(), true, true, "carelist");


                }


            }


            this.activity.startActivity(intent);
        } else if (i == 2) {
            // For a to-do, tapping opens the edit dialog. It has no remove anchor, and it shows
            // its delete snackbar over the list view.
            CareListTodoDialog dialog = CareListTodoDialog.newInstance(

                    (CareListTodoItem) this.todoItems.get(paramInt));
            dialog.setRemoveAnchor(null);

            dialog.setSnackbarAnchor(this.recyclerView);

            dialog.show(activity.getFragmentManager(), "EDIT_DIALOG");
        }
    }

    void deleteItem(int position) {
        int i = getItemViewType(position);

        int index =

                resolveIndex(position);

        // A to-do whose type ends with "guide" is deleted from the repository; any other to-do
        // only has its status set to 2. Either way it leaves the in-memory list.
        if (i == 2) {
            CareListTodoItem careListTodoItem = (CareListTodoItem) this.todoItems.get(index);

            String str = careListTodoItem.getType();
            if ((str != null) && (str.endsWith("guide"))) {

                CareListRepository.deleteTodoItem(
                        this.context, careListTodoItem.getId());
            } else {

                CareListRepository.updateTodoStatus(this.context,
                        careListTodoItem.getId(), 2);
            }
            this.todoItems.remove(index);
        }


        // The notification uses the original adapter position, not the section index.
        notifyItemRemoved(position);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    void reloadSchedules() {

        this.scheduleItems = CareListUtil.getScheduleItems(
                this.activity, 0);
        notifyDataSetChanged();
    }

    /**
     * Copies only the title and limit into the in-memory item with the same id, then refreshes the
     * whole list. An unknown id changes nothing.
     */
    void updateTodo(CareListTodoItem careListTodoItem) {
        for (int i = 0; i < this.todoItems.size(); i++) {
            CareListTodoItem currentTodo = (CareListTodoItem) this.todoItems.get(i);
            if (currentTodo.getId() == careListTodoItem.getId()) {
                currentTodo.setTitle(careListTodoItem.getTitle());
                currentTodo.setLimitTimestamp(careListTodoItem.getLimitTimestamp());
                notifyDataSetChanged();
                break;
            }

        }

    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
        bindItem(itemViewHolder, position);
    }

    /**
     * Base holder for every row type; its constructor routes a tap on the whole row to
     * listener.onViewAttached.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        View rootView;

        ItemViewHolder(View rootView) {

            super(rootView);
            this.rootView = rootView;
            rootView.setOnClickListener(

                    new View.OnClickListener() {
                        public void onClick(View paramAnonymousView) {
                            CareListAdapter.this.listener.onViewAttached(
                                    paramAnonymousView);
                        }
                    });
        }
    }

    private class ScheduleViewHolder extends ItemViewHolder {
        TextView titleView;
        TextView timeView;

        ScheduleViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.schedule_title);
            this.timeView = view.findViewById(R.id.schedule_time);
        }
    }

    private class TodoViewHolder extends ItemViewHolder {
        AppCompatCheckBox checkBox;
        TextView titleView;
        TextView timeView;

        TodoViewHolder(View view) {
            super(view);
            this.checkBox = view.findViewById(2131361989);
            this.titleView = view.findViewById(2131361993);
            this.timeView = view.findViewById(2131361991);
        }

    }
}
