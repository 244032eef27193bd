/*
 * Exposes login state, logout and the display name, uid and bduss session values by delegating
 * each call to the SapiAccountManager singleton. It keeps no state beyond the context and tag
 * passed to BasePresenter, so every getter reads the current session.
 */
package com.baidu.panocam.app.presenter;

import android.content.Context;

import com.baidu.sapi2.SapiAccountManager;

public class AccountPresenter extends BasePresenter {
    private static final String TAG = AccountPresenter.class.getSimpleName();

    public AccountPresenter(Context context) {
        super(context, TAG);
    }

    public boolean isLoggedIn() {
        return SapiAccountManager.getInstance().isLogin();
    }

    public void logout2() {
        SapiAccountManager.getInstance().logout();
    }

    public String getDisplayName() {
        return SapiAccountManager.getInstance().getSession("displayname");
    }

    public String getUid() {
        return SapiAccountManager.getInstance().getSession("uid");
    }

    public String getBduss() {
        return SapiAccountManager.getInstance().getSession("bduss");
    }


}
