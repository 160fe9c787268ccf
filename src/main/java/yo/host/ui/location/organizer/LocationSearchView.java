/*
 * Builds a location search panel: it inflates a layout, wires the text editor, the back, voice,
 * clear and retry buttons and a RecyclerView of suggestions, and reports each user action through
 * public EventDispatcher fields. The host decides what is visible: setState switches between no
 * section, the progress section, the error section and the no-results section, while
 * showSuggestions and hideSuggestions toggle the suggestion list separately. The caller owns the
 * suggestion list: the adapter only keeps a reference to it, so after changing the list the caller
 * must call the matching notify method here. Public methods check that they run on the main
 * thread.
 */
package yo.host.ui.location.organizer;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ThreadUtil;
import yo.app.R;
import yo.lib.skyeraser.ui.animation.AnimatedPanel;

/**
 * View for location search.
 */
public class LocationSearchView extends FrameLayout {
    private View myBackButton;
    private EditText myEditor;
    private View myClearButton;
    private RecyclerView mySuggestionList;
    private View myVoiceButton;
    private ItemTouchHelper myItemTouchHelper;
    private View mySuggestionsSection;
    private View myProgressSection;
    private View myNoResultsSection;
    private View myErrorSection;
    private View mySeparator;

    private LayoutInflater myInflater;
    private boolean myVoiceEnabled;
    /**
     * True between showKeyboard and the next hideKeyboard; lets hideKeyboard(false) skip the input
     * method call when this view never opened the keyboard.
     */
    private boolean keyboardShown;

    /**
     * A single instance is reused for every keystroke, so its text field is overwritten on the
     * next change and listeners should copy the value rather than keep the event.
     */
    private final TextChangedEvent textEvent = new TextChangedEvent();
    private TextView myErrorMessage;
    private TextView myMessageView;

    /**
     * Starts at 0, and setState returns early on an unchanged value, so an early setState(0)
     * leaves the layout's own initial visibilities untouched.
     */
    private int state = 0;

    /*
    Detail of the suggestion.
     */
    public static class Suggestion {
        public int id;
        public String title;
        public String secondaryName;
        public String name;
        public String summary;
        @DrawableRes
        public int iconRes;
        public String locationId;
        public boolean hasInfo;
        public boolean iconClickable;
        public boolean isCurrent;
        public boolean showUseCurrent;
        public boolean isHome;
        public boolean isFavorite;
        public boolean isRecent;

        @Override
        public String toString() {
            return String.format("%s: %s", super.toString(), title);
        }
    }

    public LocationSearchView(Context context) {
        super(context);
        init();
    }

    public LocationSearchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LocationSearchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void log(String s, Object... args) {
    }

