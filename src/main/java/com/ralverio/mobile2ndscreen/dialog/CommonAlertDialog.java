/*
 * Shows a one-button message dialog in a themed, title-less window whose status bar is styled by
 * StatusBarActivity. Callers set the message and button text with chaining setters before the
 * dialog is first shown, because onCreate copies those values into the layout only once. The
 * button dismisses the dialog and then runs the optional listener.
 */
package com.ralverio.mobile2ndscreen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralverio.companionutil.StatusBarActivity;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.log.DebugLog;

public class CommonAlertDialog extends Dialog {
    private static final String TAG = "a";

    private TextView messageView;
    private String message;
    private String positiveButtonText;
    private android.view.View.OnClickListener positiveListener;

    public CommonAlertDialog(Context context) {
        super(context, R.style.AppThemeRemAlertDialog);

        // Window features must be requested before content is set, so this runs in the constructor
        // rather than in onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        StatusBarActivity.applyStatusBar(getContext(), this.getWindow());
    }


    public CommonAlertDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public CommonAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        this.positiveButtonText = text;
        this.positiveListener = listener;
        return this;
    }


    public void applyWindowStyle() {
        StatusBarActivity.applyStatusBar(getContext(), this.getWindow());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.logDebug(TAG, "called");

        applyWindowStyle();

        this.setContentView(R.layout.layout_common_alert_dialog);

        // The transparent drawable removes the window's default background.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A value of 0 with FLAG_DIM_BEHIND as mask clears that flag, so the screen behind the
        // dialog is not dimmed.
        getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Full screen width, with height taken from the layout's content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        messageView = (TextView) findViewById(R.id.common_alert_dialog_id_alert_text);
        // Setting the message after the dialog has been created does not update this view, since
        // it is read only here.
        messageView.setText(message);

        Button positiveButton = (Button) findViewById(R.id.common_alert_dialog_id_alert_positive_button);
        positiveButton.setText(positiveButtonText);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before calling the listener; with a null listener the button only
                // closes the dialog.
                dismiss();
                if (positiveListener != null) {
                    positiveListener.onClick(view);
                }
            }
        });
    }
}
