package studio.valroto.senses;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/** A draggable scrollbar drawn beside a ListView. */
final class DictionaryScrollBar extends View {
    /**
     * Draws a proportional scrollbar beside a ListView and lets the user drag it to scroll. Track
     * and thumb geometry are recomputed from the list's current child views and measured in rows,
     * with partly clipped first and last rows counted as fractions. The caller supplies the track
     * top through update(int). Each update shows the bar and schedules a fade unless a drag is
     * active.
     */
    private final Paint paint = new Paint();
    private final ListView list;
    private final int minThumb;
    private final Runnable fade = () -> animate().alpha(0f).setDuration(200L).start();
    private int trackTop;
    private boolean dragging;
    private float grabOffset;

    DictionaryScrollBar(ListView list) {
        super(list.getContext());
        this.list = list;
        minThumb = Math.round(48f * getResources().getDisplayMetrics().density);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private boolean scrollable() {
        return list.canScrollVertically(-1) || list.canScrollVertically(1);
    }

    void update(int top) {
        trackTop = top;
        update();
    }

    private void update() {
        // Cancel any pending or running fade first, so the bar stays fully shown while the list
        // keeps moving.
        removeCallbacks(fade);
        animate().cancel();
        setAlpha(scrollable() ? 1f : 0f);
        invalidate();
        // Fade out after a pause unless the thumb is being dragged.
        if (!dragging) postDelayed(fade, 1_200L);
    }

    private float clippedTop() {
        View first = list.getChildAt(0);
        // Fraction of the first row hidden above the list: a row with top -30 and height 120 gives
        // 0.25.
        return Math.max(0, -first.getTop()) / (float) Math.max(1, first.getHeight());
    }

    private float visibleItems() {
        View last = list.getChildAt(list.getChildCount() - 1);
        float hiddenBottom = Math.max(0, last.getBottom() - list.getHeight())
                / (float) Math.max(1, last.getHeight());
        // Rows on screen counting partial ones: 10 children with 0.25 clipped at top and 0.5 at
        // bottom give 9.25.
        return list.getChildCount() - clippedTop() - hiddenBottom;
    }

    private int trackHeight() {
        return Math.max(0, getHeight() - trackTop);
    }

    private float thumbHeight() {
        float track = trackHeight();
        // The thumb takes visible rows over total rows of the track: 9.25 of 100 rows on 1000 px
        // gives 92.5 px, then it is raised to minThumb and capped at the track.
        return Math.min(track, Math.max((float) minThumb,
                visibleItems() * track / list.getCount()));
    }

    private float thumbTop(float height) {
        // The ends are pinned by canScrollVertically, so the thumb meets the track ends exactly
        // when the list does; between them it follows the fractional first position over the
        // scrollable row count.
        if (!list.canScrollVertically(-1)) return 0;
        float range = trackHeight() - height;
        if (!list.canScrollVertically(1)) return range;
        float scrollRange = list.getCount() - visibleItems();
        if (scrollRange <= 0) return 0;
        return range * Math.min(1f, (list.getFirstVisiblePosition() + clippedTop()) / scrollRange);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!scrollable() || trackHeight() == 0) return;
        float height = thumbHeight();
        float top = trackTop + thumbTop(height);
        // Translucent track, then the thumb, highlighted while dragging.
        paint.setColor(0x60e3e3e3);
        canvas.drawRect(0, trackTop, getWidth(), getHeight(), paint);
        paint.setColor(dragging ? 0xffffbd87 : 0xff767676);
        canvas.drawRect(0, top, getWidth(), top + height, paint);
    }

    private void seek(float y) {
        if (!scrollable() || list.getChildCount() == 0) return;
        float travel = trackHeight() - thumbHeight();
        if (travel <= 0) return;
        // grabOffset keeps the same point of the thumb under the finger; the ratio is clamped to
        // 0..1.
        float ratio = Math.max(0f, Math.min(1f, (y - grabOffset) / travel));
        float visible = visibleItems();
        int rawLast = list.getCount() - 1;
        // Maps the ratio to a fractional row: 100 rows, 9.25 visible and ratio 0.5 give 45.375, so
        // row 45 is placed 0.375 of a row above the top. A full ratio targets the last row.
        float exact = ratio >= 1f ? rawLast : ratio * (list.getCount() - visible);
        int index = (int) exact;
        View current = list.getChildAt(index - list.getFirstVisiblePosition());
        // Row height comes from the target row if it is on screen, otherwise the average height of
        // the visible rows.
        float rowHeight = current == null ? list.getHeight() / Math.max(1f, visible)
                : current.getHeight();
        int hidden = Math.round((exact - index) * rowHeight);
        list.setSelectionFromTop(index, -hidden);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Wheel and track-pad scrolling is forwarded to the list.
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            return list.dispatchGenericMotionEvent(event);
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY() - trackTop;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches above the track or on an unscrollable list are not taken, so the event
                // goes elsewhere.
                if (y < 0 || trackHeight() == 0 || !scrollable()) return false;
                dragging = true;
                // Keep scrolling ancestors from intercepting the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                float height = thumbHeight();
                float top = thumbTop(height);
                boolean onThumb = y >= top && y < top + height;
                // Grabbing the thumb keeps the finger's offset inside it; a tap elsewhere centres
                // the thumb under the finger and jumps there.
                grabOffset = onThumb ? y - top : height / 2f;
                if (!onThumb) seek(y);
                update();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) seek(y);
                return dragging;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    update();
                    return true;
                }
                return false;
            default:
                return dragging;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drop the pending fade so none runs on a detached view.
        removeCallbacks(fade);
        animate().cancel();
        super.onDetachedFromWindow();
    }
}
