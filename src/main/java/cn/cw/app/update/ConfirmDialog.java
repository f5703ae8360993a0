/*
 * Shows a confirmation dialog inflated from a layout, with a confirm button and a cancel image
 * that each report the user's choice through Callback and then close the dialog.
 */
package cn.cw.app.update;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cw.app.R;

public class ConfirmDialog extends Dialog {

    /**
     * Receives 1 when the confirm button is pressed and 0 when the cancel image is pressed.
     */
    public interface Callback{
        void callback(int pos);
    }
    private Callback callback;
    private TextView content;
    public ConfirmDialog(Context context,Callback callback) {
        super(context, R.style.DialogActivityTheme);
        this.callback=callback;
        // Runs in the constructor so the title view is already bound before setContent can be
        // called.
        setCustomDialog();
    }

    private void setCustomDialog() {
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirm, null);
        Button mConfirm = mView.findViewById(R.id.dialog_confirm_sure);
        ImageView mCancel = mView.findViewById(R.id.dialog_confirm_cancle);
        content=mView.findViewById(R.id.dialog_confirm_title);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.callback(1);
                cancel();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.callback(0);
                cancel();
            }
        });

        super.setContentView(mView);
    }

    /**
     * Returns this so the text can be set in a chain, as in new ConfirmDialog(ctx,
     * cb).setContent(text).show().
     */
    public ConfirmDialog setContent(String content) {
        this.content.setText(content);
        return this;
    }

}
