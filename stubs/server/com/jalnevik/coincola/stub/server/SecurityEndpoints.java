/*
 * The backend stand-in's account-security endpoints: two-factor codes, Google Authenticator,
 * phone and email binding and the passwords set through a reset. Each account (AccountEndpoints',
 * signed in by its token; the state is kept by the account, so it outlasts a sign-out) starts with
 * its sign-up email, or the mobile and country code it registered with, bound and its check on.
 * Codes: 2fa_sms_auth and 2fa_email_auth issue a random six-digit code to the phone or email,
 * which tests read back with lastCode. A protected request that carries none of the codes the
 * account's checks want gets code 1050 with the verifications to collect (action_type,
 * validations, contacts); wrong codes get 1051. The checks are EMAIL_CODE and SMS_CODE while that
 * contact is bound and its check is on, and GOOGLE_AUTH once Google Authenticator is bound, its
 * code the RFC 6238 TOTP (HMAC-SHA1, 30 s, 6 digits) of the secret, one step either side.
 * google_auth/key issues a new base32 secret; v2/google_auth/bind binds it, checked with that
 * secret's code; v1/google_auth/unbind drops it. forget/password/final sets the login
 * (password_type LOGIN) or payment password.
 * Phone: v1/mobile/bind binds the phone whose SMS code (X-SMS-CODE) was sent by 2fa_sms_auth and
 * turns its check on; validation/switch turns a check on or off after the account's codes.
 * Rebinding: v1/unbinding_mobile/request sends a code to the bound phone, .../verify checks it,
 * rebinding_mobile/request sends a code (channel NEW_SMS) to the new phone, and v1/mobile/rebind
 * moves the account to the new phone given both codes.
 * validation/switch/status lists the checks: SMS_CODE and EMAIL_CODE are UNBIND, ON or OFF,
 * GOOGLE_AUTH is BIND or UNBIND. v1/email/bind binds an email to an account without one, with the
 * code 2fa_email_auth sent to that address (X-EMAIL-CODE) and the codes of the account's other
 * checks (1050 while they are missing), and turns its check on. password/verify and
 * payment_password/verify compare old_password with the account's password (1101 when wrong);
 * password/change and payment_password/change check old_password so too and that the new password
 * and its confirmation agree (1301), then keep the new password (the old password is their check:
 * the app sends these two without the two-factor flow, so no codes are asked).
 * Email change: 2fa_email_auth of type REBINDING_EMAIL sends its code to the new address (channel
 * NEW_EMAIL), any other type to the given or bound address (EMAIL); v1/email/rebind moves the account to
 * the new address given both codes.
 * Manual review: user/auth/validate takes an action's ID photos (front, back, hold_cert, multipart) and
 * keeps the review PENDING (refused while one is pending); user/auth/validate/query answers the
 * account's last review of an action, or null.
 */
