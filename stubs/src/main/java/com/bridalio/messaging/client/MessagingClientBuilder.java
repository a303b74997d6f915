// Stand-in for the maker's messaging library, which no registry serves.
package com.bridalio.messaging.client;

public class MessagingClientBuilder {
    private String schemaPackage;
    private String address;

    public static MessagingClientBuilder newMessagingClient() {
        return new MessagingClientBuilder();
    }

    public MessagingClientBuilder handleSchemaAsClassSimpleName(String packageName) {
        this.schemaPackage = packageName;
        return this;
    }

    public MessagingClientBuilder connectTo(String address) {
        this.address = address;
        return this;
    }

    public MessagingClient build() {
        return new MessagingClient(address, schemaPackage);
    }
}
