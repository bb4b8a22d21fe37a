/*
 * Debug entry whose showDialog only shows a toast; unlike the entries that write preferences
 * before their message, nothing is stored.
 */
package app.debug2;

import android.content.Context;
import android.widget.Toast;

/**
 * 内蔵ストレージ使用量の設定
 */
public class InternalDiskUsageDebug extends DebugItem {
	public InternalDiskUsageDebug( final Context context ){
        super( context );
	}

	@Override
	public String getTitle() {
		return "内蔵ストレージ使用量";
	}

	@Override
	public String getKey() {
		return "InternalDiskUsage";
	}

	@Override
	public void showDialog() {
      	Toast.makeText( getContext(), "内蔵ストレージ使用量の優先度を上げました", Toast.LENGTH_SHORT ).show();
	}
}
