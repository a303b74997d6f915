// Stand-in for the authentication server, which cannot be had here: answers the messaging
// stand-in's requests from a users file. Arguments: port [users file, default stubs/users.json].
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class AuthenticationServer {
    private static final ObjectMapper mapper = new ObjectMapper();
    // The user fields that each credential command, told by its schema, must match
    private static final Map<String, List<String>> credentialFields = Map.of(
        "UsernamePasswordAuthenticationCommand", List.of("username", "password"),
        "CardAuthenticationCommand", List.of("card"),
        "PinAuthenticationCommand", List.of("pin"));

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/users.json");
    }

    public static HttpServer start(int port, String usersFile) throws IOException {
        JsonNode users = mapper.readTree(new File(usersFile));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            byte[] body;
            try {
                JsonNode request = mapper.readTree(exchange.getRequestBody());
                body = mapper.writeValueAsBytes(answer(users, request.path("method").asText(), request.path("params")));
            } catch (IllegalArgumentException e) {
                status = 400;
                body = e.getMessage().getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static ObjectNode answer(JsonNode users, String method, JsonNode params) {
        if (method.equals("UserService.loadUserByLogin")) {
            for (JsonNode user : users) {
                if (user.path("username").equals(params.path("userName"))) {
                    ObjectNode userInfo = user.deepCopy();
                    return userInfo.retain("id", "username");
                }
            }
            throw new IllegalArgumentException("No user " + params.path("userName"));
        }
        if (method.equals("AuthenticationService.authenticateUser")) {
            JsonNode command = params.path("command");
            List<String> fields = credentialFields.get(command.path("schema").asText());
            if (fields == null) {
                throw new IllegalArgumentException("Unknown command " + command.path("schema"));
            }
            for (JsonNode user : users) {
                if (fields.stream().allMatch(field -> user.path(field).equals(command.path(field)))) {
                    return mapper.createObjectNode().put("authenticationStatus", "ACCEPTED").put("username", user.path("username").asText());
                }
            }
            return mapper.createObjectNode().put("authenticationStatus", "REJECTED");
        }
        throw new IllegalArgumentException("Unknown method " + method);
    }
}
