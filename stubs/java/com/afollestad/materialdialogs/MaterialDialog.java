// Stand-in for material-dialogs 0.9's MaterialDialog: the builder calls the app makes, shown on an android AlertDialog.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

/**
 * Built on the framework AlertDialog, whereas the library's MaterialDialog extends a plain Dialog
 * and inflates its own layout; here the title, icon, message, body and buttons all go through
 * AlertDialog's setters.
 */
public class MaterialDialog extends AlertDialog {

    private final Builder builder;

    protected MaterialDialog(Builder builder) {
        // The two themes map to the framework's Material alert styles, not to the library's own
        // dark and light dialog styles.
        super(builder.context, builder.theme == Theme.DARK
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert);
        this.builder = builder;
        Context context = getContext();
        if (builder.title != null) {
            setTitle(builder.title);
        }
        if (builder.iconRes != 0) {
            setIcon(builder.iconRes);
        }
        if (builder.content != null) {
            setMessage(builder.content);
        }
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        if (builder.showProgress) {
            ProgressBar progressBar = new ProgressBar(context, null, builder.progressIndeterminate
                    ? android.R.attr.progressBarStyle : android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(builder.progressIndeterminate);
            if (!builder.progressIndeterminate) {
                progressBar.setMax(builder.progressMax);
            }
            body.addView(progressBar);
        }
        if (builder.items != null) {
            body.addView(singleChoiceList(context), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (builder.customView != null) {
            View custom = builder.customView;
            if (builder.wrapInScrollView) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(custom);
                custom = scrollView;
            }
            body.addView(custom, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (body.getChildCount() > 0) {
            setView(body);
        }
        // AlertDialog dismisses the dialog after each button's listener has run
        if (builder.positiveText != null) {
            setButton(BUTTON_POSITIVE, builder.positiveText, (d, w) -> onActionClick(DialogAction.POSITIVE, getButton(w)));
        }
        if (builder.neutralText != null) {
            setButton(BUTTON_NEUTRAL, builder.neutralText, (d, w) -> onActionClick(DialogAction.NEUTRAL, getButton(w)));
        }
        if (builder.negativeText != null) {
            setButton(BUTTON_NEGATIVE, builder.negativeText, (d, w) -> onActionClick(DialogAction.NEGATIVE, getButton(w)));
        }
        setCancelable(builder.cancelable);
    }

    private ListView singleChoiceList(Context context) {
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, builder.items));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (builder.selectedIndex >= 0 && builder.selectedIndex < builder.items.length) {
            list.setItemChecked(builder.selectedIndex, true);
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            builder.selectedIndex = position;
            if (builder.positiveText == null) {
                // no button to confirm with: the tap itself chooses and closes
                dismiss();
                sendSingleChoiceCallback(view);
            }
        });
        return list;
    }

    private boolean sendSingleChoiceCallback(View view) {
        if (builder.listCallbackSingleChoice == null) {
            return false;
        }
        CharSequence text = null;
        if (builder.selectedIndex >= 0 && builder.selectedIndex < builder.items.length) {
            text = builder.items[builder.selectedIndex];
        }
        // The boolean returned here is ignored everywhere in this stub; in the library, a false
        // return refuses the tapped selection when alwaysCallSingleChoiceCallback is set, and this
        // stub has no such option.
        return builder.listCallbackSingleChoice.onSelection(this, view, builder.selectedIndex, text);
    }

    private void onActionClick(DialogAction action, View button) {
        switch (action) {
            case POSITIVE:
                if (builder.onPositiveCallback != null) {
                    builder.onPositiveCallback.onClick(this, action);
                }
                sendSingleChoiceCallback(button);
                break;
            case NEUTRAL:
                if (builder.onNeutralCallback != null) {
                    builder.onNeutralCallback.onClick(this, action);
                }
                break;
            case NEGATIVE:
                if (builder.onNegativeCallback != null) {
                    builder.onNegativeCallback.onClick(this, action);
                }
                cancel();
                break;
        }
    }

    /** The button of that action; the dialog must have been shown. */
    public final Button getActionButton(DialogAction which) {
        // AlertDialog creates its buttons only when the dialog is created, so before show() every
        // case returns null; in the library, the buttons exist as soon as build() returns.
        switch (which) {
            case NEUTRAL:
                return getButton(BUTTON_NEUTRAL);
            case NEGATIVE:
                return getButton(BUTTON_NEGATIVE);
            default:
                return getButton(BUTTON_POSITIVE);
        }
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public static class Builder {
        protected final Context context;
        protected Theme theme = Theme.LIGHT;
        protected CharSequence title;
        protected CharSequence content;
        protected int iconRes;
        protected View customView;
        protected boolean wrapInScrollView;
        protected CharSequence positiveText;
        protected CharSequence neutralText;
        protected CharSequence negativeText;
        protected CharSequence[] items;
        protected int selectedIndex = -1;
        protected ListCallbackSingleChoice listCallbackSingleChoice;
        protected SingleButtonCallback onPositiveCallback;
        protected SingleButtonCallback onNeutralCallback;
        protected SingleButtonCallback onNegativeCallback;
        protected boolean showProgress;
        protected boolean progressIndeterminate;
        protected int progressMax;
        protected boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder theme(Theme theme) {
            this.theme = theme;
            return this;
        }

        public Builder iconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        /** AlertDialog draws its title icon at its fixed default size already. */
        public Builder limitIconToDefaultSize() {
            return this;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            this.customView = view;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        /** A resource id of 0 leaves the button out. */
        public Builder positiveText(int positiveRes) {
            if (positiveRes != 0) {
                positiveText = context.getText(positiveRes);
            }
            return this;
        }

        public Builder neutralText(int neutralRes) {
            if (neutralRes != 0) {
                neutralText = context.getText(neutralRes);
            }
            return this;
        }

        public Builder negativeText(int negativeRes) {
            if (negativeRes != 0) {
                negativeText = context.getText(negativeRes);
            }
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        /** With a positive button the tap only selects and the callback runs on it; without one the tap chooses. */
        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.listCallbackSingleChoice = callback;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositiveCallback = callback;
            return this;
        }

        public Builder onNeutral(SingleButtonCallback callback) {
            this.onNeutralCallback = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegativeCallback = callback;
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            this.showProgress = true;
            this.progressIndeterminate = indeterminate;
            this.progressMax = max;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
