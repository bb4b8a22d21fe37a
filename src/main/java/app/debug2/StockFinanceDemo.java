/*
 * Debug item that builds one FinanceData from fixed sample values and the current time, stores it
 * under financeDataKey in preferences, and confirms with a toast.
 */
package app.debug2;

import android.content.Context;
import android.widget.Toast;

import jp.co.welrirel.android.environment.db.data.FinanceData;

import settings.AppPreferences;

public class StockFinanceDemo extends DebugItem {

	public StockFinanceDemo(Context context) {
		super(context);
	}

	@Override
	public String getTitle() {
		return "株価";
	}

	@Override
	public String getKey() {
		return "FINANCE";
	}

	@Override
	public void showDialog() {
		// Only the millisecond argument changes between runs; every other argument is a constant.
		FinanceData financeData = new FinanceData(
				"0000",
				"0000",
				"Sample株式会社",
				"Sample(株)",
				"サンプルカブシキガイシャ",
				"STOCK",
				"http://www.google.co.jp/",
				1234.5f,
				100f,
				false,
				false,
				false,
				false,
				false,
				System.currentTimeMillis(),
				false
		);
		AppPreferences.getInstance().putObject("financeDataKey", financeData);
		Toast.makeText(getContext(), getTitle() + "をセットしました", Toast.LENGTH_SHORT).show();
	}

}
