/*
 * Builds the home step of a setup wizard as a stack of cards. Each card comes from a consent group
 * id and holds a three-column grid backed by a CardAdapter over the shared card list.
 * mCardAdapters maps each grid to its adapter, so an item view's parent leads back to its card.
 * Entering focus refreshes the greeting and rebinds every card except the history card. Toggling
 * an item stores its state in default preferences, or for the history card in the finance slot
 * manager, and long-pressing a history item offers its removal. validate starts fortune content on
 * a worker thread when consent is complete and never blocks the step.
 */
package app.home;

import app.consent.ConsentItem;
import app.consent.ConsentPreference;
import app.consent.ConsentPreferenceManager;
import app.db.FinanceDao;
import app.device.MaterialDialogs;
import app.download3.FortuneContents;
import app.finance.FinancePreferenceManager;
import app.settings.ProfileSettingFragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.planner.fortunetelling.FortuneTellingPlanner;
import jp.co.welrirel.android.emopar.preference.SettingTopicsTVArea;
import jp.co.welrirel.android.emopar.util.app.MobileStepper;

public class HomeFragment extends Fragment
        implements CardAdapter.LongClickListener,
                    CardAdapter.ToggleListener,
                    View.OnClickListener,
                    MobileStepper.FocusListener,
                    MobileStepper.StepValidator {

    /**
     * Shared by every adapter; onFocusEnter clears and reloads it because loadCards only appends.
     */
    private final CardAdapter.CardList mCardList = new CardAdapter.CardList();
    /**
     * Keyed by RecyclerView; insertion order follows card creation, so animations and rebinds run
     * top to bottom.
     */
    private final LinkedHashMap mCardAdapters = new LinkedHashMap();

    private View mRootView;
    private ImageButton mToggleBtn;
    private String mNickname;
    private long mBirthdayMs;
    private FinancePreferenceManager mHistoryManager;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup group, Bundle savedInstanceState) {
        mRootView = layoutInflater.inflate(R.layout.fragment_startup_home, null);
        ViewGroup container = mRootView.findViewById(R.id.card_container);
        // Must run before getCardIds, since the ids come from the loaded list.
        loadCards(mCardList);
        Set cardIds = mCardList.getCardIds();

        Resources res = getResources();
        for (Object obj : cardIds) {
            int cardId = (Integer) obj;
            CardView cardView = (CardView) layoutInflater.inflate(R.layout.item_card, container, false);
            cardView.setId(cardId);

            ((TextView) cardView.findViewById(R.id.card_title)).setText(res.getString(cardId));

            // Only this card gets the overflow button; onClick identifies it by reference through
            // mToggleBtn.
            if (cardId == R.string.startup_home_card_your) {
                mToggleBtn = cardView.findViewById(R.id.card_toggle_more);
                mToggleBtn.setVisibility(View.VISIBLE);
                mToggleBtn.setOnClickListener(this);
            }

            CardAdapter adapter = new CardAdapter(requireContext(), mCardList, cardId);
            adapter.setLongClickListener(this);
            adapter.setToggleListener(this);

            RecyclerView recycler = cardView.findViewById(R.id.card_list);
            recycler.setAdapter(adapter);
            recycler.setLayoutManager(new GridLayoutManager(requireContext(), 3, RecyclerView.VERTICAL, false));
            container.addView(cardView);
            // Keyed by the recycler so getAdapterForView can find an adapter from an item view's
            // parent.
            mCardAdapters.put(recycler, adapter);
        }

        // toggleCard and removeCard use this manager, so they depend on onCreateView having run
        // first.
        mHistoryManager = new FinancePreferenceManager(getActivity());
        return mRootView;
    }

    @Override
    public void onFocusExit() {
    }

    @Override
    public void onFocusEnter() {
        String savedSex = ProfileSettingFragment.getSavedSex(getActivity());
        long birthdayMs = ProfileSettingFragment.getSavedBirthday(getActivity());
        TextView title = mRootView.findViewById(R.id.startup_home_message);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Resources res = getResources();
        long daysAgo = ProfileSetupFragment.yearsSince(birthdayMs);
        String label = ProfileSetupFragment.getCategoryLabel(getActivity(), savedSex);

        String fallback = getString(R.string.startup_home_your_nickname_dummy);
        String displayName = prefs.getString("preference_your_nickname", fallback);

        // The title is an HTML-formatted string with three arguments: the age in years from
        // ProfileSetupFragment.yearsSince, the category label, and the nickname. The dummy string
        // is used when no nickname has been saved.
        title.setText(Html.fromHtml(res.getString(R.string.startup_home_select, daysAgo, label, displayName)));

        // Cleared first so repeated focus entries do not pile up duplicate cards.
        mCardList.clear();
        loadCards(mCardList);

        for (Object obj : mCardAdapters.values()) {
            CardAdapter adapter = (CardAdapter) obj;
            int cardId = adapter.getCardId();
            // The history card keeps its own items and is not rebound here.
            if (cardId != R.string.startup_home_card_history) {
                adapter.bindCards(requireContext(), mCardList, cardId);
            }
        }

        // Remember the profile values currently shown
        String previousSex = mNickname;
        // Stores the current values when none are stored yet, when the stored birthday is 0, or
        // when either value differs; mNickname holds the saved sex value here.
        if (previousSex == null || mBirthdayMs == 0L || !savedSex.equals(previousSex) || birthdayMs != mBirthdayMs) {
            mNickname = savedSex;
            mBirthdayMs = birthdayMs;
        }

        for (Object key : mCardAdapters.keySet()) {
            runLayoutAnimation((RecyclerView) key);
        }
    }

    @Override
    public void onCardToggled(View view, CardAdapter.CardItem item) {
        toggleCard(view, item);
    }

    @Override
    public boolean onCardLongClick(View view, CardAdapter.CardItem item) {
        // Long-press is handled only on the history card; returning false elsewhere leaves the
        // event unconsumed.
        if (!isFixedCard(view)) {
            return false;
        }
        CardAdapter.FinanceCard card = (CardAdapter.FinanceCard) item;
        // Placeholder slots have nothing to remove.
        if (card.isPlaceholder()) {
            return false;
        }
        showRemoveDialog(card);
        return true;
    }

    /**
     * For each group id, every item of every preference in that group is added under the group id,
     * with its checked state read from default preferences.
     */
    private void loadCards(CardAdapter.CardList cardList) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ConsentPreferenceManager consentMgr = ConsentPreferenceManager.getInstance(getActivity());
        for (Object obj : consentMgr.getGroupIds()) {
            int cardId = (Integer) obj;
            for (ConsentPreference pref : (List<ConsentPreference>) consentMgr.getPreferencesInGroup(cardId)) {
                for (ConsentItem item : (List<ConsentItem>) pref.getAllItems(prefs)) {
                    cardList.addCard(cardId, item.getKey(), item.getTitleRes(), item.getSummaryRes(), item.getIconRes(), item.isChecked());
                }
            }
        }
    }

    private void openFinanceSearch() {
        Intent intent = new Intent();
        intent.setClassName(getActivity().getPackageName(), getActivity().getPackageName() + ".preference.SettingFinanceSearch");
        startActivityForResult(intent, 1);
    }

    private void showRemoveDialog(CardAdapter.FinanceCard card) {
        MaterialDialogs.createDialogBuilderWithTitle(getActivity(), card.getTitle(null))
                .setMessage(R.string.activity_home_history_card_remove)
                .setPositiveButton(R.string.remove, (dialog, which) -> confirmRemoveCard(card, dialog, which))
                .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
                .create()
                .show();
    }

    /**
     * Runs on the dialog's positive button; the dialog and button arguments are not needed.
     */
    private void confirmRemoveCard(CardAdapter.FinanceCard card, DialogInterface dialog, int which) {
        removeCard(card);
    }

    @Override
    public void onClick(View clicked) {
        if (clicked == mToggleBtn) {
            // Anchored to the overflow button; onTopicsMenuSelected handles only the topics item
            // and returns false for any other.
            PopupMenu popup = new PopupMenu(clicked.getContext(), clicked, Gravity.RIGHT);
            popup.getMenuInflater().inflate(R.menu.home_usage_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(item -> onTopicsMenuSelected(item));
            popup.show();
        }
    }

    private boolean onTopicsMenuSelected(MenuItem item) {
        if (item.getItemId() != R.id.home_menu_topics) {
            return false;
        }
        startActivity(new Intent(getActivity(), SettingTopicsTVArea.class));
        return true;
    }

    private void runLayoutAnimation(RecyclerView recycler) {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.layout_animation_fall_down);
        // Each item starts its fall-down animation 0.1 of the animation duration after the
        // previous one.
        LayoutAnimationController controller = new LayoutAnimationController(anim, 0.1f);
        recycler.setLayoutAnimation(controller);
        recycler.startLayoutAnimation();
    }

    private void toggleCard(View view, CardAdapter.CardItem item) {
        // The new state is the inverse of the current one; enabled shows the checkmark and dims
        // the icon to half opacity.
        boolean enabled = !item.isEnabled();
        ImageView icon = view.findViewById(R.id.card_item_ic);
        ImageView checkmark = view.findViewById(R.id.card_item_ic_checkmark);

        if (!isFixedCard(view)) {
            if (enabled) {
                checkmark.setVisibility(View.VISIBLE);
                icon.setAlpha(0.5f);
            } else {
                checkmark.setVisibility(View.GONE);
                icon.setAlpha(1.0f);
            }
            item.setEnabled(enabled);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Stored under the item's own key in default preferences.
            prefs.edit().putBoolean(item.getKey(), enabled).apply();
        } else {
            CardAdapter.FinanceCard card = (CardAdapter.FinanceCard) item;
            // A placeholder slot opens the finance search screen instead of toggling.
            if (card.isPlaceholder()) {
                openFinanceSearch();
            } else {
                if (enabled) {
                    checkmark.setVisibility(View.VISIBLE);
                    icon.setAlpha(0.5f);
                } else {
                    checkmark.setVisibility(View.GONE);
                    icon.setAlpha(1.0f);
                }
                item.setEnabled(enabled);
                // History items keep their state per slot in the finance manager rather than in
                // preferences.
                mHistoryManager.setSlotEnabled(card.getSlot(), enabled);
            }
        }
    }

    private boolean isFixedCard(View view) {
        CardAdapter adapter = getAdapterForView(view);
        return adapter.getCardId() == R.string.startup_home_card_history;
    }

    private CardAdapter getAdapterForView(View view) {
        // Requires the view's direct parent to be one of the recyclers registered in onCreateView;
        // otherwise no adapter is found.
        return (CardAdapter) mCardAdapters.get((RecyclerView) view.getParent());
    }

    @Override
    public boolean validate(boolean completed) {
        // Consent is checked for the fortune-telling planner's class name. The method returns true
        // in every case, so this step never blocks navigation.
        boolean consented = ConsentPreferenceManager.getInstance(getActivity())
                .isFullyAgreedFor(FortuneTellingPlanner.class.getName());
        if (consented) {
            Thread worker = new Thread(() -> showInterstitial(consented));
            worker.start();
        }
        return true;
    }

    private void showInterstitial(boolean consented) {
        FragmentActivity activity = getActivity();
        if (consented) {
            new FortuneContents(activity, null).executeWith(activity);
        }
    }

    private void removeCard(CardAdapter.FinanceCard card) {
        // Clears the slot, deletes the stored finance row by its trimmed code, then drops the card
        // from the history adapter so the grid matches storage.
        mHistoryManager.clearSlot(card.getSlot());
        FinanceDao.deleteFinance(getActivity(), FinanceDao.trimDecimalPart(card.getFinanceCode()));

        for (Object obj : mCardAdapters.values()) {
            CardAdapter adapter = (CardAdapter) obj;
            if (adapter.getCardId() == R.string.startup_home_card_history) {
                adapter.removeCard(card);
            }
        }
    }
}
