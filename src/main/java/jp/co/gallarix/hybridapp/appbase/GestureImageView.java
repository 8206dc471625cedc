/*
 * Image view that is also a touch listener. On ACTION_UP it calls performClick on the touched
 * view, then passes every event to its own onTouchEvent and returns false, so the listener never
 * consumes the event.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class GestureImageView
extends androidx.appcompat.widget.AppCompatImageView
implements View.OnTouchListener
{
    public OnSingleTapUpListener onSingleTapUpListener;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
        }
        super.onTouchEvent(e);
        return false;
    }

    public void setOnSingleTapUpListener(OnSingleTapUpListener l) {
        this.onSingleTapUpListener = l;
    }

    protected GestureImageView() {
        super(null);
    }

    public interface OnSingleTapUpListener {
        // nop.
    }
}
