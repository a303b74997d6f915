package com.bridalio.safeq.usermanagement;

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

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class UserManagementApiControllerTest {
    private static HttpServer server;

    @Autowired
    private MockMvc mockMvc;

    @DynamicPropertySource
    static void serverAddress(DynamicPropertyRegistry registry) throws IOException {
        server = AuthenticationServer.start(0, "stubs/users.json");
        registry.add("safeq.authentication.address", () -> "http://localhost:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void pingAnswersOk() throws Exception {
        mockMvc.perform(get("/ping")).andExpect(status().isOk());
    }

    @Test
    void userLookupKeepsTheDotAndAnswersUserInfo() throws Exception {
        mockMvc.perform(get("/user/john.doe"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.id").value(1))
            .andExpect(jsonPath("$.username").value("john.doe"));
    }

    @Test
    void unknownUserGivesNotFound() throws Exception {
        mockMvc.perform(get("/user/nobody")).andExpect(status().isNotFound());
    }
}
