/*
 * The backend stand-in's sign-in endpoints, over AccountEndpoints' accounts. An account is named by
 * its email, or by country code and mobile ("+<country code><mobile>").
 * v2/user/login signs in with the account and its password (as PasswordEncryptor sends it), its
 * answer's user carrying the phone country code the account registered with (country_code);
 * v1/user/profile gives the signed-in account. bio-auth/check tells whether the device identifier
 * has a LOGIN key registered; bio-auth/login signs in the account whose LOGIN key, registered under
 * the identifier, signed identifier + the last nonce (AccountEndpoints' check).
 * captcha/config gives a captcha id per action type, made on first request.
 * Password recovery, signed out: user/bind_check finds the account; the 2fa_*code/request
 * endpoints send it codes (SecurityEndpoints), and forget/login_password/final sets its login
 * password once the codes its checks want are given.
 * Google sign-in (a sign-in service, not rebuilt): oauth/google takes the id token that Google's
 * sign-in hands the app, a JWT whose payload names the account's email (its signature is not
 * checked here). A new email opens an account linked to Google, without a login password (until
 * one is set, the password sign-in refuses it); an account opened otherwise is
 * refused with 1002 until oauth/connect/google links it.
 */
package com.jalnevik.coincola.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LoginEndpoints {

    private static final Map<String, String> captchaIds = new ConcurrentHashMap<>();
    /** The tokens of the accounts that sign in with Google. */
    private static final java.util.Set<String> googleLinked = ConcurrentHashMap.newKeySet();

    /** Answers path if it is one of these endpoints; false otherwise. */
    static boolean handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = query == null ? form : BackendStandIn.form(query);
        switch (path) {
            case "v2/user/login": {
                String token = AccountEndpoints.tokenOf(account(params, "account"));
                if (token == null || AccountEndpoints.password(token) == null
                        || !AccountEndpoints.password(token).equals(params.get("password"))) {
                    send(exchange, false, 1104, "Wrong account or password", null);
                } else {
                    signIn(exchange, token);
                }
                return true;
            }
            case "v1/user/profile": {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String token = auth == null ? null : auth.replaceFirst("^Bearer ", "");
                if (!AccountEndpoints.hasToken(token)) {
                    send(exchange, false, 1000, "Sign in first", null);
                } else {
                    send(exchange, true, 0, "", Map.of("user", AccountEndpoints.user(token)));
                }
                return true;
            }
            case "bio-auth/check": {
                boolean on = AccountEndpoints.biometricToken("LOGIN", params.getOrDefault("identifier", "")) != null;
                send(exchange, true, 0, "", List.of(Map.of("action_type", "LOGIN", "enabled", on)));
                return true;
            }
            case "bio-auth/login": {
                String identifier = params.getOrDefault("identifier", "");
                String token = AccountEndpoints.biometricToken("LOGIN", identifier);
                if (token == null || !AccountEndpoints.checkBiometric(token, "LOGIN", identifier, params.get("sign"))) {
                    send(exchange, false, 1208, "The biometric signature does not check out", null);
                } else {
                    signIn(exchange, token);
                }
                return true;
            }
            case "oauth/google":
            case "oauth/connect/google": {
                String email = googleEmail(params.get("id_token"));
                String token = email == null ? null : AccountEndpoints.tokenOf(email);
                if (email == null) {
                    send(exchange, false, 1001, "The Google id token cannot be read", null);
                } else if (path.equals("oauth/connect/google")) {
                    if (token != null) googleLinked.add(token);
                    send(exchange, token != null, token != null ? 0 : 1105, token != null ? "" : "No account is registered with " + email, null);
                } else if (token != null && !googleLinked.contains(token)) {
                    send(exchange, false, 1002, email + " is registered without Google; link it first", null);
                } else {
                    if (token == null) {
                        token = AccountEndpoints.signUp(email.substring(0, email.indexOf('@')), email, null);
                        googleLinked.add(token);
                    }
                    Map<String, Object> user = AccountEndpoints.user(token);
                    send(exchange, true, 0, "", Map.of("id", user.get("id"), "name", user.get("name"), "email", email,
                            "avatar", "", "language", "en", "time_zone", "UTC", "can_rename", user.get("can_rename"), "access_token", token));
                }
                return true;
            }
            case "captcha/config":
                send(exchange, true, 0, "", Map.of("captcha_id",
                        captchaIds.computeIfAbsent(params.getOrDefault("action_type", ""), a -> UUID.randomUUID().toString())));
                return true;
            case "user/bind_check":
            case "2fa_email_code/request":
            case "2fa_sms_code/request":
            case "2fa_code/request":
            case "forget/login_password/final":
                break;
            default:
                return false;
        }
        String token = AccountEndpoints.tokenOf(account(params, "email"));
        if (token == null) {
            send(exchange, false, 1105, "No account is registered with " + account(params, "email"), null);
        } else if (path.equals("forget/login_password/final")) {
            if (SecurityEndpoints.verified(exchange, token, "RESET_PASSWORD")) {
                AccountEndpoints.setPassword(token, params.get("new_password"));
                send(exchange, true, 0, "", null);
            }
        } else {
            if (!path.equals("user/bind_check")) {
                SecurityEndpoints.issueCode(token, path.startsWith("2fa_sms") || "MOBILE".equals(params.get("type")) ? "SMS" : "EMAIL");
            }
            send(exchange, true, 0, "", null);
        }
        return true;
    }

    /** The account the request names: "+<country code><mobile>" when a mobile is given, else the email field. */
    private static String account(Map<String, String> params, String emailField) {
        String mobile = params.get("mobile");
        return mobile != null && !mobile.isEmpty() ? "+" + params.get("country_code") + mobile
                : params.getOrDefault(emailField, "").trim();
    }

    /** The email in the payload of a Google id token (header.payload.signature, base64url), or null. */
    private static String googleEmail(String idToken) {
        try {
            Map<?, ?> claims = new com.fasterxml.jackson.databind.ObjectMapper()
                    .readValue(java.util.Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), Map.class);
            Object email = claims.get("email");
            return email instanceof String && ((String) email).contains("@") ? (String) email : null;
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    private static void signIn(HttpExchange exchange, String token) throws IOException {
        Map<String, Object> user = AccountEndpoints.user(token);
        // As a number (0 for none), as the registration answer gives it.
        user.put("country_code", AccountEndpoints.countryCode(token) == null ? 0 : Integer.parseInt(AccountEndpoints.countryCode(token)));
        Map<String, Object> data = new java.util.HashMap<>();
        data.put("access_token", token);
        data.put("user", user);
        data.put("email", user.get("email"));
        data.put("mobile", user.get("mobile"));
        send(exchange, true, 0, "", data);
    }

    private static void send(HttpExchange exchange, boolean success, int code, String message, Object data)
            throws IOException {
        BackendStandIn.send(exchange, 200, BackendStandIn.envelope(success, code, message, data));
    }
}
