package com.weltania.android.core;

/**
 * 登录会话 that the host hands in after its own sign-in; signing in is the host's and its server's
 * job and is not part of the SDK.
 */
public class Session {
    /**
     * Passed to CustomerServiceDialog, whose constructor calls getContact on it, so null fails
     * there.
     */
    private final CustomerServiceData customerServiceData;

    public Session(CustomerServiceData customerServiceData) {
        this.customerServiceData = customerServiceData;
    }

    public CustomerServiceData getCustomerServiceData() {
        return customerServiceData;
    }
}
