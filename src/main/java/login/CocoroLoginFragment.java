/*
 * Shows a fixed two-row list plus a title and summary pair. Tapping the first row opens a web page
 * in another app, and tapping the second asks the LoginHelper to unlink. The title and summary
 * appear only while a stored name is non-empty, and they are rechecked on every resume. The helper
 * comes from newInstance, or from the hosting activity in onStart when the field is still null.
 */
package login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroIDLoginActivity;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelper;

public class CocoroLoginFragment extends Fragment {
    private final String TAG = "CocoroIDLoginFragment";
    private final String MEMBERS_URL = "https://members.example/portal/";
    private final String TITLE_KEY   = "title";
    private final String SUMMARY_KEY = "summary";

    /**
     * Stays null when the system recreates the fragment through its no-argument constructor;
     * onStart fills it in that case.
     */
    private LoginHelper loginListener = null;
    private TextView titleView = null;
    private TextView summaryView = null;


    /**
     * The listener goes into a field rather than the arguments Bundle, so it is lost on
     * recreation, and onStart covers that gap.
     */
    public static CocoroLoginFragment newInstance(LoginHelper listener) {

        CocoroLoginFragment lf = new CocoroLoginFragment();
        lf.setListener(listener);

        return lf;
    }

    private void setListener(LoginHelper listener) {
        loginListener = listener;
    }

    /**
     * Returns early until onCreateView has assigned both views. INVISIBLE rather than GONE keeps
     * their layout space when no name is stored.
     */
    public void refreshVisibility() {
        if(titleView == null || summaryView == null) {
            return;
        }
        String name = CocoroPrefs.getCocoroName(getActivity());
        if(TextUtils.isEmpty(name) == false) {
            // The stored name is passed as the format argument of the string resource.
            titleView.setText(getString(2131887559, name));
            titleView.setVisibility(View.VISIBLE);
            summaryView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.INVISIBLE);
            summaryView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View mainView = inflater.inflate(2131558450, container, false);

        ListView lv = (ListView)mainView.findViewById(R.id.LIST);
        // The list always has exactly two rows, and getItem returns the position boxed as an
        // Integer.
        lv.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() { return 2; }

            @Override
            public Object getItem(int position) { return Integer.valueOf(position); }

            @Override
            public long getItemId(int position) { return position; }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are built only when no recycled view is offered; a recycled view is
                // returned unchanged.
                if (convertView == null) {
                    if (position == 0) {
                        convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);
                        ((TextView)convertView.findViewById(android.R.id.text1)).setText(2131887576);
                        ((TextView)convertView.findViewById(android.R.id.text2)).setText(2131887575);
                    } else if (position == 1) {
                        convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
                        ((TextView)convertView.findViewById(android.R.id.text1)).setText(2131887571);
                    }
                }
                return convertView;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (position == 0) {
                    // NEW_TASK starts the viewer in its own task. When no installed app can handle
                    // the URL, startActivity throws ActivityNotFoundException, and a toast is
                    // shown instead of a crash.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MEMBERS_URL));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), 2131886677, Toast.LENGTH_SHORT).show();
                    }
                } else if (position == 1) {
                    // Relies on onStart having set the listener, which happens before the list can
                    // be tapped.
                    loginListener.doUnlink();
                }
            }
        });

        // refreshVisibility does nothing until these two fields are set here.
        titleView = (TextView)mainView.findViewById(R.id.LOGIN_TITLE);
        summaryView = (TextView)mainView.findViewById(R.id.LOGIN_SUMMARY);

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rechecking on each resume picks up a name stored or cleared while the fragment was not
        // in front.
        refreshVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast throws ClassCastException if the host is any other activity.
        if(loginListener == null) {
            loginListener = ((CocoroIDLoginActivity)getActivity()).getLoginHelper();
        }
    }
}
