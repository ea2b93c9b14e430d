/*
 * Builds and shows a dimmed dialog anchored to the bottom of the screen, using values gathered by
 * Builder's chainable setters. show() stacks a handle bar, a caption and the title, then the
 * message, custom view and item list when they are set, then an optional positive button and a
 * negative button that is always present, and finally configures the window. When items are given,
 * fill() builds the rows at the start. It builds them again on every edit of the search field that
 * appears for more than seven items. Every button and row dismisses the dialog before it calls its
 * listener, if one is set.
 */
package com.torbetro.paddock;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class Sheet {
    static final class Builder {
        private final Activity activity;
        /**
         * Defaults to an empty string, so show() always adds a title text view even when setTitle
         * is never called.
         */
        private String title = "";
        private String message;
        private View custom;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemAction;
        private String positive;
        private DialogInterface.OnClickListener positiveAction;
        private String negative;
        private DialogInterface.OnClickListener negativeAction;
        /**
         * Set on the dialog only when non-null. Cancelling by back or an outside touch calls only
         * this listener, never negativeAction, which belongs to the button.
         */
        private DialogInterface.OnCancelListener cancelAction;

        Builder(Activity activity) { this.activity = activity; }
        Builder setView(View view) { custom = view; return this; }
        Builder setTitle(String text) { title = text; return this; }
        Builder setMessage(String text) { message = text; return this; }
        Builder setItems(CharSequence[] entries, DialogInterface.OnClickListener action) { items = entries; itemAction = action; return this; }
        Builder setPositiveButton(String text, DialogInterface.OnClickListener action) { positive = text; positiveAction = action; return this; }
        Builder setNegativeButton(String text, DialogInterface.OnClickListener action) { negative = text; negativeAction = action; return this; }
        Builder setOnCancelListener(DialogInterface.OnCancelListener action) { cancelAction = action; return this; }

        Dialog show() {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = Ui.column(activity);
            panel.setPadding(Ui.dp(activity, 22), Ui.dp(activity, 12), Ui.dp(activity, 22), Ui.dp(activity, 24));
            panel.setBackground(Ui.glass(activity, 0xFF1C2922, 28));
            View handle = new View(activity);
            handle.setBackground(Ui.background(activity, 0xFF688272, 3, 0));
            LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(Ui.dp(activity, 38), Ui.dp(activity, 4));
            handleLp.gravity = Gravity.CENTER;
            handleLp.bottomMargin = Ui.dp(activity, 22);
            panel.addView(handle, handleLp);
            // The caption reads "CHOOSE" when an item list is shown and "PREFERENCES" otherwise.
            panel.addView(Ui.label(activity, items == null ? "SLIPSTREAM  /  PREFERENCES" : "SLIPSTREAM  /  CHOOSE"));
            Ui.gap(panel, 10);
            panel.addView(Ui.text(activity, title, 25, Ui.TEXT, true));
            Ui.gap(panel, 18);
            if (message != null) {
                panel.addView(Ui.text(activity, message, 15, Ui.MUTED, false));
                Ui.gap(panel, 22);
            }
            if (custom != null) {
                panel.addView(custom);
                Ui.gap(panel, 18);
            }
            if (items != null) {
                LinearLayout list = Ui.column(activity);
                ScrollView listScroll = new ScrollView(activity);
                listScroll.setFillViewport(false);
                listScroll.addView(list);
                // With more than seven entries, a single-line search field goes above the list.
                // Its watcher calls fill on every text change, so the rows are rebuilt from the
                // full items array each time instead of being narrowed step by step.
                if (items.length > 7) {
                    EditText search = new EditText(activity);
                    search.setSingleLine();
                    search.setTextSize(15);
                    search.setTextColor(Ui.TEXT);
                    search.setHintTextColor(Ui.MUTED);
                    search.setHint("Find an option…");
                    search.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 12), Ui.dp(activity, 16), Ui.dp(activity, 12));
                    search.setBackground(Ui.background(activity, Ui.BG, 16, Ui.LINE));
                    panel.addView(search);
                    Ui.gap(panel, 12);
                    search.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                        @Override public void onTextChanged(CharSequence value, int start, int before, int count) { fill(list, dialog, value.toString()); }
                        @Override public void afterTextChanged(Editable value) {}
                    });
                }
                // Populates the list once up front; without a search field this is the only call
                // to fill.
                fill(list, dialog, "");
                // The height is 62 dp per entry, capped at 48% of the screen height in pixels, and
                // it uses the full item count. For example, 4 items ask for 248 dp, while 30 items
                // on a 2000 px tall screen stop at 960 px. The height is set only here, so
                // filtering never shrinks the scroll area.
                int maximum = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.48f);
                panel.addView(listScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.min(maximum, Ui.dp(activity, items.length * 62))));
                Ui.gap(panel, 16);
            }
            if (positive != null) {
                // The dialog is dismissed before the callback runs, so the listener gets an
                // already-dismissed dialog along with BUTTON_POSITIVE. A null action just closes
                // it.
                panel.addView(Ui.action(activity, positive, true, () -> {
                    dialog.dismiss();
                    if (positiveAction != null) positiveAction.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }));
                Ui.gap(panel, 10);
            }
            // Without setNegativeButton this button still appears, labelled "Close". It reports
            // BUTTON_NEGATIVE only when a negative action was set.
            panel.addView(Ui.action(activity, negative == null ? "Close" : negative, false, () -> {
                dialog.dismiss();
                if (negativeAction != null) negativeAction.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }));
            dialog.setContentView(panel);
            if (cancelAction != null) dialog.setOnCancelListener(cancelAction);
            Window window = dialog.getWindow();
            if (window != null) {
                // The transparent window background leaves only the panel's own background
                // visible, and the 0.68 dim darkens the activity behind the sheet.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.68f);
                window.setGravity(Gravity.BOTTOM);
                // The keyboard stays hidden when the sheet opens even if there is a search field,
                // and ADJUST_RESIZE lets the window resize once the user taps into that field.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            dialog.show();
            Ui.enter(panel);
            // Applied after show() so the window spans the full width.
            if (window != null) window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            return dialog;
        }

        /**
         * Clears and rebuilds the rows from items on each call. An entry is kept when its text,
         * passed through RaceSearch.normal, contains the query passed through the same method.
         */
        private void fill(LinearLayout list, Dialog dialog, String query) {
            list.removeAllViews();
            String expected = RaceSearch.normal(query);
            for (int index = 0; index < items.length; index++) {
                if (!RaceSearch.normal(items[index].toString()).contains(expected)) continue;
                // Captures the index in the full items array, not the position among visible rows.
                // With items A, B, C and a query that matches only C, tapping the single row
                // reports 2.
                int choice = index;
                TextView row = Ui.text(activity, items[index].toString(), 15, Ui.TEXT, true);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinHeight(Ui.dp(activity, 56));
                row.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 12), Ui.dp(activity, 16), Ui.dp(activity, 12));
                row.setBackground(Ui.ripple(activity, Ui.background(activity, 0xFF25372D, 15, 0)));
                row.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (itemAction != null) itemAction.onClick(dialog, choice);
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = Ui.dp(activity, 6);
                list.addView(row, lp);
            }
            // When nothing matches, a muted, non-clickable placeholder replaces the empty list.
            if (list.getChildCount() == 0) list.addView(Ui.text(activity, "No matching options", 14, Ui.MUTED, false));
        }
    }
}
