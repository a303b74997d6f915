// Stand-in for the maker's messaging library, which no registry serves.
package com.bridalio.messaging;

public class MessagingException extends RuntimeException {
    public MessagingException(String message) {
        super(message);
    }
}
