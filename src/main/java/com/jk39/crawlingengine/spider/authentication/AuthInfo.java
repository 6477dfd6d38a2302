/*
 * Holds one site's login details: which authentication scheme to use, the HTTP method for
 * submitting them, the login URL and the username and password. Every field is final and set once
 * by the constructor.
 */
package com.jk39.crawlingengine.spider.authentication;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.text.html.FormSubmitEvent;

/**
 * Credentials for a site and how to submit them. Only held; nothing logs in with them yet.
 */
public class AuthInfo {

    private final AuthenticationType authenticationType;

    private final FormSubmitEvent.MethodType httpMethod;

    private final URL loginTarget;

    private final String username;

    private final String password;

    /**
     * @throws MalformedURLException if loginUrl is not a valid absolute URL
     */
    public AuthInfo(AuthenticationType authenticationType, FormSubmitEvent.MethodType httpMethod,
            String loginUrl, String username, String password) throws MalformedURLException {
        this.authenticationType = authenticationType;
        this.httpMethod = httpMethod;
        // The string is parsed here, so a bad login URL fails when the object is built rather than
        // later.
        this.loginTarget = new URL(loginUrl);
        this.username = username;
        this.password = password;
    }
}
