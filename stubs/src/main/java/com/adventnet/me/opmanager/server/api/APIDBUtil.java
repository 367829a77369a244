// Stand-in for the host server's API query checks: accepts single SELECT statements and plain identifiers.
package com.adventnet.me.opmanager.server.api;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class APIDBUtil {

    private static final APIDBUtil INSTANCE = new APIDBUtil();

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_$@#]*");

    private static final Set<String> KEYWORDS = Set.of(
            "select", "insert", "update", "delete", "drop",
            "create", "alter", "truncate", "grant", "union");

    public static APIDBUtil getInstance() {
        return INSTANCE;
    }

    public boolean isSelectQueryVulnerable(String query) {
        if (query == null) {
            return true;
        }
        String q = query.trim();
        if (q.length() <= 6 || !q.regionMatches(true, 0, "select", 0, 6)
                || !Character.isWhitespace(q.charAt(6))) {
            return true;
        }
        boolean inString = false;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\'') {
                inString = !inString;
            } else if (!inString) {
                if (c == ';' && i != q.length() - 1) {
                    return true;
                }
                if ((c == '-' || c == '/') && i + 1 < q.length()) {
                    char next = q.charAt(i + 1);
                    if ((c == '-' && next == '-') || (c == '/' && next == '*')) {
                        return true;
                    }
                }
            }
        }
        return inString;
    }

    public boolean isValidQuery(String name) {
        return name != null
                && IDENTIFIER.matcher(name).matches()
                && !KEYWORDS.contains(name.toLowerCase(Locale.ROOT));
    }
}
