/*
 * Built from a plain ImageView and EditText, with no close button, suggestions or searchable
 * configuration, so its look and layout differ from the library's widget.
 */
package android.support.v7.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.CollapsibleActionView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the support library's {@code android.support.v7.widget.SearchView}: a search icon
 * that, once expanded (not iconified), shows a query field. Typing reports
 * {@link OnQueryTextListener#onQueryTextChange}, the keyboard's search action reports
 * {@link OnQueryTextListener#onQueryTextSubmit}. As a menu item's action view it expands and
 * collapses with the item.
 */
public class SearchView extends LinearLayout implements CollapsibleActionView {
    private final ImageView searchButton;
    private final EditText queryText;
    private OnQueryTextListener listener;
    private CharSequence oldQueryText = "";
    private boolean iconified;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        searchButton = new ImageView(context);
        searchButton.setImageResource(android.R.drawable.ic_menu_search);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setIconified(false);
            }
        });
        addView(searchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        queryText = new EditText(context);
        queryText.setSingleLine(true);
        queryText.setInputType(InputType.TYPE_CLASS_TEXT);
        queryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null && !TextUtils.equals(s, oldQueryText)) {
                    listener.onQueryTextChange(s.toString());
                }
                oldQueryText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        queryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submitQuery();
                return true;
            }
        });
        addView(queryText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        setIconified(true);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.listener = listener;
    }

    /** Sets the query text; with submit, also submits a non-empty query. */
    public void setQuery(CharSequence query, boolean submit) {
        queryText.setText(query);
        if (query != null) {
            queryText.setSelection(queryText.length());
        }
        if (submit && !TextUtils.isEmpty(query)) {
            submitQuery();
        }
    }

    public CharSequence getQuery() {
        return queryText.getText();
    }

    public void setQueryHint(CharSequence hint) {
        queryText.setHint(hint);
    }

    /** Iconified shows only the search icon and clears the query; otherwise the field shows and takes focus. */
    public void setIconified(boolean iconify) {
        iconified = iconify;
        searchButton.setVisibility(iconify ? VISIBLE : GONE);
        queryText.setVisibility(iconify ? GONE : VISIBLE);
        if (iconify) {
            queryText.setText("");
            clearFocus();
        } else {
            queryText.requestFocus();
        }
    }

    public boolean isIconified() {
        return iconified;
    }

    @Override
    public void clearFocus() {
        queryText.clearFocus();
        super.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    public void onActionViewExpanded() {
        setIconified(false);
    }

    @Override
    public void onActionViewCollapsed() {
        setIconified(true);
    }

    private void submitQuery() {
        CharSequence query = queryText.getText();
        // Unlike the library, which submits only a query with non-blank trimmed text, a
        // whitespace-only query is still submitted here; the listener's return value is ignored,
        // so a false return neither hides the keyboard nor starts a search.
        if (listener != null && !TextUtils.isEmpty(query)) {
            listener.onQueryTextSubmit(query.toString());
        }
    }

    /** Hears query text changes and submissions; true means the listener handled it. */
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }
}
