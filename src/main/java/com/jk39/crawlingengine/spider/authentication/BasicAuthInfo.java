/*
 * Authentication settings fixed to the basic type and the GET method, unlike FormAuthInfo's POST;
 * the declared MalformedURLException can only come from the AuthInfo constructor.
 */
package com.jk39.crawlingengine.spider.authentication;

import java.net.MalformedURLException;

import javax.swing.text.html.FormSubmitEvent;

/**
 * @see AuthInfo Used If your website uses basic authentication
 */
public class BasicAuthInfo extends AuthInfo {

    public BasicAuthInfo(String username, String password, String loginUrl) throws MalformedURLException {        
        super(AuthenticationType.BASIC_AUTHENTICATION, FormSubmitEvent.MethodType.GET, loginUrl, username, password);
    }
}
