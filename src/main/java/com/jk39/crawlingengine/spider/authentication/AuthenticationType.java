/*
 * The two ways a site's credentials can be presented.
 */
package com.jk39.crawlingengine.spider.authentication;

public enum AuthenticationType {
    BASIC_AUTHENTICATION, FORM_AUTHENTICATION
}
