/*
 * Stand-in for Google Play services Maps (not served; a renderer is not rebuilt): a plain
 * light-blue area holding a GoogleMap. Its map loads once the view is laid out, and a tap is
 * reported to the map's click listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = new GoogleMap(this, options != null ? options.camera : null);
        setBackgroundColor(0xFFCFE3F7);
    }

    /** The map exists from construction: nothing to restore. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Nothing is rendered, so there is nothing to resume. */
    public void onResume() {
    }

    /** Nothing is rendered and no location is followed, so there is nothing to pause. */
    public void onPause() {
    }

    /** Nothing is held beyond the view itself. */
    public void onDestroy() {
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.onLaidOut();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.onTap(event.getX(), event.getY());
        }
        return true;
    }
}
