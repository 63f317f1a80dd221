/*
 * The backend stand-in's endpoints for help and customer service: the complaint reasons of a trade
 * and the complaints about ads, users and trades; the help center's hot issues per language; and
 * the Zendesk requests API that the app's host passes on (tickets per caller with their comments
 * and status, attachment uploads). Each caller is told apart by its Authorization header (none is
 * one guest caller). What the app sends is kept here; the answers come from it and from what the
 * tests set.
 */
package com.jalnevik.coincola.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps complaints, hot issues, tickets and uploads in static maps shared by every instance. The
 * test setters and the app's requests both write to these maps, and handle answers each request
 * from them or returns false for a path it does not serve.
 */
public final class HelpEndpoints {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String ZENDESK = "w/zendesk/api/v2/";
    private static final Pattern REQUEST = Pattern.compile(ZENDESK + "requests/(\\d+)\\.json");
    private static final Pattern COMMENTS = Pattern.compile(ZENDESK + "requests/(\\d+)/comments\\.json");
    private static final Pattern TRADE_COMPLAIN = Pattern.compile("v1/trade/([^/]+)/complain");
    /** The agent who answers tickets. */
    private static final String AGENT = "1";

    private static final AtomicLong ids = new AtomicLong(100);
    /** The complaint reasons by ad type (BUY, SELL), each {reason, display}. */
    private static final Map<String, List<Map<String, String>>> reasons = new ConcurrentHashMap<>();
    /** The complaints sent, each as its fields (trade_id, reason, comment / defendant_id, subject, content ...). */
    private static final List<Map<String, String>> complaints = new CopyOnWriteArrayList<>();
    /** The hot issues by language: {home, faq, zendeskLink}. */
    private static final Map<String, Map<String, Object>> hotIssues = new ConcurrentHashMap<>();
    /** The tickets by id, each with its caller, fields and comments. */
    private static final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    /** The uploads by token: the file name. */
    private static final Map<String, String> uploads = new ConcurrentHashMap<>();
    /** The uploaded files by token. */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final String FILES = "files/zendesk/";

    private static final class Ticket {
        final String caller;
        final String id;
        final String requester;
        final String subject;
        volatile String status;
        volatile long updated;
        final List<Map<String, Object>> comments = new CopyOnWriteArrayList<>();

        Ticket(String caller, String id, String requester, String subject, String status, long updated) {
            this.caller = caller;
            this.id = id;
            this.requester = requester;
            this.subject = subject;
            this.status = status;
            this.updated = updated;
        }

        Map<String, Object> json() {
            Map<String, Object> t = new LinkedHashMap<>();
            // Ticket and comment ids go out as JSON strings here, where Zendesk gives numbers, and
            // requester_id is always "2", where Zendesk gives the requester's own user id.
            t.put("id", id);
            t.put("subject", subject);
            t.put("status", status);
            t.put("requester_id", requester);
            t.put("created_at", comments.isEmpty() ? Instant.ofEpochMilli(updated).toString() : comments.get(0).get("created_at"));
            t.put("updated_at", Instant.ofEpochMilli(updated).toString());
            t.put("can_be_solved_by_me", !status.equals("solved") && !status.equals("closed"));
            return t;
        }

