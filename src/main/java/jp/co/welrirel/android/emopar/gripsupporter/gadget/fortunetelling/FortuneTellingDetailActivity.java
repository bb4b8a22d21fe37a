/*
 * Shows a zodiac sign's fortune in four categories, each with a one-to-five star grade, and lets
 * the user switch to another sign through the ranking screen. On create it uses the user's
 * birthday to find the sign and rank. Once the ranking screen returns a sign, mConstellation and
 * mRank are set and take precedence. The five static arrays are all indexed by category position,
 * so they must keep the same order.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.fortunetelling;

import app.model.UserProfile;

import app.db.ZodiacFortune;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import indicator.ScrollIndicatorHelper;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.data.FortuneDescription;
import jp.co.welrirel.android.environment.db.data.FortuneDescription.FortuneCategory;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class FortuneTellingDetailActivity extends AppCompatActivity {

	private static final FortuneCategory[] categories = {FortuneCategory.All, FortuneCategory.Love, FortuneCategory.Business, FortuneCategory.Money };
	private static final int titleViewIds[] = { R.id.todaytotal, R.id.loveresult, R.id.workresult, R.id.moneyresult };
	/**
	 * Each row holds five star views, so a grade above 5 still shows five full stars.
	 */
	private static final int starViewIds[][] = { 
		{ R.id.st31, R.id.st32, R.id.st33, R.id.st34, R.id.st35},
		{ R.id.str1, R.id.str2, R.id.str3, R.id.str4, R.id.str5 },
		{ R.id.stw1, R.id.stw2, R.id.stw3, R.id.stw4, R.id.stw5 },
		{ R.id.stm1, R.id.stm2, R.id.stm3, R.id.stm4, R.id.stm5 }
	};
	private static final int fullStarIds[] =  { R.drawable.a_5, R.drawable.a_5_r, R.drawable.a_5_b, R.drawable.a_5_g };
	private static final int emptyStarIds[] = { R.drawable.b_5, R.drawable.b_5_r, R.drawable.b_5_b, R.drawable.b_5_g };
	
	private String mConstellation = null;
	private int mRank = 0;
	
	private void openRanking() {
		Intent intent = new Intent();
		intent.setClassName(getPackageName(),
				getPackageName() + ".gripsupporter.gadget.fortunetelling.FortuneRankingActivity");
		// Request code 1 is the only code onActivityResult acts on.
		startActivityForResult(intent, 1);
	}
	
	private void onRankingClicked(View v) {
		openRanking();
	}
	
	private boolean loadFortune() {
		Context context = getBaseContext();
		String constellation = mConstellation;
		int ranking = mRank;
	
		// Long.MIN_VALUE is the default that marks a missing birthday.
		long birthday = UserProfile.getBirthday(context, Long.MIN_VALUE);
		// The birthday lookups run only when no sign was picked. A picked sign uses mRank from the
		// ranking screen as is. A missing birthday, sign or rank (-1) returns false with nothing
		// updated.
		if (constellation == null) {
			if (birthday == Long.MIN_VALUE) {
				return false;
			}
			constellation = ZodiacFortune.getZodiacSign(context,birthday);
			if (constellation == null) {
				return false;
			}
		
			ranking = ZodiacFortune.getRanking(context,birthday);
			if (ranking == -1) {
				return false;
			}
		}
		
		setTitle(ranking + "位　" +
			constellation + "   ("+FortuneTellingTermConverter.getTermPeriod(constellation)+")");
		
		FortuneDescription fd = null;
		for (int i = 0; i < categories.length; i++) {
			// A null description leaves that category's views as the layout or the previous sign
			// left them.
			fd = ZodiacFortune.queryFortune(context, constellation, categories[i]);
			if (fd != null) {
				TextView tv = (TextView)findViewById(titleViewIds[i]);
				tv.setText(fd.getDescription());
				for (int j = 0; j < starViewIds[i].length; j++) {
					ImageView iv = (ImageView)findViewById(starViewIds[i][j]);
					// Grade g fills the first g stars: grade 3 makes stars 0 to 2 full and stars 3
					// and 4 empty.
					if (fd.getGrade() > j) {
						iv.setImageResource(fullStarIds[i]);
					} else {
						iv.setImageResource(emptyStarIds[i]);
					}
				}
			}
		}
		
		final ScrollView scrollView = (ScrollView) findViewById(R.id.detailScrollView);
		
		// Resets to the top so a newly chosen sign is not shown part-way down.
		scrollView.scrollTo(0, 0);

		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					// The sign key, not the display name, is what loadFortune uses.
					Bundle extras = data.getExtras();
					mRank = extras.getInt("RANKING");
					mConstellation = extras.getString("CONSTELLATION");
					loadFortune();
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fortune);
		Button rankingButton = (Button)findViewById(R.id.button_ranking);
		
		// On this edition the button is hidden and F2 opens the ranking, labelled in indicator
		// slot 2. Elsewhere the button opens it.
		if(EditionUtility.isNfpEdition(FortuneTellingDetailActivity.this)){
			rankingButton.setVisibility(View.GONE);

			ScrollIndicatorHelper helper = ScrollIndicatorHelper.of(getWindow());
			helper.setLabel(1, "");
			helper.setVisible(1, false);
			helper.setLabel(2, "ﾗﾝｷﾝｸﾞ");
			helper.setVisible(2, true);
			helper.setLabel(3, "▲");
			helper.setVisible(3, true);
			helper.setLabel(4, "▼");
			helper.setVisible(4, true);
			helper.apply();
		}else{
			rankingButton.setOnClickListener( v -> onRankingClicked(v) );
		}
		loadFortune();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return super.onKeyDown(keyCode, event);
		}else{
			if(EditionUtility.isNfpEdition(FortuneTellingDetailActivity.this)){
				if(keyCode==KeyEvent.KEYCODE_F2){
					openRanking();
				}else{
					final ScrollView scrollView = (ScrollView) findViewById(R.id.detailScrollView);

					// F3 and F4 page the scroll view up and down, matching the arrows in slots 3
					// and 4.
					if (keyCode == KeyEvent.KEYCODE_F3) {
						scrollView.pageScroll(ScrollView.FOCUS_UP);
					} else if (keyCode == KeyEvent.KEYCODE_F4) {
						scrollView.pageScroll(ScrollView.FOCUS_DOWN);
					}
				}
			}
		}
		return false;
	}
}
