/*
 * Entry screen for the storage box feature: sets a title and a back arrow through BaseActivity,
 * shows a fixed instructions dialog, and opens either the box list or the upload screen.
 */
package com.dorlatix.packetloss.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorlatix.packetloss.R;

public class BoxActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate so the base frame exists; setTitle and getLeftView below
        // search that frame.
        setContentView(R.layout.activity_box);

        setTitle(R.string.box_box);
        // Sets the back drawable, makes the left image visible and finishes the screen on tap.
        getLeftView(true,R.drawable.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_tips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK listener is empty; the AlertDialog button closes the dialog by itself.
                new AlertDialog.Builder(BoxActivity.this).setMessage("运作流程\n步骤1:xxxxx\n步骤2:xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx\n步骤3:ssssss").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });

        findViewById(R.id.tv_chuwuxiang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the list without expecting a result; the list screen reloads itself after
                // its own uploads.
                startActivity(new Intent(BoxActivity.this,BoxDetilsActivity.class));
            }
        });

        findViewById(R.id.tv_send_chuwuxiang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BoxActivity.this,UploadStorageActivity.class));
            }
        });
    }

    @Override
    protected void onApplication(MyApplication myApplication) {
        // Called from BaseActivity.onCreate, before this screen's layout is set, to hand this
        // activity to the application's addActivity.
        myApplication.addActivity(this);
    }
}
