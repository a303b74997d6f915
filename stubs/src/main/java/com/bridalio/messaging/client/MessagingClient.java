// Stand-in for the maker's messaging library, which no registry serves: sends each request as
// JSON {"method", "params"} over HTTP and reads a 200 reply into the reply type.
package com.bridalio.messaging.client;

import com.bridalio.messaging.MessagingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MessagingClient {
    private final ObjectMapper mapper = new ObjectMapper();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpClient httpClient = HttpClient.newBuilder().executor(executor).build();
    private final URI address;
    private final String schemaPackage;

    MessagingClient(String address, String schemaPackage) {
        this.address = URI.create(address);
        this.schemaPackage = schemaPackage;
    }

    public <T> RequestHelper<T> requestFor(Class<T> replyType, String method) {
        return new RequestHelper<>(replyType, method, Collections.emptyMap());
    }

    // An error reply throws here; failing to reach the server or read its reply fails the future
    public <T> Future<T> sendRequest(RequestHelper<T> request) {
        HttpResponse<byte[]> response;
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            request.params.forEach((name, value) -> params.put(name, toWire(value)));
            byte[] body = mapper.writeValueAsBytes(Map.of("method", request.method, "params", params));
            response = httpClient.send(HttpRequest.newBuilder(address).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() == 200) {
                return CompletableFuture.completedFuture(mapper.readValue(response.body(), request.replyType));
            }
        } catch (IOException | InterruptedException e) {
            return CompletableFuture.failedFuture(e);
        }
        throw new MessagingException(new String(response.body(), StandardCharsets.UTF_8));
    }

    public void stop() {
        executor.shutdownNow();
    }

    // An object of the schema package travels with its class's simple name as "schema"
    @SuppressWarnings("unchecked")
    private Object toWire(Object value) {
        if (value == null || !value.getClass().getPackageName().equals(schemaPackage)) {
            return value;
        }
        Map<String, Object> fields = mapper.convertValue(value, Map.class);
        fields.put("schema", value.getClass().getSimpleName());
        return fields;
    }
}
