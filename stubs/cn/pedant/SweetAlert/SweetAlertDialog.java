/*
 * Stand-in for SweetAlertDialog of the sweet-alert-dialog library: the version the app was built
 * against is not served by any reachable registry. Written from the app's calls: a Dialog with a
 * title, a text (plain or HTML), a cancel and a confirm button and, in the download type 6, a
 * horizontal progress bar.
 */
package cn.pedant.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SweetAlertDialog extends Dialog {

    public static final int NORMAL_TYPE = 0;
    public static final int WARNING_TYPE = 3;
    private static final int DOWNLOAD_TYPE = 6;

    private final TextView titleView;
    private final TextView contentView;
    private final ProgressBar progressBar;
    private final Button cancelButton;
    private final Button confirmButton;
    private OnSweetClickListener cancelListener;
    private OnSweetClickListener confirmListener;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        titleView = new TextView(context);
        titleView.setTextSize(20);
        root.addView(titleView);

        contentView = new TextView(context);
        contentView.setVisibility(View.GONE);
        contentView.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(contentView);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        cancelButton = new Button(context);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(cancelListener);
            }
        });
        confirmButton = new Button(context);
        confirmButton.setText(android.R.string.ok);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(confirmListener);
            }
        });
        buttons.addView(cancelButton);
        buttons.addView(confirmButton);
        root.addView(buttons);
        setContentView(root);
        changeAlertType(alertType);
    }

    /**
     * Whichever button is pressed, a dialog with no listener set for it is simply dismissed here,
     * without the closing animation that sweet-alert-dialog plays through dismissWithAnimation.
     */
    private void click(OnSweetClickListener listener) {
        if (listener != null) {
            listener.onClick(this);
        } else {
            dismiss();
        }
    }

    public SweetAlertDialog setTitleText(String text) {
        titleView.setText(text);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        return setContentText(text, false);
    }

    public SweetAlertDialog setContentText(String text, boolean html) {
        contentView.setText(html ? Html.fromHtml(text) : text);
        contentView.setVisibility(View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setCancelText(String text) {
        cancelButton.setText(text);
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        confirmButton.setText(text);
        return this;
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelListener = listener;
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmListener = listener;
        return this;
    }

    /**
     * Only the progress bar follows the type in this stub. The library also shows an icon for each
     * type, such as the warning frame for WARNING_TYPE, and this stub never draws one.
     */
    public void changeAlertType(int alertType) {
        progressBar.setVisibility(alertType == DOWNLOAD_TYPE ? View.VISIBLE : View.GONE);
    }

    public void updateProgressBar(int progress) {
        progressBar.setProgress(progress);
    }
}
