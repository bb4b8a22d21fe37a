/*
 * Fragment that hosts the care list. It sets up the toolbar as an up-enabled action bar, attaches
 * CareListAdapter to the RecyclerView and turns row callbacks into adapter actions. A row tap
 * opens the item; a checkbox tap deletes it and shows a snackbar when the row is a to-do. A button
 * asks for confirmation, then exports to-dos to the calendar, deletes items with status 1 and
 * finishes the activity. addItem, removeItem and updateItem forward to the adapter, so they need
 * onCreateView to have run first.
 */
package jp.co.welrirel.android.emopar.carelist;

import app.ui.ViewListener;

import app.db.CareListRepository;

import app.memo.CalendarHelper;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.data.CareListTodoItem;

public class CareListFragment extends Fragment {
    private CareListAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * The id is stored under "suggest_id" and passed on to the adapter. When the key is absent, -1
     * is used.
     */
    public static CareListFragment newInstance(long paramLong) {
        CareListFragment careListFragment = new CareListFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("suggest_id", paramLong);
        careListFragment.setArguments(bundle);
        return careListFragment;
    }

    void addItem(CareListTodoItem careListTodoItem) {
        this.adapter.addTodo(careListTodoItem);
    }

    void removeItem(
            long paramLong, View paramView) {

        this.adapter.removeTodo(paramLong, paramView);
    }

    void updateItem(CareListTodoItem careListTodoItem) {
        this.adapter.updateTodo(careListTodoItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {

        View view = inflater.inflate(2131558438, viewGroup, false);
        Toolbar toolbar = view.findViewById(2131363117);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
        this.recyclerView = view.findViewById(R.id.carelist_recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ViewListener viewListener = new ViewListener() {
            @Override
            public void onViewAttached(View paramAnonymousView) {
                int i = CareListFragment.this.recyclerView
                        .getChildAdapterPosition(paramAnonymousView);
                CareListFragment.this.adapter.openItem(i);
            }

            @Override
            public void onViewDetached(View paramAnonymousView) {
                int i = CareListFragment.this.recyclerView.getChildAdapterPosition(
                        paramAnonymousView);

                // The type is read before deleteItem because the removal shifts positions, and
                // reading it afterwards could describe a different row.
                int j = CareListFragment.this.adapter.getItemViewType(i);
                CareListFragment.this.adapter.deleteItem(i);
                if (j == 2) {
                    Snackbar localSnackbar = Snackbar.make(CareListFragment.this.recyclerView, 2131886448, 0);
                    localSnackbar.getView().setBackgroundColor(ContextCompat.getColor(CareListFragment.this.getActivity(), 2131099714));

                    localSnackbar.show();
                }
            }
        };
        Bundle arguments = getArguments();
        long todoId = -1;
        if ((arguments != null)) {
            if (arguments.containsKey("suggest_id")) {
                todoId = arguments.getLong("suggest_id");

            }

        }

        // The activity serves as both the Activity and the Context arguments.
        this.adapter = new CareListAdapter(getActivity(), getActivity(),

                viewListener, todoId);

        // Gives the edit dialog opened from openItem a view on which to show its snackbar.
        this.adapter.setRecyclerView(this.recyclerView);
        this.recyclerView.setAdapter(this.adapter);
        Button button = view.findViewById(2131362665);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {

                new AlertDialog.Builder(

                        CareListFragment.this.getActivity()).setMessage(2131886185)


                        .setPositiveButton(2131886186, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int) {
                                // A result of 0 is PERMISSION_GRANTED. Without calendar read
                                // permission the confirmation closes and nothing is done.
                                if (ContextCompat.checkSelfPermission(CareListFragment.this.getActivity(), "android.permission.READ_CALENDAR") == 0) {

                                    int calendarId = CalendarHelper.getCalendarId(
                                            CareListFragment.this.getActivity());
                                    CareListRepository.addTodoItemsToCalendar(
                                            CareListFragment.this.getActivity(), calendarId);

                                    // The calendar copy is made before the status-1 items are
                                    // deleted from the repository.
                                    CareListRepository.deleteTodoItemsByStatus(CareListFragment.this.getActivity(), 1);

                                    // A duration of 0 is Toast.LENGTH_SHORT. The activity finishes
                                    // right after the toast.
                                    Toast.makeText(CareListFragment.this.getActivity(), 2131886184, 0).show();
                                    CareListFragment.this.getActivity().finish();
                                }
                            }
                        }).setNegativeButton(2131886183, new DialogInterface.OnClickListener()

                        {
                            // The negative button only closes the dialog.
                            public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int)

                            {
                            }


                        }).show();
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads schedules each time the fragment resumes. This also makes the adapter's first
        // schedule list before any binding.
        this.adapter.reloadSchedules();
    }
}
