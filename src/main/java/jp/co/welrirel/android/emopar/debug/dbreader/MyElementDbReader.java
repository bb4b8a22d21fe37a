/*
 * Flattens every stored My element and its child keywords into one list of text lines. Each
 * element line shows the word, category, status and time limit. One indented line follows for each
 * of its keywords, with weight, type and prefecture-plus-city code. openItem does nothing, so taps
 * have no effect.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.db.MyElementRepository;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.MyElementData;
import jp.co.welrirel.android.environment.db.data.MyElementKeyword;

/**
 * My要素データベースの検索
 *
 */
public class MyElementDbReader implements  DbReader {

	@Override
	public List readItems(Context application) {
		List items = new ArrayList<String>();
		List<MyElementData> elementList = MyElementRepository.getAllElements(application);
		for(MyElementData element : elementList) {
			// Elements keep the order getAllElements returns, and each one is followed directly by
			// its own keywords.
			items.add(element.getWord()+" : "+element.getCategory()+", "+element.getStatus()+", "+element.getTimeLimit());
			List<MyElementKeyword> keywordList = MyElementRepository.getChildKeywords(application, element);
			for (MyElementKeyword keyword : keywordList) {
				MyElementKeyword.CityCode cityCode = keyword.getCityCode();
				// Prefecture and city codes are joined with no separator. A keyword without a city
				// code shows "null" in that slot.
				if(cityCode!=null) {
					items.add("　" + keyword.getWord() + "(" + keyword.getWeight() + ", "
							+ keyword.getType() + ", " + cityCode.getPrefCode()
							+ cityCode.getCityCode() + ")");
				} else {
					items.add("　" + keyword.getWord() + "(" + keyword.getWeight() + ", "
							+ keyword.getType() + ", null)");
				}
			}
		}
		return items;
	}

	@Override
	public void openItem(Context application, int position) {
	}

	@Override
	public String getTitle() {
        return "My要素";
	}
}
