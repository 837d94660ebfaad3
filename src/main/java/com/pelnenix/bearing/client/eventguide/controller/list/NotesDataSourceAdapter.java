/*
 * Binds MyNote entries from the adapter's model to reusable list rows, and routes taps on a row
 * either to navigation or to multi-selection. The selection handler is static, so every adapter
 * instance and both click classes read the same handler. With nothing selected, a tap on the note
 * text or time opens the note, and a tap on the context line opens the linked entity if it exists
 * locally. With a selection active, those taps toggle the note instead, and a long press always
 * toggles it. Each toggle calls notifyDataSetChanged, which redraws the rows' selected state and
 * then runs the handler's callback.
 */
package com.pelnenix.bearing.client.eventguide.controller.list;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.model.list.MyNotesModel;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledTextView;

import mobile.appr0Xok3vFUX.R;

public class NotesDataSourceAdapter extends ADataSourceAdapter {

    /**
     * Static, so each constructor call replaces the handler for every instance. getView tolerates
     * null, but toggleSelection, notifyDataSetChanged and both click classes dereference it
     * without checks.
     */
    private static ListItemSelectionHandler<CompassItem> handler;

    public NotesDataSourceAdapter(ListItemSelectionHandler<CompassItem> handler)
    {
        super();
        NotesDataSourceAdapter.handler = handler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyNotesModel.MyNote note = (MyNotesModel.MyNote) getModel().getItem(position);
        MyNotesListItemView listItemView;
        // Rows are recycled with their holder kept in the view tag. setupView rebinds text and
        // listeners on every call, so a reused row never keeps the previous note's click targets.
        if(convertView == null) {
            listItemView = new MyNotesListItemView(this);
            convertView = listItemView.initView(parent);
            convertView.setTag(listItemView);
        } else {
            listItemView = (MyNotesListItemView) convertView.getTag();
        }
        listItemView.setupView(note);
        // Both branches set the selected state explicitly, because a recycled row would otherwise
        // keep the state of the note it showed before.
        if (convertView.findViewById(R.id.cc_my_notes_card_container) != null)
        {
            if(handler != null && !handler.isEmpty() && handler.containsItem(note.getCompassItem()))
            {
                    convertView.findViewById(R.id.cc_my_notes_card_container).setSelected(true);
            }
            else
            {
                convertView.findViewById(R.id.cc_my_notes_card_container).setSelected(false);
            }
        }
        return convertView;
    }

    public void toggleSelection(MyNotesModel.MyNote note)
    {
        handler.toggleSelection(note.getCompassItem());

        // Redraws every visible row so its selected state matches the handler. The override below
        // also notifies the handler's callback.
        this.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        // Runs on every notifyDataSetChanged call, not only after toggles.
        handler.notifyCallback();
    }

    public static class MyNotesListItemView {
        // - PROPERTIES
        private NotesDataSourceAdapter adapter;
        private View noteView;
        private StyledTextView noteText;
        private StyledTextView noteTimeElapsed;
        private StyledTextView noteContext;
        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_notes;

        // - CONSTRUCTOR
        public MyNotesListItemView(NotesDataSourceAdapter adapter) {
            this.adapter = adapter;
        }

        public View initView(ViewGroup parent){
            noteView = LayoutInflater.from(parent.getContext()).inflate(LAYOUT_RESOURCE_ID,null);
            noteText = (StyledTextView) noteView.findViewById(R.id.cc_my_notes_text);
            noteTimeElapsed = (StyledTextView) noteView.findViewById(R.id.cc_my_notes_time_elapsed);
            noteContext = (StyledTextView) noteView.findViewById(R.id.cc_my_notes_context);
            return noteView;
        }

