package com.pelnenix.bearing.client.eventdirectory.event;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONObject;

/**
 * The rows of the event directory's lists: an event on the timeline (a
 * {@link MyEventsListItemLayout} with its dates, and the event's name on the white card), and a
 * label row for headers and notes; {@link Adapter} lists both.
 */
final class EventRows {

    /**
     * Holds static helpers only; never instantiated.
     */
    private EventRows() {
    }

    /**
     * @param event an event's JSON with "name", "end_date" and "start_and_end_date"
     * @param lineBelow whether the next row is an event too, so the timeline runs on under the dot
     */
    static View eventRow(View convertView, ViewGroup parent, JSONObject event, boolean lineBelow) {
        // A recycled view always has this layout, because getItemViewType keeps event rows and
        // label rows apart.
        View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_event, parent, false);
        MyEventsListItemLayout timelineRow = (MyEventsListItemLayout) view.findViewById(R.id.my_events_timeline_row);
        ((TextView) timelineRow.findViewById(R.id.list_item_date)).setText(event.optString("start_and_end_date"));
        ((TextView) view.findViewById(R.id.my_events_name)).setText(event.optString("name"));
        // The dot is full only for events that are not over yet.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Zero-padded yyyy-MM-dd strings sort like the dates they stand for. An end_date equal to
        // today still counts as not over. A missing end_date is "", which sorts before any day and
        // gives an empty dot. Locale.US keeps the digits ASCII, so the comparison works.
        timelineRow.circleEnabled(event.optString("end_date").compareTo(today) >= 0);
        timelineRow.bottomLineEnabled(lineBelow);
        return view;
    }

    static View labelRow(View convertView, ViewGroup parent, CharSequence label) {
        // The cast requires the label layout's root to be a TextView.
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_events_label, parent, false));
        view.setText(label);
        return view;
    }

    /**
     * A list of event rows (the JSON objects among the items) and label rows (the other items).
     */
    abstract static class Adapter extends BaseAdapter {

        /** @return the text of the label row that shows the item */
        abstract CharSequence label(Object item);

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is an event and type 1 a label; both must stay below getViewTypeCount().
            return getItem(position) instanceof JSONObject ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            if (item instanceof JSONObject) {
                // The last row, and a row followed by a label, get no line below the dot.
                boolean lineBelow = position + 1 < getCount() && getItem(position + 1) instanceof JSONObject;
                return eventRow(convertView, parent, (JSONObject) item, lineBelow);
            }
            return labelRow(convertView, parent, label(item));
        }
    }
}
