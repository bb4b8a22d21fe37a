package app.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.db.FinanceItem;
import app.db.FinanceSettings;
import jp.co.welrirel.android.emopar.R;

/**
 * The items of one card of HomeFragment, in its grid: each an icon, a title and a check mark
 * shown while the item is on. The history card shows the finance items stored in the finance
 * slots instead, and one empty placeholder while a slot is free; the fragment opens the finance
 * search for it. A tap hands the item to the toggle listener, a long press to the long-click
 * listener.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {
    private static final int MAX_FINANCE_SLOTS = 10;

    public interface LongClickListener {
        boolean onCardLongClick(View view, CardItem item);
    }

    public interface ToggleListener {
        void onCardToggled(View view, CardItem item);
    }

    /** One item of a card, keyed by the preference that it switches. */
    public static class CardItem {
        private final String key;
        private final int titleRes;
        private final int iconRes;
        private boolean enabled;

        CardItem(String key, int titleRes, int iconRes, boolean enabled) {
            this.key = key;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.enabled = enabled;
        }

        public String getKey() {
            return key;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getTitle(Context context) {
            return titleRes > 0 ? context.getString(titleRes) : "";
        }
    }

    /** One finance slot of the history card; a placeholder has no code. */
    public static class FinanceCard extends CardItem {
        private final int slot;
        private final String name;
        private final String financeCode;

        FinanceCard(int slot, String name, String financeCode, boolean enabled) {
            super(null, 0, 0, enabled);
            this.slot = slot;
            this.name = name;
            this.financeCode = financeCode;
        }

        public boolean isPlaceholder() {
            return financeCode == null;
        }

        public int getSlot() {
            return slot;
        }

        public String getFinanceCode() {
            return financeCode;
        }

        @Override
        public String getTitle(Context context) {
            return name != null ? name : "+";
        }
    }

    /** The items of every card, by card id, in the order that they were added. */
    public static class CardList {
        private final Map<Integer, List<CardItem>> cards = new LinkedHashMap<>();

        public void addCard(int cardId, String key, int titleRes, int summaryRes, int iconRes, boolean checked) {
            List<CardItem> items = cards.get(cardId);
            if (items == null) {
                items = new ArrayList<>();
                cards.put(cardId, items);
            }
            items.add(new CardItem(key, titleRes, iconRes, checked));
        }

        public Set getCardIds() {
            return cards.keySet();
        }

        public void clear() {
            cards.clear();
        }

        List<CardItem> getItems(int cardId) {
            List<CardItem> items = cards.get(cardId);
            return items != null ? items : new ArrayList<>();
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);
        }
    }

    private final int cardId;
    private final List<CardItem> items = new ArrayList<>();
    private LongClickListener longClickListener;
    private ToggleListener toggleListener;

    public CardAdapter(Context context, CardList cardList, int cardId) {
        this.cardId = cardId;
        bindCards(context, cardList, cardId);
    }

    public int getCardId() {
        return cardId;
    }

    public void setLongClickListener(LongClickListener listener) {
        longClickListener = listener;
    }

    public void setToggleListener(ToggleListener listener) {
        toggleListener = listener;
    }

    /** Takes the card's items again: the history card from the finance slots, any other from the list. */
    public void bindCards(Context context, CardList cardList, int cardId) {
        items.clear();
        if (cardId == R.string.startup_home_card_history) {
            for (Object obj : FinanceSettings.loadFinanceSettings(context)) {
                FinanceItem item = (FinanceItem) obj;
                items.add(new FinanceCard(FinanceSettings.findFinanceSlot(context, item.getCode()),
                        item.getPrice(), item.getCode(), item.isEnabled()));
            }
            if (items.size() < MAX_FINANCE_SLOTS) {
                items.add(new FinanceCard(-1, null, null, false));
            }
        } else {
            items.addAll(cardList.getItems(cardId));
        }
        notifyDataSetChanged();
    }

    public void removeCard(FinanceCard card) {
        int position = items.indexOf(card);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_entry, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CardItem item = items.get(position);
        View view = holder.itemView;
        ImageView icon = view.findViewById(R.id.card_item_ic);
        if (item.iconRes > 0) {
            icon.setImageResource(item.iconRes);
        }
        icon.setAlpha(item.isEnabled() ? 0.5f : 1.0f);
        view.findViewById(R.id.card_item_ic_checkmark).setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.card_item_title)).setText(item.getTitle(view.getContext()));
        view.setOnClickListener(v -> {
            if (toggleListener != null) {
                toggleListener.onCardToggled(v, item);
            }
        });
        view.setOnLongClickListener(v -> longClickListener != null && longClickListener.onCardLongClick(v, item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
