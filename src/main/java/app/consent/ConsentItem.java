package app.consent;

/**
 * One checkable entry of a consent preference, as getItems and getAllItems hand it to the
 * settings screens. A resource id of -1 (or 0) means the entry has none.
 */
public class ConsentItem {
   private final int titleResId;
   private final String key;
   private final boolean checked;
   private final int summaryResId;
   private final int iconResId;

   public ConsentItem(int titleResId, String key, boolean checked, int summaryResId, int iconResId) {
      this.titleResId = titleResId;
      this.key = key;
      this.checked = checked;
      this.summaryResId = summaryResId;
      this.iconResId = iconResId;
   }

   public String getKey() {
      return this.key;
   }

   public boolean isChecked() {
      return this.checked;
   }

   public int getTitleResId() {
      return this.titleResId;
   }

   public int getTitleRes() {
      return this.titleResId;
   }

   public int getSummaryResId() {
      return this.summaryResId;
   }

   public int getSummaryRes() {
      return this.summaryResId;
   }

   public int getIconRes() {
      return this.iconResId;
   }
}
