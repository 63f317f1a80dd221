/*
 * The backend stand-in's KYC endpoints. The answer lists (industries, occupations, employment
 * statuses, sources of funds, proof-of-residence types) are held in memory; an occupation may be
 * one the service does not support. v1/kyc/level2/submit takes the level-2 answers with the proof
 * file (multipart) from the signed-in user and records them with the level-2 state PENDING, after
 * checking what the review needs: not a politically exposed person, a supported occupation, each
 * choice one of the lists, an address and a non-empty file.
 */
package com.jalnevik.coincola.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class KycEndpoints {

    private static final Pattern PART = Pattern.compile(
            "Content-Disposition: form-data; name=\"([^\"]+)\"(?:; filename=\"[^\"]*\")?\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--",
            Pattern.DOTALL);

    private static final Map<String, List<Map<String, Object>>> lists = Map.of(
            "kyc/industries", List.of(item("FINANCE", "Finance"), item("IT", "Information technology")),
            "kyc/occupations", List.of(item("ENGINEER", "Engineer"), item("TEACHER", "Teacher"),
                    Map.of("key", "MILITARY", "value", "Military", "supported", false)),
            "kyc/employ_status", List.of(item("EMPLOYED", "Employed"), item("SELF_EMPLOYED", "Self-employed")),
            "kyc/source_of_funds", List.of(item("SALARY", "Salary"), item("SAVINGS", "Savings")),
            "kyc/residence_proof_types", List.of(item("UTILITY_BILL", "Utility bill"), item("BANK_STATEMENT", "Bank statement")));
    private static final Map<String, String> listKeys = Map.of("kyc/industries", "industries",
            "kyc/occupations", "occupations", "kyc/employ_status", "employ_status",
            "kyc/source_of_funds", "source_of_funds", "kyc/residence_proof_types", "residence_proof_types");

    /** The level-2 submissions by the token of the user who sent them. */
    private static final Map<String, Map<String, String>> level2 = new ConcurrentHashMap<>();

    private KycEndpoints() {
    }

    private static Map<String, Object> item(String key, String value) {
        return Map.of("key", key, "value", value, "supported", true);
    }

    /** The level-2 answers the user of the token submitted (the file as its size), or null. */
    public static Map<String, String> level2(String token) {
        return level2.get(token);
    }

    static boolean handle(HttpExchange exchange, String path, String body) throws IOException {
        if (lists.containsKey(path)) {
            BackendStandIn.send(exchange, 200, BackendStandIn.envelope(true, 0, "", Map.of(listKeys.get(path), lists.get(path))));
            return true;
        }
        if (!path.equals("v1/kyc/level2/submit")) {
            return false;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            BackendStandIn.send(exchange, 200, BackendStandIn.envelope(false, 1000, "Sign in first", null));
            return true;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = PART.matcher(body);
        while (m.find()) {
            fields.put(m.group(1), m.group(1).equals("file") ? String.valueOf(m.group(2).length()) : m.group(2));
        }
        String refused = !"false".equals(fields.get("pep")) ? "Politically exposed persons cannot be verified"
                : !listed("kyc/occupations", fields.get("occupation"), true) ? "Occupation not supported: " + fields.get("occupation")
                : !listed("kyc/industries", fields.get("industry"), false) || !listed("kyc/employ_status", fields.get("employ_status"), false)
                        || !listed("kyc/residence_proof_types", fields.get("residence_proof_type"), false) ? "Unknown choice"
                : fields.getOrDefault("residence_address", "").isBlank() ? "No residential address"
                : fields.get("residence_country") == null || fields.get("birth_country") == null ? "No country"
                : "0".equals(fields.getOrDefault("file", "0")) ? "No proof file" : null;
        if (refused != null) {
            BackendStandIn.send(exchange, 200, BackendStandIn.envelope(false, 4001, refused, null));
            return true;
        }
        level2.put(auth.replaceFirst("^Bearer ", ""), fields);
        Map<String, Object> state = new HashMap<>();
        state.put("status", "PENDING");
        state.put("created", System.currentTimeMillis());
        BackendStandIn.send(exchange, 200, BackendStandIn.envelope(true, 0, "", state));
        return true;
    }

    private static boolean listed(String list, String key, boolean supported) {
        return lists.get(list).stream().anyMatch(i -> i.get("key").equals(key) && (!supported || Boolean.TRUE.equals(i.get("supported"))));
    }
}
