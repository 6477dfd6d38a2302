package com.jk39.crawlingengine.spider.authentication;

import java.net.MalformedURLException;

import javax.swing.text.html.FormSubmitEvent;

/**
 * Information required for the standard form based authentication.
 */
public class FormAuthInfo extends AuthInfo {

    private String usernameFormStr;

    private String passwordFormStr;

    /**
     * usernameFormStr and passwordFormStr are the names of the form fields, not their values, and
     * are stored as given.
     */
    public FormAuthInfo(String username, String password, String loginUrl, String usernameFormStr, String passwordFormStr)
            throws MalformedURLException {
        // Form login always submits the credentials with POST.
        super(AuthenticationType.FORM_AUTHENTICATION, FormSubmitEvent.MethodType.POST, loginUrl, username, password);
        this.usernameFormStr = usernameFormStr;
        this.passwordFormStr = passwordFormStr;
    }

    /**
     * The name of the form variable configured to receive the user name.
     *
     * @return form variable handling the user name
     */
    public String getUsernameFormStr() {
        return usernameFormStr;
    }

    /**
     * Replaces the field name after construction; nothing is validated.
     */
    public void setUsernameFormStr(String usernameFormStr) {
        this.usernameFormStr = usernameFormStr;
    }

    /**
     * The name of the form variable configured to receive the password.
     *
     * @return form variable handling the password
     */
    public String getPasswordFormStr() {
        return passwordFormStr;
    }

    public void setPasswordFormStr(String passwordFormStr) {
        this.passwordFormStr = passwordFormStr;
    }
}