    private void init() {
        myInflater = LayoutInflater.from(getContext());
        // attachToRoot is true, so the inflated views become children of this layout; every
        // findViewById below depends on this running first.
        myInflater.inflate(R.layout.location_search_view, this, true);
        mySeparator = findViewById(R.id.separator);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume touches so they don't reach the views below
                log("onTouch: intercepting");
                return true;
            }
        });

        myEditor = findViewById(R.id.editor);
        myEditor.setHint(LocaleManager.get("Location Search"));
        myEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the non-empty case switches to the clear button; emptying the field by
                // typing leaves the clear button showing until clearText, reset or
                // updateVoiceButton restores the voice button.
                boolean hasText = s.length() > 0;
                if (hasText) {
                    showClearButton();
                }
                textEvent.text = s.toString();
                textChanged.dispatch(textEvent);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Only the IME search action is handled; returning false for any other action lets the
        // editor's default handling run.
        myEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    SearchSubmitEvent event = new SearchSubmitEvent();
                    // The query is trimmed, so typing "  Oslo " submits "Oslo".
                    event.query = myEditor.getText() == null? "" : myEditor.getText().toString().trim();
                    searchSubmitted.dispatch(event);
                    handled = true;
                }

                return handled;
            }
        });
        myEditor.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard();
                }
                else {
                    hideKeyboard(false);
                }
            }
        });

        myBackButton = findViewById(R.id.back_button);
        myBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                backClicked.dispatch(null);
            }
        });

        myVoiceButton = findViewById(R.id.voice_button);
        myVoiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                voiceClicked.dispatch(null);
            }
        });

        myClearButton = findViewById(R.id.clear_button);
        myClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setState(0) hides every section first; clearText then empties the editor, which
                // fires textChanged with "" before clearClicked is dispatched.
                setState(0);
                clearText();
                clearClicked.dispatch(null);
            }
        });

        mySuggestionsSection = findViewById(R.id.suggestions_section);
        mySuggestionList = findViewById(R.id.suggestion_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mySuggestionList.setLayoutManager(layoutManager);

        // Swipe support
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                SuggestionAdapter adapter = (SuggestionAdapter)mySuggestionList.getAdapter();
                SwipeEvent e = new SwipeEvent();
                e.position = position;
                // The listener runs before notifyItemRemoved, so it must remove the item from the
                // adapter's list synchronously, or the adapter's count will not match the removal
                // it announces.
                suggestionSwiped.dispatch(e);
                adapter.notifyItemRemoved(position);
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Swiping is decided per holder; createHolder marks only view type 1 (recent rows)
                // as swipeable, and every other row reports no swipe directions.
                SuggestionViewHolder holder = (SuggestionViewHolder)viewHolder;
                if (!holder.swipeable) {
                    return 0;
                }

                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        };
        myItemTouchHelper = new ItemTouchHelper(swipeCallback);
        myItemTouchHelper.attachToRecyclerView(mySuggestionList);

        mySuggestionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Starting a drag on the list hides the keyboard so it does not cover the results;
                // it is skipped when this view has not shown the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && keyboardShown) {
                    hideKeyboard(false);
                }
            }
        });

        myProgressSection = findViewById(R.id.progress_section);

        myErrorSection = findViewById(R.id.error_section);
        Button button = findViewById(R.id.retry_button);
        button.setText(LocaleManager.get("Retry"));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                retryClicked.dispatch(null);
            }
        });

        myErrorMessage = findViewById(R.id.erro_message);
        myErrorMessage.setText(LocaleManager.get("Error"));

        myNoResultsSection = findViewById(R.id.no_results_section);
        myMessageView = myNoResultsSection.findViewById(R.id.message);
    }

    public void showKeyboard() {
        ThreadUtil.checkMainThread();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(myEditor, 0);
        // Set after the request so hideKeyboard(false) knows there is a keyboard to hide.
        keyboardShown = true;
    }

    /**
     * force bypasses the keyboardShown check; reset passes true so the keyboard is hidden even if
     * it was opened outside showKeyboard.
     */
    private void hideKeyboard(boolean force) {
        if (!force && !keyboardShown) {
            return;
        }
        // Clearing focus first keeps the focus listener from reopening the keyboard.
        myEditor.clearFocus();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(myEditor.getWindowToken(), 0);
        keyboardShown = false;
    }

    private void clearText() {
        // The voice button comes back before the text is emptied; the resulting empty
        // onTextChanged does not show the clear button again.
        updateVoiceButton();
        myEditor.setText("");
    }

    private void showClearButton() {
        myVoiceButton.setVisibility(GONE);
        myClearButton.setVisibility(VISIBLE);
    }

    /**
     * Returns the panel to its initial look: keyboard hidden, text empty, every section and the
     * separator hidden, and the voice button restored if enabled.
     */
    public void reset() {
        ThreadUtil.checkMainThread();
        hideKeyboard(true);
        myEditor.setText("");
        setState(0);
        mySuggestionsSection.setVisibility(GONE);
        mySeparator.setVisibility(GONE);
        updateVoiceButton();
    }

    private void updateVoiceButton() {
        // The voice and clear buttons are never both shown by this method; it always hides the
        // clear button.
        myVoiceButton.setVisibility(myVoiceEnabled? VISIBLE : GONE);
        myClearButton.setVisibility(GONE);
    }

    public void focusEditor() {
        ThreadUtil.checkMainThread();
        myEditor.requestFocus();
    }

    /**
     * Every event here is built with the type "change"; listeners tell them apart by the
     * dispatcher they are registered on, not by type.
     */
    public static class ItemClickEvent extends Event {
        public Suggestion suggestion;

        public ItemClickEvent() {
            super("change");
        }
    }

    public static class InfoClickEvent extends Event {
        public Suggestion suggestion;

        public InfoClickEvent() {
            super("change");
        }
    }

    public static class IconClickEvent extends Event {
        public Suggestion suggestion;

        public IconClickEvent() {
            super("change");
        }
    }

    /**
     * backClicked, voiceClicked, clearClicked, retryClicked and useCurrentClicked dispatch null,
     * so their listeners get no payload.
     */
    public EventDispatcher backClicked = new EventDispatcher();

    public EventDispatcher textChanged = new EventDispatcher();

    public static class TextChangedEvent extends Event {
        public String text;

        public TextChangedEvent() {
            super("change");
        }
    }

    public EventDispatcher itemClicked = new EventDispatcher();

    public EventDispatcher infoClicked = new EventDispatcher();

    public EventDispatcher searchSubmitted = new EventDispatcher();

    public static class SearchSubmitEvent extends Event {
        public String query;

        public SearchSubmitEvent() {
            super("change");
        }
    }

    public EventDispatcher voiceClicked = new EventDispatcher();

    public EventDispatcher clearClicked = new EventDispatcher();

    public EventDispatcher retryClicked = new EventDispatcher();

    public EventDispatcher iconClicked = new EventDispatcher();

    public EventDispatcher useCurrentClicked = new EventDispatcher();

    public EventDispatcher suggestionSwiped = new EventDispatcher();

    public static class SwipeEvent extends Event {
        public int position;

        public SwipeEvent() {
            super("change");
        }
    }

    /**
     * One holder class serves both row layouts; swipeable is read by the swipe callback's
     * getSwipeDirs.
     */
    private class SuggestionViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ImageView iconView;
        private final View infoButton;
        public boolean swipeable;
        private final TextView summaryView;
        private final ProgressBar progressBar;
        private final Button useCurrentButton;
        private final View useCurrentContainer;

        public SuggestionViewHolder(View itemView, boolean swipeable) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            iconView = itemView.findViewById(R.id.icon);
            infoButton = itemView.findViewById(R.id.info_button);
            summaryView = itemView.findViewById(R.id.summary);
            progressBar = itemView.findViewById(R.id.progress_bar);
            useCurrentButton = itemView.findViewById(R.id.use_current_button);
            useCurrentContainer = itemView.findViewById(R.id.use_current_button_container);
            this.swipeable = swipeable;
        }

        /**
         * Holders are recycled, so each visibility and listener is set again on every bind; the
         * new listeners capture this suggestion, not the position.
         */
        public void bind(int position, final Suggestion suggestion) {
            boolean isHome = suggestion.isHome;
            titleView.setText(suggestion.title);
            final boolean isCurrent = suggestion.isCurrent;
            // The current suggestion never shows the icon: with iconRes set and isCurrent true,
            // isIcon is false and the icon is hidden.
            final boolean isIcon = suggestion.iconRes != 0 && !isCurrent;

            iconView.setVisibility(isIcon? VISIBLE : GONE);
            if (isIcon) {
                iconView.setImageResource(suggestion.iconRes);
            }

            infoButton.setVisibility(suggestion.hasInfo? VISIBLE : GONE);
            infoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    InfoClickEvent e = new InfoClickEvent();
                    e.suggestion = suggestion;
                    infoClicked.dispatch(e);
                }
            });

            // A hidden icon is never clickable; when not interactive the listener is removed so a
            // recycled holder does not fire for an earlier suggestion.
            boolean interactive = isIcon && suggestion.iconClickable;
            if (interactive) {
                iconView.setEnabled(true);
                iconView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IconClickEvent e = new IconClickEvent();
                        e.suggestion = suggestion;
                        iconClicked.dispatch(e);
                    }
                });
            }
            else {
                iconView.setEnabled(false);
                iconView.setOnClickListener(null);
            }

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemClickEvent e = new ItemClickEvent();
                    e.suggestion = suggestion;
                    itemClicked.dispatch(e);
                }
            });

            boolean hasSummary = !TextUtils.isEmpty(suggestion.summary);
            // The use-current button needs both a home row and showUseCurrent; for a home row with
            // showUseCurrent false the button is hidden below and no listener is set.
            boolean hasUseCurrentButton = isHome && suggestion.showUseCurrent;
            summaryView.setVisibility(hasSummary ? VISIBLE : GONE);
            if (hasSummary) {
                summaryView.setText(suggestion.summary);
            }

            // The progress bar and use-current button are only touched for home rows; only view
            // type 0 inflates the home layout.
            if (isHome) {
                // On a home row the progress bar is shown while that suggestion is the current
                // one.
                progressBar.setVisibility(isCurrent ? VISIBLE : GONE);
                useCurrentButton.setVisibility(!suggestion.showUseCurrent ? GONE : VISIBLE);
            }

            if (hasUseCurrentButton) {
                useCurrentButton.setText(LocaleManager.get("Use current location"));
                useCurrentButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing its own listener stops a second tap from starting another
                        // collapse; useCurrentClicked fires only once the collapse animation has
                        // finished.
                        useCurrentButton.setOnClickListener(null);
                        AnimatedPanel animation = new AnimatedPanel(useCurrentContainer);
                        animation.finished.add(new EventListener() {
                            @Override
                            public void onEvent(Event event) {
                                useCurrentClicked.dispatch(null);
                            }
                        });
                        animation.collapse();
                    }
                });
            }
        }
    }

    private class SuggestionAdapter extends RecyclerView.Adapter {
        private List<Suggestion> suggestions;

        private SuggestionAdapter(List<Suggestion> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public int getItemViewType(int position) {
            Suggestion suggestion = suggestions.get(position);
            // Home wins over recent: a suggestion with both isHome and isRecent gets type 0;
            // recent gives 1 and anything else 2.
            return suggestion.isHome? 0 : suggestion.isRecent? 1 : 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public SuggestionViewHolder createHolder(ViewGroup parent, int viewType) {
            // Types 1 and 2 share the recent layout; only type 1 rows can be swiped.
            boolean swipeable = viewType == 1;
            boolean isHome = viewType == 0;
            int layoutId;
            if (isHome) {
                layoutId = R.layout.location_search_home_item;
            }
            else {
                layoutId = R.layout.location_search_recent_item;
            }
            View itemView = myInflater.inflate(layoutId, parent, false);
            return new SuggestionViewHolder(itemView, swipeable);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((SuggestionViewHolder)holder, position);
        }

        public void bindHolder(SuggestionViewHolder holder, int position) {
            holder.bind(position, suggestions.get(position));
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

        public void setSuggestions(List<Suggestion> suggestions) {
            // Only the reference is swapped and nothing is notified; the caller must follow up
            // with a notify call for the list to redraw.
            this.suggestions = suggestions;
        }
    }

    /**
     * Needs an adapter already set by showSuggestions; index is the position in the caller's list.
     */
    public void notifySuggestionChanged(int index) {
        ThreadUtil.checkMainThread();
        mySuggestionList.getAdapter().notifyItemChanged(index);
    }

    public void showSuggestions(List<Suggestion> suggestions, boolean replace) {
        ThreadUtil.checkMainThread();

        // When an adapter already exists and replace is false, the list argument is not used and
        // only the section's visibility changes.
        if (mySuggestionList.getAdapter() == null || replace) {
            SuggestionAdapter adapter = new SuggestionAdapter(suggestions);
            mySuggestionList.setAdapter(adapter);
        }

        // The state field is left as it is, so a later setState to the same value will not hide
        // this section.
        mySuggestionsSection.setVisibility(VISIBLE);
        mySeparator.setVisibility(VISIBLE);
    }

    public void hideSuggestions() {
        ThreadUtil.checkMainThread();
        // Only the list is hidden; the separator keeps its current visibility.
        mySuggestionsSection.setVisibility(GONE);
    }

    public void setVoiceEnabled(boolean isEnabled) {
        ThreadUtil.checkMainThread();
        // The flag is kept for updateVoiceButton, which uses it after the text is cleared or
        // reset.
        this.myVoiceEnabled = isEnabled;
        myVoiceButton.setVisibility(isEnabled? VISIBLE : GONE);
    }

    /**
     * text must be non-null; setting it also fires textChanged through the watcher.
     */
    public void setText(String text) {
        ThreadUtil.checkMainThread();
        myEditor.setText(text);
        if (text.length() > 0) {
            // Moves the cursor to the end, so setText("Rome") leaves it after the "e".
            myEditor.setSelection(myEditor.getText().length());
        }
    }

    public void showError(String message) {
        ThreadUtil.checkMainThread();
        // The message is updated even when the state is already 2, where setState returns without
        // changing anything.
        myErrorMessage.setText(message);
        setState(2);
    }

    public void showNoResults(String message) {
        ThreadUtil.checkMainThread();
        myMessageView.setText(message);
        setState(3);
    }

    public void updateSuggestions(List<Suggestion> suggestions) {
        ThreadUtil.checkMainThread();
        ((SuggestionAdapter)mySuggestionList.getAdapter()).setSuggestions(suggestions);
    }

    /**
     * Only notifies the RecyclerView; the caller must already have moved the item in the list the
     * adapter holds.
     */
    public void moveSuggestion(int fromIndex, int toIndex) {
        ThreadUtil.checkMainThread();
        mySuggestionList.getAdapter().notifyItemMoved(fromIndex, toIndex);
    }

    public void setState(int state) {
        log("setState: current=%d, new=%d", this.state, state);
        ThreadUtil.checkMainThread();
        if (this.state == state) {
            return;
        }
        // Each case sets all five views explicitly, so the result does not depend on the previous
        // state; an unknown value throws before this.state is changed.
        switch (state) {
            case 0:
                myErrorSection.setVisibility(GONE);
                myProgressSection.setVisibility(GONE);
                myNoResultsSection.setVisibility(GONE);
                mySuggestionsSection.setVisibility(GONE);
                mySeparator.setVisibility(GONE);
                break;
            case 1:
                myErrorSection.setVisibility(GONE);
                myProgressSection.setVisibility(VISIBLE);
                myNoResultsSection.setVisibility(GONE);
                mySuggestionsSection.setVisibility(GONE);
                mySeparator.setVisibility(VISIBLE);
                break;
            case 2:
                myErrorSection.setVisibility(VISIBLE);
                myProgressSection.setVisibility(GONE);
                myNoResultsSection.setVisibility(GONE);
                mySuggestionsSection.setVisibility(GONE);
                mySeparator.setVisibility(VISIBLE);
                break;
            case 3:
                myErrorSection.setVisibility(GONE);
                myProgressSection.setVisibility(GONE);
                myNoResultsSection.setVisibility(VISIBLE);
                mySuggestionsSection.setVisibility(GONE);
                mySeparator.setVisibility(VISIBLE);
                break;
            default:
                throw new IllegalArgumentException("Unknown state " + state);
        }

        this.state = state;
    }
}
