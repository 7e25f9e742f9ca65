/*
 * Stand-in for material-dialogs' com.afollestad.materialdialogs.MaterialDialog: the published library needs the
 * old Android support library, which no registry serves. Only the members that the fingerprint prompt
 * (app.client.support.FingerprintAuthenticateTask and DismissingCallback) calls: a plain android.app.Dialog
 * with an icon, a title, a content text and its buttons; a button click dismisses it, and dismissing runs
 * the dismiss listener.
 */
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialDialog extends Dialog {
    private final ImageView iconView;
    private final TextView contentView;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        Context context = builder.context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        iconView = new ImageView(context);
        if (builder.iconRes != 0) {
            iconView.setImageResource(builder.iconRes);
        } else {
            iconView.setVisibility(View.GONE);
        }
        root.addView(iconView);

        if (builder.title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(builder.title);
            titleView.setTextSize(20);
            root.addView(titleView);
            setTitle(builder.title);
        }

        contentView = new TextView(context);
        if (builder.contentRes != 0) {
            contentView.setText(builder.contentRes);
        }
        root.addView(contentView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        addButton(buttons, builder.neutralRes);
        addButton(buttons, builder.negativeRes);
        root.addView(buttons);

        setContentView(root);
        if (builder.dismissListener != null) {
            setOnDismissListener(builder.dismissListener);
        }
    }

    private void addButton(LinearLayout row, int textRes) {
        if (textRes == 0) {
            return;
        }
        Button button = new Button(getContext());
        button.setText(textRes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        row.addView(button);
    }

    public final TextView getContentView() {
        return contentView;
    }

    public final ImageView getIconView() {
        return iconView;
    }

    public static class Builder {
        protected final Context context;
        protected String title;
        protected int contentRes;
        protected int iconRes;
        protected int negativeRes;
        protected int neutralRes;
        protected DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(int contentRes) {
            this.contentRes = contentRes;
            return this;
        }

        public Builder iconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder negativeText(int textRes) {
            this.negativeRes = textRes;
            return this;
        }

        public Builder neutralText(int textRes) {
            this.neutralRes = textRes;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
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
