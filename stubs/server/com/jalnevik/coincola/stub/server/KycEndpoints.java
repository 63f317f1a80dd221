/*
 * The backend stand-in's KYC endpoints. The answer lists (industries, occupations, employment
 * statuses, sources of funds, proof-of-residence types) are held in memory; an occupation may be
 * one the service does not support. v1/kyc/level2/submit takes the level-2 answers with the proof
 * file (multipart) from the signed-in user and records them with the level-2 state PENDING, after
 * checking what the review needs: not a politically exposed person, a supported occupation, each
 * choice one of the lists, an address and a non-empty file.
 * The states are kept per account of AccountEndpoints (signed in by the token in the Authorization
 * header), so they outlast its sign-out and sign-in again.
 * Level 1 is a review task per user that each step moves on: the document (the capture SDK's
 * result or uploaded photos) DOCUMENT_UPLOADED, the profile USER_PROFILE_SUBMITTED, the additional
 * answers ADDITIONAL_SUBMITTED, a successful liveness check SUCCEED (level 1 SUCCESS); a failed one
 * LIVENESS_VERIFY_FAILED. Each step refuses one taken out of turn or with a field missing.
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

    /** The level-2 submissions by the id of the account (AccountEndpoints') that sent them. */
    private static final Map<String, Map<String, String>> level2 = new ConcurrentHashMap<>();

    private KycEndpoints() {
    }

    private static Map<String, Object> item(String key, String value) {
        return Map.of("key", key, "value", value, "supported", true);
    }

    /** The level-2 answers the user of the token submitted (the file as its size), or null. */
    public static Map<String, String> level2(String token) {
        return level2.get(AccountEndpoints.id(token));
    }

    static boolean handle(HttpExchange exchange, String path, String body) throws IOException {
        if (lists.containsKey(path)) {
            BackendStandIn.send(exchange, 200, BackendStandIn.envelope(true, 0, "", Map.of(listKeys.get(path), lists.get(path))));
            return true;
        }
        boolean level2Submit = path.equals("v1/kyc/level2/submit");
        if (!level2Submit && !path.startsWith("kyc/") && !path.equals("v1/kyc/status")) {
            return false;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !AccountEndpoints.hasToken(auth.replaceFirst("^Bearer ", ""))) {
            BackendStandIn.send(exchange, 200, BackendStandIn.envelope(false, 1000, "Sign in first", null));
            return true;
        }
        if (!level2Submit) {
            return level1(exchange, path, body, auth.replaceFirst("^Bearer ", ""));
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
        level2.put(AccountEndpoints.id(auth.replaceFirst("^Bearer ", "")), fields);
        Map<String, Object> state = new HashMap<>();
        state.put("status", "PENDING");
        state.put("created", System.currentTimeMillis());
        BackendStandIn.send(exchange, 200, BackendStandIn.envelope(true, 0, "", state));
        return true;
    }

    /** The document types by issuing country; a country not named here offers DEFAULT_CERTS. */
    private static final Map<String, List<Map<String, Object>>> certTypes = new ConcurrentHashMap<>(Map.of(
            "NG", List.of(cert("PASSPORT", "Passport"), Map.of("key", "NIN", "value", "National identity number",
                    "sub_types", List.of(item("IMPROVED_NIN_SLIP_STANDARD", "Improved NIN slip"), item("NIN_SLIP", "NIN slip"))))));
    private static final List<Map<String, Object>> DEFAULT_CERTS = List.of(cert("PASSPORT", "Passport"),
            cert("ID_CARD", "Identity card"), cert("DRIVERS_LICENSE", "Driver's license"));
    /** The contacts (EMAIL, MOBILE) a user must have bound before level 1. */
    private static final List<String> multiValidate = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The level-1 review tasks and states by account id. */
    private static final Map<String, Map<String, Object>> tasks = new ConcurrentHashMap<>();
    private static final Map<String, String> level1 = new ConcurrentHashMap<>();

    private static Map<String, Object> cert(String key, String value) {
        return Map.of("key", key, "value", value);
    }

    /** Sets the contacts that must be bound before level 1. */
    public static void requireBound(String... types) {
        multiValidate.clear();
        multiValidate.addAll(List.of(types));
    }

    /** The level-1 state (NONE, PENDING, SUCCESS, FAILED) of the user of the token. */
    public static String level1(String token) {
        return level1.getOrDefault(AccountEndpoints.id(token), "NONE");
    }

    public static void setLevel1(String token, String status) {
        level1.put(AccountEndpoints.id(token), status);
    }

    /** The level-1 task of the user of the token, as the server holds it. */
    public static Map<String, Object> task(String token) {
        return tasks.computeIfAbsent(AccountEndpoints.id(token), t -> new ConcurrentHashMap<>(Map.of("task_status", "INIT")));
    }

    private static Map<String, Object> equity(String scene, String quantity) {
        Map<String, Object> e = new HashMap<>();
        e.put("scene", scene);
        e.put("limited", quantity != null);
        e.put("quantity", quantity);
        e.put("currency", quantity == null ? null : "USDT");
        e.put("time_level", quantity == null ? null : "DAY");
        return e;
    }

    private static Map<String, String> fields(String body) {
        if (!body.startsWith("--")) return BackendStandIn.form(body);
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = PART.matcher(body);
        while (m.find()) fields.put(m.group(1), m.group(2));
        return fields;
    }

    private static boolean level1(HttpExchange exchange, String path, String body, String token) throws IOException {
        Map<String, String> f = fields(body);
        Map<String, Object> task = task(token);
        Object status = task.get("task_status");
        Object answer = task;
        String refused = null;
        switch (path) {
            case "v1/kyc/status":
                Map<String, Object> state = new HashMap<>();
                state.put("level1", Map.of("status", level1(token)));
                state.put("level2", Map.of("status", level2(token) != null ? "PENDING" : "NONE"));
                state.put("level1_rules", List.of(equity("OTC_TRADE", "2000"), equity("WITHDRAW", "500")));
                state.put("level2_rules", List.of(equity("OTC_TRADE", null), equity("WITHDRAW", "100000")));
                answer = state;
                break;
            case "kyc/review_task/query":
                break;
            case "kyc/multi_validate":
                answer = Map.of("multi_validate_required", List.copyOf(multiValidate));
                break;
            case "kyc/cert_types":
                answer = Map.of("country_code", f.getOrDefault("country_code", ""),
                        "cert_types", certTypes.getOrDefault(f.get("country_code"), DEFAULT_CERTS));
                break;
            case "kyc/cert_type_required":
                String type = f.get("cert_type");
                boolean known = certTypes.getOrDefault(f.get("country_code"), DEFAULT_CERTS).stream().anyMatch(c -> c.get("key").equals(type));
                if (!known) {
                    refused = "Document type " + type + " is not offered for " + f.get("country_code");
                    break;
                }
                Map<String, Object> required = new HashMap<>();
                required.put("country_code", f.get("country_code"));
                required.put("cert_type", type);
                required.put("sub_cert_type", f.get("sub_cert_type"));
                required.put("cert_style_required", type.equals("PASSPORT") ? List.of("FRONT") : List.of("FRONT", "BACK"));
                required.put("methods", List.of("SDK", "PHOTO_ALBUM"));
                answer = required;
                break;
            case "kyc/sdk_token":
                answer = Map.of("sdk_token", java.util.UUID.randomUUID().toString());
                break;
            case "kyc/document/sdk_result":
            case "kyc/document/upload":
                boolean sdk = path.endsWith("sdk_result");
                if (!"INIT".equals(status)) refused = "The document is already uploaded";
                else if (sdk ? !"SUCCESS".equals(f.get("verify_result")) || f.get("front_id") == null : f.get("front") == null)
                    refused = "The document was not captured";
                else {
                    task.put("task_status", "DOCUMENT_UPLOADED");
                    task.put("country_code", f.getOrDefault("country_code", ""));
                    Map<String, Object> cert = new HashMap<>();
                    cert.put("cert_type", f.get("cert_type"));
                    cert.put("sub_cert_type", f.get("sub_cert_type"));
                    task.put("cert_data", cert);
                }
                break;
            case "kyc/profile":
                if (!"DOCUMENT_UPLOADED".equals(status)) refused = "Upload the document first";
                else if (List.of("first_name", "last_name", "cert_number", "gender", "birth_date", "nationality").stream()
                        .anyMatch(k -> f.getOrDefault(k, "").isBlank())) refused = "The profile is incomplete";
                else {
                    task.put("user_profile", new HashMap<>(f));
                    task.put("task_status", "USER_PROFILE_SUBMITTED");
                }
                break;
            case "kyc/additional":
                if (!"USER_PROFILE_SUBMITTED".equals(status)) refused = "Submit the profile first";
                else if (!"false".equals(f.get("pep"))) refused = "Politically exposed persons cannot be verified";
                else if (!listed("kyc/occupations", f.get("occupation"), true)) refused = "Occupation not supported: " + f.get("occupation");
                else if (!listed("kyc/industries", f.get("industry"), false) || !listed("kyc/employ_status", f.get("employ_status"), false)
                        || f.get("birth_country") == null || f.get("residence_country") == null) refused = "Unknown choice";
                else {
                    Map<String, Object> additional = new HashMap<>(f);
                    additional.put("pep", false);
                    task.put("additional", additional);
                    task.put("task_status", "ADDITIONAL_SUBMITTED");
                }
                break;
            case "kyc/liveness":
                if (!"ADDITIONAL_SUBMITTED".equals(status) && !"LIVENESS_VERIFY_FAILED".equals(status)) {
                    refused = "Submit the additional answers first";
                    break;
                }
                boolean passed = "SUCCESS".equals(f.get("liveness_verify_result")) && f.get("live_data_id") != null;
                int failures = (Integer) task.getOrDefault("liveness_failures", 0) + (passed ? 0 : 1);
                task.put("liveness_failures", failures);
                task.put("task_status", passed ? "SUCCEED" : "LIVENESS_VERIFY_FAILED");
                if (passed) setLevel1(token, "SUCCESS");
                Map<String, Object> result = new HashMap<>();
                result.put("verify_result", passed ? "SUCCESS" : "FAILURE");
                result.put("fail_reason_message", passed ? null : f.getOrDefault("message", "No face captured"));
                result.put("fail_times", failures);
                result.put("available_times", Math.max(0, 3 - failures));
                result.put("fail_threshold", 3);
                task.put("face_verify_result", result);
                answer = Map.of("task_status", task.get("task_status"), "result", result);
                break;
            default:
                return false;
        }
        BackendStandIn.send(exchange, 200, refused == null ? BackendStandIn.envelope(true, 0, "", answer)
                : BackendStandIn.envelope(false, 4001, refused, null));
        return true;
    }

    private static boolean listed(String list, String key, boolean supported) {
        return lists.get(list).stream().anyMatch(i -> i.get("key").equals(key) && (!supported || Boolean.TRUE.equals(i.get("supported"))));
    }
}
