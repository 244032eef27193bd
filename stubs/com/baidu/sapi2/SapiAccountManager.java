// Stand-in for the Baidu account (SAPI) SDK: a session store that holds whoever was signed in through SapiWebView; nobody is signed in by itself.
package com.baidu.sapi2;

import com.baidu.sapi2.callback.GetUserInfoCallback;
import com.baidu.sapi2.result.GetUserInfoResult;

import java.util.HashMap;
import java.util.Map;

public class SapiAccountManager {
    private static final SapiAccountManager instance = new SapiAccountManager();
    private final Map<String, String> session = new HashMap<String, String>();
    private final SapiConfiguration configuration = new SapiConfiguration();
    private final AccountService accountService = new AccountService();

    public static SapiAccountManager getInstance() {
        return instance;
    }

    public synchronized boolean isLogin() {
        return session.get("bduss") != null;
    }

    public synchronized String getSession(String key) {
        return session.get(key);
    }

    /** Stores the account a sign-in page accepted (called by SapiWebView). */
    synchronized void signIn(String bduss, String uid, String displayName, String portrait) {
        session.clear();
        session.put("bduss", bduss);
        session.put("uid", uid);
        session.put("displayname", displayName);
        session.put("portrait", portrait);
    }

    public synchronized void logout() {
        session.clear();
    }

    public SapiConfiguration getSapiConfiguration() {
        return configuration;
    }

    public AccountService getAccountService() {
        return accountService;
    }

    public static class SapiConfiguration {
        public String wxAppID = "";
    }

    /** Answers user-info queries from the session store. */
    public class AccountService {
        /**
         * In this stub, the bduss is checked only against the one session held here, and the
         * callbacks run before the method returns; the account SDK instead looks the user up on
         * the passport server.
         */
        public void getUserInfo(GetUserInfoCallback callback, String bduss) {
            callback.onStart();
            GetUserInfoResult result = new GetUserInfoResult();
            String portrait;
            boolean valid;
            synchronized (SapiAccountManager.this) {
                valid = bduss != null && bduss.equals(session.get("bduss"));
                portrait = session.get("portrait");
            }
            if (!valid) {
                callback.onBdussExpired(result);
            } else if (portrait == null) {
                callback.onFailure(result);
            } else {
                result.portrait = portrait;
                callback.onSuccess(result);
            }
            callback.onFinish();
        }
    }
}
