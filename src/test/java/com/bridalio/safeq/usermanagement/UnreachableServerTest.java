/*
 * Checks that looking up a user answers HTTP 500 when the authentication server cannot be reached.
 * The address property points at localhost port 0, where nothing listens, so the call to the
 * server fails before any reply comes.
 */
package com.bridalio.safeq.usermanagement;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

// Nothing listens on port 0
@SpringBootTest(properties = "safeq.authentication.address=http://localhost:0")
@AutoConfigureMockMvc
class UnreachableServerTest {
    @Autowired
    private MockMvc mockMvc;

    @Test
    void userLookupGivesServerErrorWhenTheServerCannotBeReached() throws Exception {
        mockMvc.perform(get("/user/john.doe")).andExpect(status().isInternalServerError());
    }
}
