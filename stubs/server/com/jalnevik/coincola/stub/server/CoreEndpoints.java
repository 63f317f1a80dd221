/*
 * The backend stand-in's endpoints for the app's start and background jobs: the hybrid web modules
 * and their patches. What they answer comes from what is published here (the tests publish it):
 * each module's files, from which the patch zip (with fixed entry times, so its MD5 holds), its
 * MD5 and its download URL are computed.
 */
package com.jalnevik.coincola.stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CoreEndpoints {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String MODULE_PATCH = "files/hybrid/";

    /** The hybrid modules by id. */
    private static final Map<String, Module> modules = new ConcurrentHashMap<>();

    private static final class Module {
        final int versionCode;
        final int priority;
        final Map<String, String> files;

        Module(int versionCode, int priority, Map<String, String> files) {
            this.versionCode = versionCode;
            this.priority = priority;
            this.files = files;
        }

        /** The module's files and its manifest.json, zipped. */
        byte[] patch() throws IOException {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put("manifest.json", JSON.writeValueAsBytes(Map.of("version_code", versionCode)));
            files.forEach((name, text) -> entries.put(name, text.getBytes(StandardCharsets.UTF_8)));
            return zip(entries);
        }
    }

    /** Offers a version of a web module, with its files by path. */
    public static void publishModule(String id, int versionCode, int priority, Map<String, String> files) {
        modules.put(id, new Module(versionCode, priority, files));
    }

    /** Answers path if it is one of these endpoints; false otherwise. */
    boolean handle(HttpExchange exchange, String path, String baseUrl) throws IOException {
        if (path.equals("w/wrapper/hybrid/modules")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<String, Module> e : modules.entrySet()) {
                Module module = e.getValue();
                Map<String, Object> bean = new LinkedHashMap<>();
                bean.put("id", e.getKey());
                bean.put("version_code", module.versionCode);
                bean.put("build_patch", baseUrl + MODULE_PATCH + e.getKey() + ".zip");
                bean.put("patch_hash", md5(module.patch()));
                bean.put("priority", module.priority);
                bean.put("build_time", 0);
                list.add(bean);
            }
            sendJson(exchange, Map.of("modules", list));
            return true;
        }
        if (path.startsWith(MODULE_PATCH) && path.endsWith(".zip")) {
            Module module = modules.get(path.substring(MODULE_PATCH.length(), path.length() - 4));
            if (module == null) return false;
            send(exchange, "application/zip", module.patch());
            return true;
        }
        return false;
    }

    private static void sendJson(HttpExchange exchange, Object data) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", true);
        body.put("code", 0);
        body.put("message", "");
        body.put("data", data);
        send(exchange, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(0L);
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] content) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
