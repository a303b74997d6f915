/*
 * Exposes HTTP endpoints that look up users and authenticate them by username and password, card
 * or PIN, by forwarding each request over a messaging client to remote user and authentication
 * services. init builds the client from the configured server address and prepares two request
 * templates, which every handler then reuses; stopClient shuts the client down. A successful
 * authentication triggers a second remote call that loads the user's info, so login and lookup
 * return the same UserInfo body. The nested command classes are the JSON request bodies, and their
 * toString methods mask secrets before they reach the logs.
 */
package com.bridalio.safeq.usermanagement;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bridalio.messaging.MessagingException;
import com.bridalio.messaging.client.MessagingClient;
import com.bridalio.messaging.client.MessagingClientBuilder;
import com.bridalio.messaging.client.RequestHelper;

import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.overlay;
import static org.apache.commons.lang3.StringUtils.repeat;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.HttpStatus.UNAUTHORIZED;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

@Controller
public class UserManagementApiController {
    private static Logger logger = LoggerFactory.getLogger(UserManagementApiController.class);

    @Value("${safeq.authentication.address}")
    private String serverAddress;

    private MessagingClient messagingClient;
    /**
     * Templates binding a reply type to a remote method name, created once in init and shared by
     * every request; callers add parameters per call through withParam or withParams.
     */
    private RequestHelper<UserInfo> preparedUserInfoRequest;
    private RequestHelper<AuthenticationResult> preparedAuthenticationRequest;

    @PostConstruct
    public void init() {
        messagingClient = MessagingClientBuilder.newMessagingClient()
            .handleSchemaAsClassSimpleName("com.bridalio.safeq.usermanagement")
            .connectTo(serverAddress)
            .build();
        preparedUserInfoRequest = messagingClient.requestFor(UserInfo.class, "UserService.loadUserByLogin");
        preparedAuthenticationRequest = messagingClient.requestFor(AuthenticationResult.class, "AuthenticationService.authenticateUser");
    }

    @PreDestroy
    public void stopClient() {
        messagingClient.stop();
    }

    /**
     * The ".*" pattern keeps dots in the segment, so "/user/jane.doe" binds "jane.doe" instead of
     * Spring treating ".doe" as a file extension.
     */
    @RequestMapping(value = "/user/{username:.*}", method = GET)
    public HttpEntity<UserInfo> getUserByUsername(@PathVariable("username") String username) {
        logger.debug("Translating username [{}] to id", username);
        try {
            return new ResponseEntity<>(getUserInfo(username), OK);
        } catch (MessagingException e) {
            logger.debug("No user with username found", e);
            return new ResponseEntity<>(NOT_FOUND);
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            logger.error("Could not translate username to id", e);
            return new ResponseEntity<>(INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * All three authentication endpoints share the path and HTTP method, and Spring picks one by
     * the method query parameter, e.g. "?method=pin" reaches authenticateByPin; any other value
     * matches none of them.
     */
    @RequestMapping(value = "/user/authentication", method = POST, params = "method=username-and-password")
    public HttpEntity<?> authenticateByUsernameAndPassword(@RequestBody UsernamePasswordAuthenticationCommand credentials) {
        logger.debug("Attempting to authenticate user by username and password [{}]", credentials);
        // isBlank rejects null, empty and whitespace-only values, and the error body is a
        // one-element list.
        if (isBlank(credentials.getUsername())) {
            return new ResponseEntity<>(Arrays.asList("No username"), BAD_REQUEST);
        }
        if (isBlank(credentials.getPassword())) {
            return new ResponseEntity<>(Arrays.asList("No password"), BAD_REQUEST);
        }
        return authenticateUser(credentials);
    }

    @RequestMapping(value = "/user/authentication", method = POST, params = "method=card")
    public HttpEntity<?> authenticateByCard(@RequestBody CardAuthenticationCommand credentials) {
        logger.debug("Attempting to authenticate user by card [{}]", credentials);
        if (isBlank(credentials.getCard())) {
            return new ResponseEntity<>(Arrays.asList("No card"), BAD_REQUEST);
        }
        return authenticateUser(credentials);
    }

    @RequestMapping(value = "/user/authentication", method = POST, params = "method=pin")
    public HttpEntity<?> authenticateByPin(@RequestBody PinAuthenticationCommand credentials) {
        logger.debug("Attempting to authenticate user by pin [{}]", credentials);
        if (isBlank(credentials.getPin())) {
            return new ResponseEntity<>(Arrays.asList("No pin"), BAD_REQUEST);
        }
        return authenticateUser(credentials);
    }

    /**
     * Shared by the three authentication handlers: the command object is sent under the "command"
     * parameter and get() blocks the HTTP thread until the remote reply arrives.
     */
    private HttpEntity<?> authenticateUser(Object credentials) {
        try {
            AuthenticationResult authenticationResult = messagingClient.sendRequest(preparedAuthenticationRequest.withParam("command", credentials)).get();
            // The comparison ignores case, and any other status, including null, gives 401. On
            // acceptance the username comes from the result, because card and PIN commands carry
            // none.
            if ("ACCEPTED".equalsIgnoreCase(authenticationResult.getAuthenticationStatus())) {
                return new ResponseEntity<>(getUserInfo(authenticationResult.getUsername()), OK);
            } else {
                return new ResponseEntity<>(UNAUTHORIZED);
            }
        } catch (MessagingException | InterruptedException | ExecutionException | CancellationException e) {
            logger.error("Could not authenticate credentials [" + credentials + "]", e);
            return new ResponseEntity<>(INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Sends terminalId as 0 on every call and blocks on get(); a failed remote call surfaces as
     * ExecutionException to the caller.
     */
    private UserInfo getUserInfo(String username) throws ExecutionException, InterruptedException {
        return messagingClient.sendRequest(preparedUserInfoRequest.withParams("userName", username, "terminalId", 0)).get();
    }

    /**
     * Answers without any remote call, so it reports OK even when the messaging server is
     * unreachable.
     */
    @RequestMapping(value = "/ping", method = GET)
    public ResponseEntity<Void> ping() {
        return new ResponseEntity<>(OK);
    }

    /**
     * ignoreUnknown lets request bodies carry extra fields without failing deserialization; the
     * same setting is on each command class.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UsernamePasswordAuthenticationCommand {
        private String username;
        private String password;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        @Override
        public String toString() {
            // The password is replaced by a fixed run of asterisks, so neither its value nor its
            // length reaches the logs, while the username is shown.
            return "UsernamePasswordAuthenticationCommand{" +
                "username='" + username + '\'' +
                ", password='********'" + '}';
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CardAuthenticationCommand {
        private String card;

        public String getCard() {
            return card;
        }

        public void setCard(String card) {
            this.card = card;
        }

        // Masks all but the last three characters of the card number
        @Override
        public String toString() {
            // overlay replaces characters 0 to length-3 with length asterisks; for "123456" that
            // gives "******456".
            return "CardAuthenticationCommand{" +
                "card='" + overlay(card, repeat("*", card.length()), 0, card.length() - 3) + '\'' + '}';
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PinAuthenticationCommand {
        private String pin;

        public String getPin() {
            return pin;
        }

        public void setPin(String pin) {
            this.pin = pin;
        }

        @Override
        public String toString() {
            // The whole PIN is replaced by fixed asterisks, so no digit or length appears in the
            // logs.
            return "PinAuthenticationCommand{" +
                "pin='********'" + '}';
        }
    }
}
