/*
 * Wraps the map fragment's view in a FrameLayout that reports each finger-down to a registered
 * TouchListener before passing the event on to the map. The GoogleMap is stored in a field once
 * getMapAsync delivers it. Because onTouchEvent returns true, the wrapper consumes any event that
 * its children leave unhandled.
 */
package jp.co.welrirel.android.emopar.deck2.holders.spot2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

public class DeckMapFragment extends SupportMapFragment {

  private GoogleMap map;
  private TouchListener touchListener;

  private void setMap(GoogleMap map) {
    this.map = map;
  }

  public void setTouchListener(TouchListener listener) {
    this.touchListener = listener;
  }

  public interface TouchListener{
    public void onTouch();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);
    TouchInterceptLayout subItem = new TouchInterceptLayout(getActivity());
    subItem.addView(v);
    getMapAsync(googleMap -> setMap(googleMap));
    return subItem;
  }

  public class TouchInterceptLayout extends FrameLayout {
    public TouchInterceptLayout(Context context) {
      super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
      // Only ACTION_DOWN triggers the callback, so a whole gesture produces one call.
      // touchListener is called without a null check, so setTouchListener has to run before the
      // view can be touched.
      if(ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
        touchListener.onTouch();
      }
      return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
      return true;
    }
  }
}
