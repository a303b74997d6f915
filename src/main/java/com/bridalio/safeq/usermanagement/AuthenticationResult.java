/*
 * Holds the reply to an authentication request: a status text and the username it names. Jackson
 * skips any other JSON property when it reads this bean.
 */
package com.bridalio.safeq.usermanagement;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationResult {
    private String authenticationStatus;
    private String username;

    public String getAuthenticationStatus() {
        return authenticationStatus;
    }

    public void setAuthenticationStatus(String authenticationStatus) {
        this.authenticationStatus = authenticationStatus;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