        public void setupView(MyNotesModel.MyNote note) {
            final CompassItem compassItem = note.getCompassItem();
            noteText.setText(compassItem.getMessage());
            noteText.setTag(compassItem);
            // The text and the elapsed time share one listener, so tapping or long-pressing either
            // does the same thing. The context line gets its own listener.
            MyNotesClick click = new MyNotesClick(adapter, note);
            noteText.setOnClickListener(click);
            noteText.setOnLongClickListener(click);
            noteTimeElapsed.setText(DateUtility.getElapsedTimeInSmartFormat(compassItem.getUpdatedAt()));
            noteTimeElapsed.setOnClickListener(click);
            noteTimeElapsed.setOnLongClickListener(click);

            noteContext.setText(note.getName());
            MyNotesContextClick contextClick = new MyNotesContextClick(adapter, note);
            noteContext.setOnClickListener(contextClick);
            noteContext.setOnLongClickListener(contextClick);
        }
    }

    public static class MyNotesContextClick implements View.OnClickListener, View.OnLongClickListener
    {
        MyNotesModel.MyNote note;
        NotesDataSourceAdapter adapter;

        MyNotesContextClick(NotesDataSourceAdapter adapter, MyNotesModel.MyNote note)
        {
            this.note = note;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view)
        {
            // we're gonna use the info from the contextual item
            final CompassItem compassItem = note.getCompassItem();

            // get the item and load the sub context screen
            String entityTableName = compassItem.getEntityTableName();
            String entityRecordOid = compassItem.getEntityRecordOid();

            // deleted items are not navigated to
            SyncObject targetDetailObject;
            // For the "attendees" table the record oid is matched against the contact_id field.
            // For every other table it is looked up as the oid of the model class mapped from the
            // table name.
            if ("attendees".equalsIgnoreCase(entityTableName)){
                targetDetailObject = SyncObject.findFirstByField(Attendee.class, "contact_id", entityRecordOid);
            } else {
                final Class modelClass = EntityMetadata.modelClassForTableName(entityTableName);
                targetDetailObject = SyncObject.findFirstByOid(modelClass, entityRecordOid);
            }

            // When no local record is found, a tap does nothing even while a selection is active,
            // though a long press still toggles the note.
            if (targetDetailObject != null) {
                    // An empty selection means normal mode, so a tap navigates. Otherwise the tap
                    // adds or removes this note from the selection.
                    if(handler.isEmpty())
                    {
                        // A null URL leaves the tap without effect.
                        String nxUrl = SocialSharingHandler.getNxUrlForContext(entityTableName, entityRecordOid);
                        if (nxUrl != null) {
                            IntentBuilder intentBuilder = new IntentBuilder();
                            view.getContext().startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), nxUrl));
                        }
                    }
                    else
                    {
                        adapter.toggleSelection(note);
                    }
            }

        }

        @Override
        public boolean onLongClick(View view)
        {
            adapter.toggleSelection(note);

            // Returning true consumes the long press, so the view's click handler does not also
            // fire and toggle or navigate a second time.
            return true;
        }
    }

    public static class MyNotesClick implements View.OnClickListener, View.OnLongClickListener
    {
        MyNotesModel.MyNote note;
        NotesDataSourceAdapter adapter;

        MyNotesClick(NotesDataSourceAdapter adapter, MyNotesModel.MyNote note)
        {
            this.note = note;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view) {
            final CompassItem compassItem = note.getCompassItem();
            String nxUrl;
            // A note whose compass item has no oid ignores taps in both modes. Long presses still
            // toggle it.
            String compassItemOid = compassItem.getOid();
            if (compassItemOid != null)
            {
                if(handler.isEmpty())
                {
                    nxUrl = SocialSharingHandler.getNxUrlForNote(compassItemOid);
                    // Null and empty URLs both leave the tap without effect.
                    if (!TextUtils.isEmpty(nxUrl)) {
                        IntentBuilder intentBuilder = new IntentBuilder();
                        Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), nxUrl);
                        // The opened screen receives the compass item itself under
                        // "compass_item_tag", alongside the URL-based intent.
                        intent.putExtra("compass_item_tag", compassItem);
                        view.getContext().startActivity(intent);
                    }
                }
                else
                {
                    adapter.toggleSelection(note);
                }
            }
        }

        @Override
        public boolean onLongClick(View view)
        {
            adapter.toggleSelection(note);

            return true;
        }
    }
}
