/*
 * Callback pair invoked as a View is attached and detached.
 */
package app.ui;

import android.view.View;

public interface ViewListener{

   void onViewAttached(View v);
   void onViewDetached(View v);

}
