/*
 * Dialog for renaming a device. It opens prefilled with the given name. Save hands the
 * constructor's device id and the new text to the SaveListener, then closes, unless the text is
 * empty; in that case it shows an error and stays open. Cancel closes without calling the
 * listener.
 */
package com.lorriro.ui.fan.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.lorriro.R;
import com.lorriro.view.EditText;
import com.lorriro.view.TextInputLayout;

public class EditDeviceNameDialog extends Dialog implements View.OnClickListener {

    String deviceName;
    int deviceId;
    private EditText mEditName;
    private Button mSaveBtn;
    private TextInputLayout mEditLayout;
    /**
     * Receives the id given to the constructor and the edited, non-empty name.
     */
    interface SaveListener{
        void onSave(int deviceId, String name);
    }

    private SaveListener listener;

    public EditDeviceNameDialog(Context context,int deviceId,String name, SaveListener listener) {
        super(context);
        this.deviceName=name;
        this.deviceId=deviceId;
        this.listener=listener;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_device_name_layout);
        // The dialog spans the full width, and its height fits the content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        mEditName=findViewById(R.id.tvName);
        mEditName.setText(deviceName);
        // Places the cursor after the prefilled text so typing appends to it.
        mEditName.setSelection(mEditName.getText().length());
        mEditLayout=findViewById(R.id.layoutEdit);
        // Error display is enabled up front so the setError call in onClick can show its message.
        mEditLayout.setErrorEnabled(true);
        mSaveBtn=findViewById(R.id.btnSave);
        mSaveBtn.setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnSave:
                if (!TextUtils.isEmpty((mEditName.getText().toString()))){
                    listener.onSave(deviceId,mEditName.getText().toString());
                    dismiss();
                }
                else
                    mEditLayout.setError("Device name can not be empty");
                break;
            case R.id.btnCancel:
                dismiss();
                break;
        }

    }
}
