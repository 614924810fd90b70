/*
 * Shows a title-less, full-width dialog that lists the given ButtonInfoItem entries vertically
 * through ButtonInfoAdapter. The constructor builds the dialog and binds the list at once, so
 * callers only call show.
 */
package com.lorriro.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.ButtonInfoAdapter;
import com.lorriro.R;
import com.lorriro.models.ButtonInfoItem;

public class ButtonInfoDialog {

    private Context context;
    private ButtonInfoItem[] buttonInfoItems;

    private Dialog dialog;
    private RecyclerView rvInfo;

    public ButtonInfoDialog(Context context, ButtonInfoItem[] buttonInfoItems){
        this.context = context;
        this.buttonInfoItems = buttonInfoItems;

        // setDialog must run first, because initView looks up rvInfo in the content view it sets.
        setDialog();
        initView();
    }

    private void setDialog(){
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_button_info);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // MATCH_PARENT makes the dialog span the screen width instead of the default dialog width.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);
    }

    private void initView(){
        rvInfo = dialog.findViewById(R.id.rvInfo);

        ButtonInfoAdapter buttonInfoAdapter = new ButtonInfoAdapter(context, buttonInfoItems);
        rvInfo.setAdapter(buttonInfoAdapter);
        rvInfo.setLayoutManager(new LinearLayoutManager(context));
    }

    public void show(){
        dialog.show();
    }
}
