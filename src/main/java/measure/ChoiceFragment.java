/*
 * Shows a layout with a pairing button and reports a press as choice 1 to a ChoiceListener set
 * through newInstance or setListener.
 */
package measure;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.welrirel.android.emopar.R;

public class ChoiceFragment extends Fragment {
    /**
     * Held only in this field, so a fragment re-created by the framework has no listener until
     * setListener is called again.
     */
    private ChoiceListener listener;

    public interface ChoiceListener {
        void onChoice(int i);
    }

    public void setListener(ChoiceListener choiceListener) {
        this.listener = choiceListener;
    }

    public void notifyChoice(int i) {
        ChoiceListener choiceListener = this.listener;
        // With no listener set the choice is dropped.
        if (choiceListener != null) {
            choiceListener.onChoice(i);
        }
    }

    public static ChoiceFragment newInstance(ChoiceListener choiceListener) {
        ChoiceFragment choiceFragment = new ChoiceFragment();
        choiceFragment.setListener(choiceListener);
        return choiceFragment;
    }

    @Override // android.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the container adds the returned view itself.
        View inflate = layoutInflater.inflate(R.layout.psl_fragment_choice, viewGroup, false);
        inflate.findViewById(R.id.ble_pair_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ChoiceFragment.this.onChoiceClicked(view);
            }
        });
        return inflate;
    }

    private void onChoiceClicked(View view) {
        notifyChoice(1);
    }
}
