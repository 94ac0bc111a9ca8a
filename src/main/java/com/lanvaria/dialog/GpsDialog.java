/*
 * Shows a confirm/cancel dialog with settable title, message and button texts, and reports the
 * user's choice through DialogListener when it closes. The constructor inflates the layout and
 * looks up the views, and onCreate wires the two buttons. Each button plays a SoundPoolUtil sound,
 * records its choice in state and calls dismiss. dismiss passes state to the listener and then
 * resets it to false.
 */
package com.lanvaria.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.bluetoothcar.R;
import com.lanvaria.utils.SoundPoolUtil;

/**
 * 用于开启GPS
 */
public class GpsDialog extends Dialog {

    /**
     * Choice passed to the listener on dismiss. Only the sure button sets it true, and dismiss
     * resets it, so any close not started by that button reports false.
     */
    private boolean state = false;
    private DialogListener m_listener;
    private Activity m_context;

    private LayoutInflater inflater;
    private TextView title;
    private TextView message;
    private ImageView mImageView;
    private Button sure;
    private Button cancel;

    public GpsDialog(Activity context, DialogListener listener) {
        super(context, R.style.Dialog);
        this.setTitle("");

        this.m_listener = listener;
        this.m_context = context;

        // Views are found here rather than in onCreate, so the setd* setters work before the
        // dialog is first shown.
        inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.gps_dialog, null, false);
        setContentView(view);

        title = findViewById(R.id.title_d);
        message = findViewById(R.id.message_tip);
        mImageView = findViewById(R.id.dialog_warrimg);
        sure = findViewById(R.id.sure);
        cancel = findViewById(R.id.cancel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SoundPoolUtil.getInstance(m_context.getApplicationContext()).play(3);
                state = true;
                dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SoundPoolUtil.getInstance(m_context.getApplicationContext()).play(3);
                state = false;
                dismiss();
            }
        });
    }

    /**
     * Takes a string resource id, not text; setText(int) loads the string from resources, and the
     * other setd* setters work the same way.
     */
    public void setdTitle(int title) {
        this.title.setText(title);
    }

    public void setdMessage(int message) {
        this.message.setText(message);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        m_listener.on_dialog_listener(state);
        state = false;
    }

    public void setdPositiveButton(int positive) {
        sure.setText(positive);
    }

    public void setdNegativeButton(int negative) {
        cancel.setText(negative);
    }

    public interface DialogListener {
        void on_dialog_listener(boolean state);
    }

}
