package com.pelnenix.view;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import mobile.appr0Xok3vFUX.R;

/**
 * The empty state of a list: icon, title, description and action button, found by their ids
 * ({@code empty_state_icon}, {@code empty_state_title}, {@code empty_state_description},
 * {@code empty_state_action_button}) in the given view. Setting a text or icon leaves the
 * element's visibility as it is.
 */
public class EmptyListViewHolder extends RecyclerView.ViewHolder {

    public final ImageView icon;
    public final TextView title;
    public final TextView description;
    public final Button actionButton;

    /**
     * @param view the empty state view or any view that contains it.
     */
    public EmptyListViewHolder(View view) {
        super(view);
        // The view must contain all four ids. A missing id leaves its field null, and that
        // element's setter and hideAllElements then throw.
        icon = (ImageView) view.findViewById(R.id.empty_state_icon);
        title = (TextView) view.findViewById(R.id.empty_state_title);
        description = (TextView) view.findViewById(R.id.empty_state_description);
        actionButton = (Button) view.findViewById(R.id.empty_state_action_button);
    }

    public void setIconDrawable(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    public void setDescriptionText(String text) {
        description.setText(text);
    }

    public void setActionButtonText(String text) {
        actionButton.setText(text);
    }

    public void setActionButtonOnClickListener(View.OnClickListener listener) {
        // Replaces any earlier listener; null removes it.
        actionButton.setOnClickListener(listener);
    }

    /**
     * Hides the icon, title, description and action button.
     */
    public void hideAllElements() {
        // GONE rather than INVISIBLE, so hidden elements take no space. The setters never show
        // them again; callers change visibility through the public fields.
        icon.setVisibility(View.GONE);
        title.setVisibility(View.GONE);
        description.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
    }
}