        void comment(String author, String body, List<String> tokens, long at, String host) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("id", String.valueOf(ids.incrementAndGet()));
            c.put("body", body);
            c.put("author_id", author);
            c.put("request_id", id);
            c.put("created_at", Instant.ofEpochMilli(at).toString());
            List<Map<String, Object>> attachments = new ArrayList<>();
            for (String token : tokens) {
                String name = uploads.get(token);
                if (name == null) continue;
                // Every attachment is reported as image/jpeg whatever was uploaded, where Zendesk
                // reports the file's own content type.
                attachments.add(Map.of("id", token, "file_name", name, "content_type", "image/jpeg",
                        "content_url", "http://" + host + "/" + FILES + token));
            }
            c.put("attachments", attachments);
            comments.add(c);
            updated = Math.max(updated, at);
        }
    }

    public static void setComplainReasons(String adType, Map<String, String> reasonsByCode) {
        List<Map<String, String>> list = new ArrayList<>();
        reasonsByCode.forEach((reason, display) -> list.add(Map.of("reason", reason, "display", display)));
        reasons.put(adType, list);
    }

    public static List<Map<String, String>> complaints() {
        return complaints;
    }

    /** The issue groups (title to link), the frequent questions (title to link) and the help center link. */
    public static void setHotIssues(String lang, Map<String, String> groups, Map<String, String> faq, String link) {
        List<Map<String, Object>> home = new ArrayList<>();
        groups.forEach((title, url) -> home.add(Map.of("title", title, "url", url)));
        List<Map<String, Object>> questions = new ArrayList<>();
        faq.forEach((title, url) -> questions.add(Map.of("title", title, "url", url)));
        Map<String, Object> issues = new LinkedHashMap<>();
        issues.put("home", home);
        issues.put("faq", questions);
        issues.put("zendeskLink", link);
        hotIssues.put(lang, issues);
    }

    /** A ticket of the guest caller, last updated daysAgo days back, whose first comment is the question. */
    public static String addTicket(String subject, String question, String status, int daysAgo) {
        String id = String.valueOf(ids.incrementAndGet());
        long at = System.currentTimeMillis() - daysAgo * 24L * 60 * 60 * 1000;
        Ticket ticket = new Ticket("", id, "2", subject, status, at);
        ticket.comment("2", question, List.of(), at, "");
        tickets.put(id, ticket);
        return id;
    }

    /** The agent answers the ticket, which then waits for the requester. */
    public static void answer(String ticketId, String body) {
        Ticket ticket = tickets.get(ticketId);
        ticket.comment(AGENT, body, List.of(), System.currentTimeMillis(), "");
        ticket.status = "pending";
    }

    public static List<Map<String, Object>> ticketsBySubject(String subject) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Ticket t : tickets.values()) {
            if (t.subject.equals(subject)) {
                Map<String, Object> json = t.json();
                json.put("comments", t.comments);
                found.add(json);
            }
        }
        return found;
    }

    public static Map<String, Object> ticket(String id) {
        Ticket t = tickets.get(id);
        Map<String, Object> json = t.json();
        json.put("comments", t.comments);
        return json;
    }

    /** Answers path if it is one of these endpoints; false otherwise. */
    boolean handle(HttpExchange exchange, String path, String body) throws IOException {
        Map<String, String> query = BackendStandIn.form(String.valueOf(exchange.getRequestURI().getRawQuery()));
        String caller = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("null", "");
        String method = exchange.getRequestMethod();
        String host = exchange.getRequestHeaders().getFirst("Host");
        Matcher m;
        if (path.equals("trade/complain-reason")) {
            envelope(exchange, true, "", reasons.getOrDefault(query.get("ad_type"), List.of()));
        } else if ((m = TRADE_COMPLAIN.matcher(path)).matches()) {
            Map<String, String> fields = CoreEndpoints.multipart(exchange, body);
            String trade = m.group(1);
            boolean open = complaints.stream().anyMatch(c -> trade.equals(c.get("trade_id")));
            if (open) {
                envelope(exchange, false, "Trade " + m.group(1) + " is already under appeal", null);
                return true;
            }
            fields.put("trade_id", m.group(1));
            complaints.add(fields);
            envelope(exchange, true, "", Map.of("trade_id", m.group(1)));
        } else if (path.equals("user/complain")) {
            complaints.add(BackendStandIn.form(body));
            envelope(exchange, true, "", null);
        } else if (path.equals("w/wrapper/help_center/hot_issues")) {
            Map<String, Object> issues = hotIssues.get(query.get("lang"));
            if (issues == null) {
                BackendStandIn.send(exchange, 404, Map.of("error", "No hot issues in " + query.get("lang")));
            } else {
                BackendStandIn.send(exchange, 200, issues);
            }
        } else if (path.equals(ZENDESK + "uploads.json")) {
            String token = "U" + ids.incrementAndGet();
            uploads.put(token, query.get("filename"));
            files.put(token, body.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            // Only the token comes back, whereas Zendesk's upload answer also carries the
            // attachment it made.
            BackendStandIn.send(exchange, 201, Map.of("upload", Map.of("token", token)));
        } else if (path.equals(ZENDESK + "requests.json") && method.equals("GET")) {
            list(exchange, caller, query);
        } else if (path.equals(ZENDESK + "requests.json")) {
            JsonNode request = JSON.readTree(body).path("request");
            String id = String.valueOf(ids.incrementAndGet());
            Ticket ticket = new Ticket(caller, id, "2", request.path("subject").asText(), "new", System.currentTimeMillis());
            ticket.comment("2", request.path("comment").path("body").asText(), tokens(request), System.currentTimeMillis(), host);
            tickets.put(id, ticket);
            BackendStandIn.send(exchange, 201, Map.of("request", ticket.json()));
        } else if ((m = COMMENTS.matcher(path)).matches()) {
            Ticket ticket = tickets.get(m.group(1));
            if (ticket == null || !ticket.caller.equals(caller)) {
                BackendStandIn.send(exchange, 404, Map.of("error", "RecordNotFound"));
                return true;
            }
            List<Map<String, Object>> users = List.of(Map.of("id", AGENT, "name", "Support", "agent", true),
                    Map.of("id", ticket.requester, "name", "Me", "agent", false));
            // All comments go out at once with no next_page or previous_page, where Zendesk pages
            // this list.
            BackendStandIn.send(exchange, 200, Map.of("comments", ticket.comments, "users", users, "count", ticket.comments.size()));
        } else if ((m = REQUEST.matcher(path)).matches()) {
            Ticket ticket = tickets.get(m.group(1));
            if (ticket == null || !ticket.caller.equals(caller)) {
                BackendStandIn.send(exchange, 404, Map.of("error", "RecordNotFound"));
                return true;
            }
            JsonNode request = JSON.readTree(body).path("request");
            if (request.path("solved").asBoolean(false)) {
                ticket.status = "solved";
                ticket.updated = System.currentTimeMillis();
            }
            if (request.has("comment") && !request.path("comment").isNull()) {
                ticket.comment(ticket.requester, request.path("comment").path("body").asText(""), tokens(request),
                        System.currentTimeMillis(), host);
                if (!ticket.status.equals("solved")) ticket.status = "open";
            }
            BackendStandIn.send(exchange, 200, Map.of("request", ticket.json()));
        } else if (path.startsWith(FILES) && files.containsKey(path.substring(FILES.length()))) {
            ModelEndpoints.send(exchange, "image/jpeg", files.get(path.substring(FILES.length())));
        } else {
            return false;
        }
        return true;
    }

    /** The caller's tickets in the statuses asked for, newest update first, one page. */
    private static void list(HttpExchange exchange, String caller, Map<String, String> query) throws IOException {
        List<String> statuses = Arrays.asList(query.getOrDefault("status", "").split(","));
        List<Ticket> mine = new ArrayList<>();
        for (Ticket t : tickets.values()) {
            if (t.caller.equals(caller) && (statuses.contains("") || statuses.contains(t.status))) mine.add(t);
        }
        mine.sort((a, b) -> Long.compare(b.updated, a.updated));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "100"));
        int from = Math.min(mine.size(), (page - 1) * perPage);
        int to = Math.min(mine.size(), from + perPage);
        List<Map<String, Object>> requests = new ArrayList<>();
        for (Ticket t : mine.subList(from, to)) requests.add(t.json());
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("requests", requests);
        answer.put("count", mine.size());
        // next_page is a bare path rather than Zendesk's full URL, and it carries neither status
        // nor per_page, so a request that follows it is filtered and sized by the defaults.
        answer.put("next_page", to < mine.size() ? ZENDESK + "requests.json?page=" + (page + 1) : null);
        BackendStandIn.send(exchange, 200, answer);
    }

    private static List<String> tokens(JsonNode request) {
        List<String> tokens = new ArrayList<>();
        request.path("comment").path("uploads").forEach(t -> tokens.add(t.asText()));
        return tokens;
    }

    private static void envelope(HttpExchange exchange, boolean success, String message, Object data) throws IOException {
        BackendStandIn.send(exchange, 200, BackendStandIn.envelope(success, success ? 0 : 3201, message, data));
    }
}
