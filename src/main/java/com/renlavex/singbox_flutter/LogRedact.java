/*
 * Masks secrets in log text in three passes: UUID-shaped tokens, then Bearer credentials, then
 * values that follow known key names and a colon or equals sign. The class holds only precompiled
 * patterns, so the single INSTANCE can be shared. redact returns a new string and never returns
 * null.
 */
package com.renlavex.singbox_flutter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Маскирует секреты (UUID, пароли, токены, Bearer-заголовки) в лог-строках.
 */
public final class LogRedact {

    public static final LogRedact INSTANCE = new LogRedact();
    
    private static final Pattern UUID =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    
    /**
     * Group 1 is the key, group 2 the separator with optional quotes, group 3 the value up to
     * whitespace, a quote, a comma, an ampersand, a brace or a bracket. For example,
     * password="abc", becomes password="<redacted>",.
     */
    private static final Pattern KV = Pattern.compile(
            "(?i)\\b(uuid|password|passwd|token|secret|auth|auth_data|auth-str|private-key|pre-shared-key|psk|obfs-password|authorization)(\"?\\s*[:=]\\s*\"?)([^\\s\"',&}\\]]+)");
    
    private static final Pattern BEARER =
            Pattern.compile("(?i)\\bBearer\\s+[A-Za-z0-9._~+/=-]+");

    private LogRedact() {
    }

    // Keeps the key and separator of a key/value match and masks the value.
    private static CharSequence redactMatch(Matcher m) {
        String group1 = m.group(1);
        String group2 = m.group(2);
        StringBuilder sb = new StringBuilder();
        sb.append(group1 == null ? "" : group1);
        sb.append(group2 == null ? "" : group2);
        sb.append("<redacted>");
        return sb.toString();
    }

    /**
     * Возвращает копию {@code s} с замаскированными секретами.
     */
    public final String redact(String s) {
        // A null input yields an empty string, and an empty input is returned as is.
        if (s == null || s.length() == 0) {
            return s == null ? "" : s;
        }
        // UUIDs go first, so uuid: followed by a UUID reads uuid: <redacted-uuid> and is then
        // masked again by KV as uuid: <redacted>.
        String withoutUuids = UUID.matcher(s).replaceAll("<redacted-uuid>");
        String withoutBearer = BEARER.matcher(withoutUuids).replaceAll("Bearer <redacted>");
        Matcher matcher = KV.matcher(withoutBearer);
        boolean found = matcher.find(0);
        if (!found) {
            return withoutBearer;
        }
        int length = withoutBearer.length();
        StringBuilder sb = new StringBuilder(length);
        int i = 0;
        // Each pass copies the text between matches and appends the masked match. An empty match
        // would push next one place forward so find cannot stop at the same spot.
        do {
            sb.append(withoutBearer, i, matcher.start());
            sb.append(redactMatch(matcher));
            i = matcher.end();
            int next = matcher.end();
            if (matcher.end() == matcher.start()) {
                next++;
            }
            found = next <= withoutBearer.length() && matcher.find(next);
        } while (i < length && found);
        // Copies whatever follows the last match.
        if (i < length) {
            sb.append(withoutBearer, i, length);
        }
        return sb.toString();
    }
}
