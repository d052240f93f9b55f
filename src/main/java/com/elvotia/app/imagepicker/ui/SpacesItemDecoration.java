/*
 * Gives every grid cell the same offset on all four sides, with no dependence on position or
 * column. For example, a space of 8 gives 4 px per side and 8 px between neighbours; an odd 7
 * gives 3 px per side, because of integer division.
 */
package com.elvotia.app.imagepicker.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts half the space around every grid cell, so two neighbouring cells are the whole space
 * apart and the edges of the list get half.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int half = space / 2;
        outRect.set(half, half, half, half);
    }
}
