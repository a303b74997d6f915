/*
 * Drives the user-management endpoints through MockMvc against the stub authentication server,
 * which is started on a free loopback port before the Spring context loads and serves the users in
 * stubs/users.json. The tests check status and body for user lookups, the three authentication
 * methods, rejection and blank input, and check how the command objects mask secrets. One server
 * in a static field serves every test and is stopped after the last.
 */
package com.bridalio.safeq.usermanagement;

import com.bridalio.safeq.usermanagement.UserManagementApiController.CardAuthenticationCommand;
import com.bridalio.safeq.usermanagement.UserManagementApiController.PinAuthenticationCommand;
import com.bridalio.safeq.usermanagement.UserManagementApiController.UsernamePasswordAuthenticationCommand;
import com.sun.net.httpserver.HttpServer;
import stub.AuthenticationServer;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class UserManagementApiControllerTest {
    /**
     * Static because the static property-source method starts it, before the context is built.
     */
    private static HttpServer server;

    @Autowired
    private MockMvc mockMvc;

    @DynamicPropertySource
    static void serverAddress(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 takes any free port; the real port is read back from the bound address, so the
        // registered address matches the listening server.
        server = AuthenticationServer.start(0, "stubs/users.json");
        registry.add("safeq.authentication.address", () -> "http://localhost:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * The method, such as card or pin, goes as a request parameter, not in the JSON body.
     */
    private ResultActions authenticate(String method, String body) throws Exception {
        return mockMvc.perform(post("/user/authentication").param("method", method).contentType(APPLICATION_JSON).content(body));
    }

    @Test
    void pingAnswersOk() throws Exception {
        mockMvc.perform(get("/ping")).andExpect(status().isOk());
    }

    @Test
    void userLookupKeepsTheDotAndAnswersUserInfo() throws Exception {
        // The expected reply names the full john.doe, so the dot and what follows it must reach
        // the lookup unchanged.
        mockMvc.perform(get("/user/john.doe"))
            .andExpect(status().isOk())
            .andExpect(content().json("{\"id\":1,\"username\":\"john.doe\"}"));
    }

    @Test
    void unknownUserGivesNotFound() throws Exception {
        // The stub server answers 400 for a name it does not hold; the controller must turn that
        // into 404.
        mockMvc.perform(get("/user/nobody")).andExpect(status().isNotFound());
    }

    @Test
    void usernameAndPasswordAuthenticationAnswersUserInfo() throws Exception {
        authenticate("username-and-password", "{\"username\":\"john.doe\",\"password\":\"secret\"}")
            .andExpect(status().isOk())
            .andExpect(content().json("{\"id\":1,\"username\":\"john.doe\"}"));
    }

    @Test
    void cardAuthenticationAnswersTheUserTheServerFound() throws Exception {
        // Only the card is sent; the users file links 87654321 to id 2, jane.roe.
        authenticate("card", "{\"card\":\"87654321\"}")
            .andExpect(status().isOk())
            .andExpect(content().json("{\"id\":2,\"username\":\"jane.roe\"}"));
    }

    @Test
    void pinAuthenticationAnswersTheUserTheServerFound() throws Exception {
        authenticate("pin", "{\"pin\":\"4321\"}")
            .andExpect(status().isOk())
            .andExpect(content().json("{\"id\":2,\"username\":\"jane.roe\"}"));
    }

    @Test
    void wrongCredentialsGiveUnauthorizedWithNoBody() throws Exception {
        // The stub answers REJECTED when no user matches both fields; the controller must then
        // give 401 with an empty body.
        authenticate("username-and-password", "{\"username\":\"john.doe\",\"password\":\"hidden\"}")
            .andExpect(status().isUnauthorized())
            .andExpect(content().string(""));
    }

    @Test
    void blankFieldsGiveBadRequestWithTheirMessage() throws Exception {
        // A single space counts as blank, as do a missing field and an empty string; each body is
        // a JSON array of one message.
        authenticate("username-and-password", "{\"username\":\" \",\"password\":\"secret\"}")
            .andExpect(status().isBadRequest()).andExpect(content().string("[\"No username\"]"));
        authenticate("username-and-password", "{\"username\":\"john.doe\"}")
            .andExpect(status().isBadRequest()).andExpect(content().string("[\"No password\"]"));
        authenticate("card", "{\"card\":\"\"}")
            .andExpect(status().isBadRequest()).andExpect(content().string("[\"No card\"]"));
        authenticate("pin", "{\"pin\":\"\"}")
            .andExpect(status().isBadRequest()).andExpect(content().string("[\"No pin\"]"));
    }

    @Test
    void commandsMaskTheirSecrets() {
        UsernamePasswordAuthenticationCommand password = new UsernamePasswordAuthenticationCommand();
        password.setUsername("john.doe");
        password.setPassword("secret");
        // The password becomes eight stars whatever its length, while the username is shown as is.
        assertEquals("UsernamePasswordAuthenticationCommand{username='john.doe', password='********'}", password.toString());
        CardAuthenticationCommand card = new CardAuthenticationCommand();
        card.setCard("12345678");
        // The card keeps its last three characters after eight stars: 12345678 gives ********678.
        assertEquals("CardAuthenticationCommand{card='********678'}", card.toString());
        PinAuthenticationCommand pin = new PinAuthenticationCommand();
        pin.setPin("1234");
        // A four-digit pin still shows eight stars, so the mask does not reveal its length.
        assertEquals("PinAuthenticationCommand{pin='********'}", pin.toString());
    }
}
