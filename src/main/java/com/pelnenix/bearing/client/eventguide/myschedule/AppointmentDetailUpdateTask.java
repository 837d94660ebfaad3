/*
 * Base for background tasks that fill an attendee card on the appointment detail screen.
 * Subclasses fetch Attendee records in doInBackground and call load on the main thread with a card
 * view. load fills the avatar, name, job title and organization views and reports whether the card
 * has anything to show. The avatar bitmap handler comes from a factory created on first use and
 * kept for the task's lifetime, and the task cancels itself when its activity detaches.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.RoundedLoadableImageView;

import mobile.appr0Xok3vFUX.R;

public abstract class AppointmentDetailUpdateTask<TParams,TProgress,TResult> extends CustomAsyncTask<TParams,TProgress,TResult> {

    private BitmapHandlerFactory bitmapHandlerFactory;

    public AppointmentDetailUpdateTask(Activity activity) {
        super(activity);
    }

    @Override
    protected void onActivityDetached() {
        // Cancelling with interruption stops pending work, so onPostExecute does not touch the
        // views of an activity that is gone.
        cancel(true);
    }

    /**
     * Returns true only when both arguments are non-null and the attendee has a non-empty full
     * name; otherwise no views are touched and the caller hides the card. The view must contain
     * the image view id, as that view is used without a null check.
     */
    protected boolean load(View view, Attendee attendee) {

        boolean visible = false;

        if ((view != null) && (attendee != null)) {

            String title = attendee.fullNameWithSuffix();

            if (!TextUtils.isEmpty(title)) {

                RoundedLoadableImageView imageView = (RoundedLoadableImageView) view.findViewById(R.id.list_item_async_image);
                imageView.setBitmapHandler(getBitmapHandler());

                loadThumbnail(imageView, attendee);

                TextView nameView = (TextView) view.findViewById(R.id.cc_my_contact_contact_name);
                loadTextView(nameView, title);

                TextView jobTitleView = (TextView) view.findViewById(R.id.cc_my_contact_title);
                loadTextView(jobTitleView, attendee.getJobTitle());

                TextView organizationView = (TextView) view.findViewById(R.id.cc_my_contact_organization);
                loadTextView(organizationView, attendee.getOrganizationName());

                visible = true;

            }

        }

        return visible;

    }

    /**
     * Returns null once the activity is gone. The factory is built only once, with the round
     * default avatar as its placeholder.
     */
    private ListBitmapHandler getBitmapHandler() {

        ListBitmapHandler handler = null;
        if (getActivity() != null) {

            if (bitmapHandlerFactory == null) {
                bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
                bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.default_avatar_round);
            }

            handler = bitmapHandlerFactory.getListBitmapHandler();

        }

        return handler;

    }

    private void loadThumbnail(RoundedLoadableImageView imageView, Attendee row) {
        if (null != imageView) {
            ILoadable loadable = row.getIcon();
            if (null != loadable) {
                imageView.setLoadable(loadable);
                imageView.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE keeps the avatar's space, so the text beside it stays in place.
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void loadTextView(TextView textView, String text) {
        if (null != textView) {
            if (!TextUtils.isEmpty(text)) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
            else {
                // GONE collapses empty lines, so a missing job title or organization leaves no
                // blank row.
                textView.setVisibility(View.GONE);
            }
        }
    }

}
