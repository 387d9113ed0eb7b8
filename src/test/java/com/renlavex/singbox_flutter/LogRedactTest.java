/*
 * Checks that LogRedact masks UUIDs, whether bare or as a uuid value, and values after secret keys
 * in colon, equals and JSON forms. It also masks both words after Authorization, passes other text
 * through unchanged and turns null into an empty string.
 */
package com.renlavex.singbox_flutter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LogRedactTest {

    private static String redact(String line) {
        return LogRedact.INSTANCE.redact(line);
    }

    @Test
    public void masksUuidsSecretValuesAndBearerTokens() {
        assertEquals("server <redacted-uuid> up",
                redact("server 123e4567-e89b-12d3-a456-426614174000 up"));
        assertEquals("uuid: <redacted>, password=<redacted>&port=443",
                redact("uuid: 123e4567-e89b-12d3-a456-426614174000, password=hunter2&port=443"));
        assertEquals("{\"private-key\":\"<redacted>\"}", redact("{\"private-key\":\"abc+/=\"}"));
        // Each word after Authorization is masked on its own.
        assertEquals("Authorization: <redacted> <redacted>", redact("Authorization: Bearer abc.def"));
    }

    @Test
    public void leavesOtherTextAndMakesNullEmpty() {
        assertEquals("port: 443 mode: rule", redact("port: 443 mode: rule"));
        assertEquals("", redact(""));
        assertEquals("", redact(null));
    }
}
