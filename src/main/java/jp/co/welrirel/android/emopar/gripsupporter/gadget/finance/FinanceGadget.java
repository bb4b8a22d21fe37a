/*
 * Shows the stored finance quote as a gadget, built in onActivate rather than on resume. It reads
 * the quote from the shared preferences store and makes a view-action intent from its URL. The
 * update time is formatted as HH:mm, and price and change are formatted differently for FX-type
 * codes than for other codes. These texts fill a default view and are joined with spaces into the
 * picker text, which goes to setViews with the finance mode title.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.finance;

import app.db.FinanceDao;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.FinanceData;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class FinanceGadget extends SupporterGadget {

    private Intent mIntent;

    public FinanceGadget(Context context) {
        super(context);
    }

    @Override
    public void onActivate() {
        final FinanceData data = (FinanceData) AppPreferences.getInstance()
                .getData("financeDataKey");
        // Without data nothing is set, so getIntent keeps returning null.
        if (data == null) {
            return;
        }
        mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getUrl()));

        String timeText;
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date date = new Date(data.getUpdatetime());
        timeText = format.format(date);


        String amountText;
        // FX-type codes keep two decimals, so 145.678 becomes "145.68". Other types are cut to an
        // int, so 38123.9 becomes "38123".
        if( FinanceDao.isFxReuCode( data.getType() )) {
            amountText = String.format("%.2f",data.getPrice());
        }else {
            amountText = String.format("%d", (int)(data.getPrice()));
        }
        final String priceText = getContext().getResources().getString(R.string.grip_price_finance);

        String differenceText;
        // FX types show no change. For other types the change is cast to int first, so any value
        // strictly between -1 and 1 shows as " ---", and 125.7 shows as "+125" with a forced sign.
        if( FinanceDao.isFxReuCode( data.getType() )) {
            differenceText= "";
        } else if ((int)(data.getChangePrice()) == 0) {
            differenceText = priceText + " ---";
        } else {
            differenceText= priceText + " " + String.format("%+d", (int)(data.getChangePrice()));
        }

        final RemoteViews views = RemoteViewsProvider.createDefaultViews(
                getContext(),
                timeText,               //時刻
                data.getShortName(),    //銘柄名
                null,
                amountText,             //金額
                "",
                differenceText);        //前日比

        final String pickerText = timeText + " " + data.getShortName() + " "
                + amountText + " " + differenceText;
        setViews(views, getContext().getString(R.string.GripMenu_Mode_Finance), pickerText);
    }
	
    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen/fullscreen_wallpaper_stock.webp";
    }

    @Override
    protected int getIconResId() {
        return R.drawable.icon_finance;
    }

    @Override
    public Intent getIntent() {
        return mIntent;
    }

    @Override
    public String getGadgetName() {
        return "FINANCE";
    }

}
