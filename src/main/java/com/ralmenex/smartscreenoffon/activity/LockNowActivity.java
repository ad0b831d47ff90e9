package com.ralmenex.smartscreenoffon.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.lock.AdminHelper;

import com.ralmenex.smartscreenoffon.receivers.LockNowReceiver;

/**
 * Locks the screen at once, with no screen of its own; opened by the notification, the shortcut
 * and the open-to-lock countdown. Without device admin it asks for it and locks on its return.
 */
public class LockNowActivity extends Activity {
    public ComponentName adminComponent;
    public DevicePolicyManager policyManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adminComponent = new ComponentName(this, LockNowReceiver.class);
        policyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (AdminHelper.isHuaweiDevice()) {
            AdminHelper.ensureAdminAndLock(this, adminComponent, policyManager);
            finish();
        } else {
            AdminHelper.lockScreenWithAdmin(this, adminComponent, policyManager);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AdminHelper.REQUEST_CODE_ADD_ADMIN) {
            if (AdminHelper.isAdminActive(policyManager, adminComponent)) {
                AdminHelper.lockScreenWithAdmin(this, adminComponent, policyManager);
            } else {
                finish();
            }
        }
    }
}
