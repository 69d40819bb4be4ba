package com.weltania.android.core;

/**
 * 客服信息 of the signed-in user, carried by the host's {@link Session}.
 */
public class CustomerServiceData {
    /**
     * Shown as-is as the customer service dialog's message.
     */
    private final String contact;

    public CustomerServiceData(String contact) {
        this.contact = contact;
    }

    public String getContact() {
        return contact;
    }
}