package com.jalnevik.coincola.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SecurityEndpoints {

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, Security> states = new ConcurrentHashMap<>();

    private static final class Security {
        volatile String email;
        volatile String countryCode;
        volatile String mobile;
        volatile boolean emailOn;
        volatile boolean smsOn;
        volatile String pendingSecret;
        volatile String googleSecret;
        /** The phone rebinding_mobile/request sent its code to. */
        volatile String newPhone;
        /** The address the last REBINDING_EMAIL code went to. */
        volatile String newEmail;
        /** The manual reviews by action type. */
        final Map<String, Map<String, Object>> reviews = new ConcurrentHashMap<>();
        /** The last code issued by channel (SMS, EMAIL). */
        final Map<String, String> codes = new ConcurrentHashMap<>();
    }

    private static Security of(String token) {
        return states.computeIfAbsent(AccountEndpoints.id(token), id -> {
            Security s = new Security();
            s.email = AccountEndpoints.email(token);
            s.emailOn = s.email != null && !s.email.isEmpty();
            s.countryCode = AccountEndpoints.countryCode(token);
            s.mobile = AccountEndpoints.mobile(token);
            s.smsOn = s.mobile != null;
            return s;
        });
    }

    /** The last code issued to the account's phone (SMS) or email (EMAIL). */
    public static String lastCode(String token, String channel) {
        return of(token).codes.get(channel);
    }

    /** The bound phone as country code and number ("65 81234567"), or null. */
    public static String phone(String token) {
        Security s = of(token);
        return s.mobile == null ? null : s.countryCode + " " + s.mobile;
    }

    /** Puts the bound email and phone, and whether Google Authenticator is bound, into the profile's user and authentication. */
    static void contacts(String token, Map<String, Object> user, Map<String, Object> authentication) {
        Security s = of(token);
        user.put("email", s.email);
        user.put("mobile", s.mobile);
        authentication.put("email", s.email != null && !s.email.isEmpty());
        authentication.put("mobile", s.mobile != null);
        authentication.put("country_code", s.countryCode);
        authentication.put("google_auth", Map.of("enabled", s.googleSecret != null));
    }

    /** The bound Google Authenticator secret, or null. */
    public static String googleSecret(String token) {
        return of(token).googleSecret;
    }

    /** The TOTP code of a base32 secret at a time. */
    public static String totp(String secret, long millis) {
        long bits = 0;
        int count = 0;
        ByteBuffer key = ByteBuffer.allocate(secret.length() * 5 / 8);
        for (char c : secret.toCharArray()) {
            bits = (bits << 5) | BASE32.indexOf(c);
            count += 5;
            if (count >= 8) {
                key.put((byte) (bits >> (count - 8)));
                count -= 8;
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.array(), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30_000).array());
            int offset = hash[hash.length - 1] & 0xf;
            int value = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
            return String.format("%06d", value % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers path if it is one of these endpoints; false otherwise. */
    static boolean handle(HttpExchange exchange, String path, Map<String, String> form, String body)
            throws IOException {
        switch (path) {
            case "2fa_sms_auth":
            case "2fa_email_auth":
            case "google_auth/key":
            case "v2/google_auth/bind":
            case "v1/google_auth/unbind":
            case "forget/password/final":
            case "v1/mobile/bind":
            case "validation/switch":
            case "v1/unbinding_mobile/request":
            case "v1/unbinding_mobile/verify":
            case "rebinding_mobile/request":
            case "v1/mobile/rebind":
            case "validation/switch/status":
            case "v1/email/bind":
            case "password/verify":
            case "payment_password/verify":
            case "password/change":
            case "payment_password/change":
            case "user/auth/validate/query":
            case "user/auth/validate":
            case "v1/email/rebind":
                break;
            default:
                return false;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? null : auth.replaceFirst("^Bearer ", "");
        if (!AccountEndpoints.hasToken(token)) {
            send(exchange, false, 1000, "Sign in first", null);
            return true;
        }
        Security s = of(token);
        switch (path) {
            case "2fa_sms_auth":
                s.codes.put("SMS", issueCode());
                send(exchange, true, 0, "", null);
                break;
            case "2fa_email_auth":
                if ("REBINDING_EMAIL".equals(form.get("email_code_type"))) {
                    s.newEmail = form.get("email");
                }
                s.codes.put("REBINDING_EMAIL".equals(form.get("email_code_type")) ? "NEW_EMAIL" : "EMAIL", issueCode());
                send(exchange, true, 0, "", null);
                break;
            case "google_auth/key":
                StringBuilder secret = new StringBuilder();
                for (int i = 0; i < 16; i++) {
                    secret.append(BASE32.charAt(random.nextInt(32)));
                }
                s.pendingSecret = secret.toString();
                String account = s.email != null ? s.email : AccountEndpoints.nickname(token);
                send(exchange, true, 0, "", Map.of("account", account, "secret", s.pendingSecret,
                        "url", "otpauth://totp/" + account + "?secret=" + s.pendingSecret));
                break;
            case "v2/google_auth/bind":
                String given = form.get("secret");
                if (given == null || !given.equals(s.pendingSecret)) {
                    send(exchange, false, 1401, "Unknown Google Authenticator key", null);
                } else if (verified(exchange, s, "BINDING_GOOGLE_AUTH", given)) {
                    s.googleSecret = given;
                    s.pendingSecret = null;
                    send(exchange, true, 0, "", Map.of());
                }
                break;
            case "v1/google_auth/unbind":
                if (s.googleSecret == null) {
                    send(exchange, false, 1402, "Google Authenticator is not bound", null);
                } else if (verified(exchange, s, "UNBINDING_GOOGLE_AUTH", null)) {
                    s.googleSecret = null;
                    send(exchange, true, 0, "", Map.of());
                }
                break;
            case "v1/mobile/bind":
                String sms = exchange.getRequestHeaders().getFirst("X-SMS-CODE");
                if (s.mobile != null) {
                    send(exchange, false, 1403, "A phone is already bound", null);
                } else if (sms == null || !sms.equals(s.codes.get("SMS"))) {
                    send(exchange, false, 1051, "Wrong verification code", null);
                } else {
                    s.codes.clear();
                    s.countryCode = form.get("country_code");
                    s.mobile = form.get("mobile");
                    s.smsOn = true;
                    send(exchange, true, 0, "", Map.of("mobile", s.mobile));
                }
                break;
            case "validation/switch":
                if (verified(exchange, s, "SWITCH_VALIDATION", null)) {
                    boolean on = Boolean.parseBoolean(form.get("status"));
                    if ("SMS_CODE".equals(form.get("type"))) {
                        s.smsOn = on;
                    } else {
                        s.emailOn = on;
                    }
                    send(exchange, true, 0, "", null);
                }
                break;
            case "v1/unbinding_mobile/request":
                if (s.mobile == null) {
                    send(exchange, false, 1404, "No phone is bound", null);
                } else {
                    s.codes.put("SMS", issueCode());
                    send(exchange, true, 0, "", s.mobile);
                }
                break;
            case "v1/unbinding_mobile/verify":
                String oneTime = form.get("one_time_code");
                if (s.mobile == null || oneTime == null || !oneTime.equals(s.codes.get("SMS"))) {
                    send(exchange, false, 1051, "Wrong verification code", null);
                } else {
                    s.codes.put("OLD", oneTime);
                    send(exchange, true, 0, "", null);
                }
                break;
            case "rebinding_mobile/request":
                s.newPhone = form.get("country_code") + " " + form.get("mobile");
                s.codes.put("NEW_SMS", issueCode());
                send(exchange, true, 0, "", null);
                break;
            case "v1/mobile/rebind":
                String old = s.codes.get("OLD");
                String phone = form.get("country_code") + " " + form.get("mobile");
                if (old == null || !old.equals(form.get("old_one_time_code")) || !phone.equals(s.newPhone)
                        || !String.valueOf(form.get("one_time_code")).equals(s.codes.get("NEW_SMS"))) {
                    send(exchange, false, 1051, "Wrong verification code", null);
                } else {
                    s.codes.clear();
                    s.countryCode = form.get("country_code");
                    s.mobile = form.get("mobile");
                    send(exchange, true, 0, "", Map.of("mobile", s.mobile));
                }
                break;
            case "validation/switch/status":
                send(exchange, true, 0, "", List.of(
                        Map.of("type", "SMS_CODE", "status", s.mobile == null ? "UNBIND" : s.smsOn ? "ON" : "OFF"),
                        Map.of("type", "EMAIL_CODE", "status", s.email == null || s.email.isEmpty() ? "UNBIND"
                                : s.emailOn ? "ON" : "OFF"),
                        Map.of("type", "GOOGLE_AUTH", "status", s.googleSecret == null ? "UNBIND" : "BIND")));
                break;
            case "v1/email/bind":
                String emailCode = exchange.getRequestHeaders().getFirst("X-EMAIL-CODE");
                if (s.email != null && !s.email.isEmpty()) {
                    send(exchange, false, 1405, "An email is already bound", null);
                } else if (emailCode == null || !emailCode.equals(s.codes.get("EMAIL"))) {
                    send(exchange, false, 1051, "Wrong verification code", null);
                } else if (verified(exchange, s, "BINDING_EMAIL", null)) {
                    s.email = form.get("email");
                    s.emailOn = true;
                    send(exchange, true, 0, "", Map.of("email", s.email));
                }
                break;
            case "password/verify":
            case "payment_password/verify":
                String stored = path.startsWith("payment") ? AccountEndpoints.paymentPassword(token)
                        : AccountEndpoints.password(token);
                if (stored == null || !stored.equals(form.get("old_password"))) {
                    send(exchange, false, 1101, "Wrong password", null);
                } else {
                    send(exchange, true, 0, "", null);
                }
                break;
            case "password/change":
            case "payment_password/change":
                boolean payment = path.startsWith("payment");
                String current = payment ? AccountEndpoints.paymentPassword(token) : AccountEndpoints.password(token);
                String changed = form.get("password");
                if (current == null || !current.equals(form.get("old_password"))) {
                    send(exchange, false, 1101, "Wrong password", null);
                } else if (changed == null || !changed.equals(form.get("confirm_password"))) {
                    send(exchange, false, 1301, "The two passwords do not match", null);
                } else {
                    if (payment) {
                        AccountEndpoints.setPaymentPassword(token, changed);
                    } else {
                        AccountEndpoints.setPassword(token, changed);
                    }
                    send(exchange, true, 0, "", null);
                }
                break;
            case "user/auth/validate/query":
                send(exchange, true, 0, "", s.reviews.get(String.valueOf(form.get("action_type"))));
                break;
            case "user/auth/validate":
                Map<String, String> parts = CoreEndpoints.multipart(exchange, body);
                String action = String.valueOf(parts.get("action_type"));
                Map<String, Object> last = s.reviews.get(action);
                if (last != null && "PENDING".equals(last.get("status"))) {
                    send(exchange, false, 1407, "A review of " + action + " is pending", null);
                } else if (parts.get("front") == null || parts.get("back") == null || parts.get("hold_cert") == null) {
                    send(exchange, false, 1406, "The ID photos are missing", null);
                } else {
                    Map<String, Object> review = new HashMap<>();
                    review.put("action_type", action);
                    review.put("status", "PENDING");
                    review.put("created", System.currentTimeMillis());
                    s.reviews.put(action, review);
                    send(exchange, true, 0, "", review);
                }
                break;
            case "v1/email/rebind":
                String newEmail = form.get("email");
                if (s.email == null || s.email.isEmpty()) {
                    send(exchange, false, 1408, "No email is bound", null);
                } else if (newEmail == null || !newEmail.equals(s.newEmail)
                        || !String.valueOf(form.get("one_time_code")).equals(s.codes.get("NEW_EMAIL"))
                        || !String.valueOf(form.get("old_one_time_code")).equals(s.codes.get("EMAIL"))) {
                    send(exchange, false, 1051, "Wrong verification code", null);
                } else {
                    s.codes.clear();
                    s.email = newEmail;
                    send(exchange, true, 0, "", Map.of("email", newEmail));
                }
                break;
            default:
                String password = form.getOrDefault("new_password", "");
                if (verified(exchange, s, "RESET_PASSWORD", null)) {
                    if ("PAYMENT".equals(form.get("password_type"))) {
                        AccountEndpoints.setPaymentPassword(token, password);
                    } else {
                        AccountEndpoints.setPassword(token, password);
                    }
                    send(exchange, true, 0, "", null);
                }
        }
        return true;
    }

    /**
     * Whether the request carries the right codes for the account's checks, plus the Google code of
     * newSecret when one is being bound; when not, the refusal is sent.
     */
    private static boolean verified(HttpExchange exchange, Security s, String action, String newSecret)
            throws IOException {
        List<String> validations = new ArrayList<>();
        if (s.googleSecret != null || newSecret != null) {
            validations.add("GOOGLE_AUTH");
        }
        if (s.email != null && s.emailOn) {
            validations.add("EMAIL_CODE");
        }
        if (s.mobile != null && s.smsOn) {
            validations.add("SMS_CODE");
        }
        var headers = exchange.getRequestHeaders();
        String google = headers.getFirst("X-Totp-Password");
        // Binding an email, its code is the new address's, checked before.
        String email = action.equals("BINDING_EMAIL") ? null : headers.getFirst("X-EMAIL-CODE");
        String sms = headers.getFirst("X-SMS-CODE");
        if (validations.isEmpty()) {
            return true;
        }
        if (google == null && email == null && sms == null) {
            Map<String, Object> verification = new HashMap<>();
            verification.put("action_type", action);
            verification.put("validations", validations);
            verification.put("country_code", s.countryCode);
            verification.put("mobile", s.mobile);
            verification.put("email", s.email);
            verification.put("remaining_times", 3);
            send(exchange, false, 1050, "Verification required", verification);
            return false;
        }
        String secret = newSecret != null ? newSecret : s.googleSecret;
        long now = System.currentTimeMillis();
        boolean ok = (!validations.contains("GOOGLE_AUTH") || google != null && (google.equals(totp(secret, now))
                || google.equals(totp(secret, now - 30_000)) || google.equals(totp(secret, now + 30_000))))
                && (!validations.contains("EMAIL_CODE") || email != null && email.equals(s.codes.get("EMAIL")))
                && (!validations.contains("SMS_CODE") || sms != null && sms.equals(s.codes.get("SMS")));
        if (!ok) {
            send(exchange, false, 1051, "Wrong verification code", null);
            return false;
        }
        s.codes.clear();
        return true;
    }

    /** Issues a new code to the account's channel (EMAIL, SMS), for a request made signed out. */
    static void issueCode(String token, String channel) {
        of(token).codes.put(channel, issueCode());
    }

    /** verified for the account of token, for a request made signed out. */
    static boolean verified(HttpExchange exchange, String token, String action) throws IOException {
        return verified(exchange, of(token), action, null);
    }

    private static String issueCode() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    private static void send(HttpExchange exchange, boolean success, int code, String message, Object data)
            throws IOException {
        BackendStandIn.send(exchange, 200, BackendStandIn.envelope(success, code, message, data));
    }
}
