/*
 * Gives every RecyclerView row one shared click listener. Rows get it when they attach to the
 * window, and rows already on screen get it when a listener is set. A click looks up the row's
 * view holder, turns it into an adapter position, and forwards the position with the view. Clicks
 * on rows that have no position are dropped.
 */
package com.elvotia.app.helper;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives RecyclerView rows a click listener as they are attached, reporting the row's adapter
 * position. Use addTo(recyclerView).setOnItemClickListener(...).
 */
public class RecycleClick {
    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener == null) {
                return;
            }
            RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
            // NO_POSITION comes back for a row that is being removed or while adapter updates are
            // pending; such clicks are ignored rather than reported with a stale index.
            int position = holder == null ? RecyclerView.NO_POSITION : holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                mOnItemClickListener.onItemClicked(mRecyclerView, position, v);
            }
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener mAttachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(@NonNull View view) {
            // Rows that attach before any listener is set get no click listener until
            // setOnItemClickListener walks the current children.
            if (mOnItemClickListener != null) {
                view.setOnClickListener(mOnClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(@NonNull View view) {
        }
    };

    private RecycleClick(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener);
    }

    public static RecycleClick addTo(RecyclerView view) {
        return new RecycleClick(view);
    }

    public RecycleClick setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        // Rows already attached get the listener now; later rows get it when they attach.
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            // A null listener still installs the shared click listener here; its onClick then
            // returns at once.
            mRecyclerView.getChildAt(i).setOnClickListener(mOnClickListener);
        }
        return this;
    }
}
