/*
 * Checks, with a plain Jackson ObjectMapper, how the response classes map JSON. The result field
 * decides isSuccess, the error fields carry the id and description, and a child's gender is
 * translated between the server's words and the app's words in both directions.
 */
package com.torvevan.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/** The JSON rules of the app's data classes, read and written as InternalHttpResponceHandler and AppService do. */
public class ResponseDataTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    public void resultTellsSuccessFromError() throws Exception {
        assertTrue(MAPPER.readValue("{\"result\":\"success\",\"auth_token\":\"t\"}", AuthResponseData.class).isSuccess);

        BaseResponce error = MAPPER.readValue(
                "{\"result\":\"error\",\"error_id\":422,\"description\":\"Wrong email or password\"}", BaseResponce.class);
        assertFalse(error.isSuccess);
        assertEquals("Wrong email or password", error.description);
        assertEquals(422, error.errorId);

        // A body without any result field counts as not successful.
        assertFalse(MAPPER.readValue("{\"messages\":[]}", BaseResponce.class).isSuccess);
    }

    @Test
    public void childGenderIsBoyOrGirlInTheAppAndMaleOrFemaleOnTheServer() throws Exception {
        // Each pair is the server's value followed by the app's value; "Unknown" passes through
        // unchanged in both directions.
        String[][] pairs = {{"Male", "Boy"}, {"Female", "Girl"}, {"Unknown", "Unknown"}};
        for (String[] pair : pairs) {
            ChildData read = MAPPER.readValue("{\"id\":3,\"gender\":\"" + pair[0] + "\"}", ChildData.class);
            assertEquals(pair[1], read.gender);

            ChildData written = new ChildData();
            written.gender = pair[1];
            // The app's own writer produces the JSON, which is read back as a tree so that only
            // the gender field is checked.
            JsonNode json = MAPPER.readTree(written.toJsonString());
            assertEquals(pair[0], json.get("gender").asText());
        }
        assertFalse(MAPPER.readTree(new ChildData().toJsonString()).has("gender")); // none chosen yet
    }
}
