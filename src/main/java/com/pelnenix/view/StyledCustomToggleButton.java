package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with an on/off state that the code sets (e.g. liked, flagged). Clicking does not
 * toggle it; the state shows as {@code state_checked} to the button's drawables.
 */
public class StyledCustomToggleButton extends Button {

    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

    private boolean checkedState = false;

    public StyledCustomToggleButton(Context context) {
        super(context);
    }

    public StyledCustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheckedState(boolean checked) {
        // Skips the refresh when the state does not change.
        if (checkedState != checked) {
            checkedState = checked;
            refreshDrawableState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One slot is reserved for state_checked. mergeDrawableStates writes into the array's
        // spare room and cannot grow it.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checkedState) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }
}
