/*
 * Passes every touch event that RecyclerView offers its item-touch listeners into a
 * GestureDetector. The detector's callbacks find the row under the touch point, convert it to an
 * adapter position, and call the listener. Taps and long presses outside any row, or on a row
 * without a position, are ignored. The detector and the listener are both set once, in the
 * constructor.
 */
package com.elvotia.app.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports single taps and long presses on RecyclerView rows with the row's adapter position. It
 * never consumes the touch stream, so other touch listeners (e.g. a drag manager) still see every
 * event.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private OnItemClickListener mListener;
    private GestureDetector mGestureDetector;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = positionOf(recyclerView, child);
                if (child != null && mListener != null && position != RecyclerView.NO_POSITION) {
                    mListener.onItemClick(child, position);
                }
                // The true result only tells GestureDetector the tap was handled; RecyclerView
                // never sees it, since it acts only on onInterceptTouchEvent's return.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = positionOf(recyclerView, child);
                if (child != null && mListener != null && position != RecyclerView.NO_POSITION) {
                    mListener.onItemLongClick(child, position);
                }
            }
        });
    }

    private static int positionOf(RecyclerView recyclerView, View child) {
        if (child == null) {
            return RecyclerView.NO_POSITION;
        }
        // Returns NO_POSITION for a row that is being removed or whose position is not yet known.
        return recyclerView.getChildAdapterPosition(child);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
        // Never intercept: the row views and other listeners keep receiving the events.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
