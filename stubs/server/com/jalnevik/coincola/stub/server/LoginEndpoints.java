/*
 * The backend stand-in's sign-in endpoints, over AccountEndpoints' accounts. An account is named by
 * its email, or by country code and mobile ("+<country code><mobile>").
 * v2/user/login signs in with the account and its password (as PasswordEncryptor sends it);
 * v1/user/profile gives the signed-in account. bio-auth/check tells whether the device identifier
 * has a LOGIN key registered; bio-auth/login signs in the account whose LOGIN key, registered under
 * the identifier, signed identifier + the last nonce (AccountEndpoints' check).
 * captcha/config gives a captcha id per action type, made on first request.
 * Password recovery, signed out: user/bind_check finds the account; the 2fa_*code/request
 * endpoints send it codes (SecurityEndpoints), and forget/login_password/final sets its login
 * password once the codes its checks want are given.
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

    /** Answers path if it is one of these endpoints; false otherwise. */
    static boolean handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = query == null ? form : BackendStandIn.form(query);
        switch (path) {
            case "v2/user/login": {
                String token = AccountEndpoints.tokenOf(account(params, "account"));
                if (token == null || !AccountEndpoints.password(token).equals(params.get("password"))) {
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

    private static void signIn(HttpExchange exchange, String token) throws IOException {
        Map<String, Object> user = AccountEndpoints.user(token);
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
