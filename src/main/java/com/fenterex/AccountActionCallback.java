package com.fenterex;

import android.os.Bundle;

/**
 * Actions from the rows of the saved-accounts list (AccountListAdapter).
 */
public interface AccountActionCallback {
    void onClose();

    /**
     * Keys: "uname", "upwd" and "loginTime" (long).
     */
    void onAccountSelected(Bundle data);

    void onAccountSelected(String username, String password, long loginTime);
}
