package com.talrator.autotest.Activity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.databinding.ActionBarTitleBinding;

/**
 * Puts the action_bar_title layout in the action bar (its back button finishes the screen) and
 * hands the bar to setAcktionBar. Bluetooth ACL connect/disconnect broadcasts reach
 * getConnctBroadcast / getDisconnctBroadcast on the main thread while the screen is started.
 */
public class BaseActivity extends AppCompatActivity {

    private final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                getConnctBroadcast();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                getDisconnctBroadcast();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarTitleBinding titleBinding = ActionBarTitleBinding.inflate(getLayoutInflater());
            titleBinding.backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            actionBar.setCustomView(titleBinding.getRoot(), new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            setAcktionBar(actionBar);
        }
    }

    /**
     * Only the screen in view listens, so one disconnect writes one row, not one per screen in the back stack.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(aclReceiver, filter);
    }

    /**
     * Called from onCreate with the bar holding the action_bar_title view; screens set the title
     * here.
     */
    protected void setAcktionBar(ActionBar actionBar) {
    }

    protected void getConnctBroadcast() {
    }

    /**
     * Writes the "BT Disconnect" row; it must be called from this class for LogUtils to file it
     * under that module.
     */
    protected void getDisconnctBroadcast() {
        LogUtils.saveLog(this, false, false, System.currentTimeMillis(), "BT Disconnect");
    }

    @Override
    protected void onStop() {
        unregisterReceiver(aclReceiver);
        super.onStop();
    }
}
