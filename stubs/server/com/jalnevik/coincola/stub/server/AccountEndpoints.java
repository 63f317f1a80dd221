/*
 * The backend stand-in's account endpoints. It keeps the accounts in memory, each known to the
 * app by the token the stand-in issued for it (sent as "Authorization: Bearer <token>"): its
 * nickname, email, login password (none for an account opened by Google sign-in) and payment
 * password, both passwords as the app's PasswordEncryptor sends them (SHA-256 of the UTF-8 bytes,
 * lowercase hex), its invite code and the phone country code it registered with. The profile
 * (user) gives these, the email, phone (with its country code) and Google Authenticator bound as
 * SecurityEndpoints holds them, and the KYC state that KycEndpoints holds for the account: verification_stage
 * VERIFIED (document and face VERIFIED) once level 1 succeeded, else the level-1 state, and the
 * avatar with avatar_type NFT once an NFT was made the avatar (until a photo replaces it).
 * user/rename: a nickname of 4 or more ASCII letters and digits that does not start with a digit
 * and that no other account holds; an account renames once.
 * v1/mobile/code/request (and v1/email/code/request through ModelEndpoints): a 6-digit sign-up code
 * for the account, which the tests read with code(account); v2/user/register opens the account
 * when the code is the last one issued for it and no account holds it yet, and signs it in.
 * payment_password/set: both fields equal; only an account without a payment password sets one.
 * bio-auth/nonce and bio-auth/setting: a biometric key is registered for an action (LOGIN, PAYMENT)
 * when its signature of identifier + the last nonce issued for that identifier checks out
 * (SHA256withECDSA, key and signature in URL-safe base64); PAYMENT also needs the payment password.
 * v1/avatar/set takes a non-empty multipart part "avatar" as the account's new avatar and gives it an
 * address of its own, which the profile then gives (the body arrives here as text, so the image
 * itself is not served back); notification/switch and scene/fiat_currency/select keep the
 * account's notification switches and fiat currency by scene; push/report keeps the account's push
 * token per channel; user/logout ends the token's session (the account stays, under a token that
 * only a new sign-in hands out).
 */
package com.jalnevik.coincola.stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountEndpoints {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** The accounts by the token issued for them. */
    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** The last sign-up code issued by account (an email, or "+<country code><mobile>"). */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final java.security.SecureRandom random = new java.security.SecureRandom();
    /** The last nonce issued by action type and identifier ("LOGIN:id"). */
    private static final Map<String, String> nonces = new ConcurrentHashMap<>();
    private static final java.util.concurrent.atomic.AtomicInteger ids = new java.util.concurrent.atomic.AtomicInteger();

    private static final class Account {
        volatile String nickname;
        final String email;
        volatile String mobile;
        final String id = String.valueOf(ids.incrementAndGet());
        final long created = System.currentTimeMillis();
        volatile String password;
        volatile String paymentPassword;
        volatile boolean renamed;
        volatile String avatar = "";
        /** NFT once nft/set/avatar made an NFT the avatar, else null. */
        volatile String avatarType;
        final String referralCode = Long.toString(random.nextLong() & Long.MAX_VALUE, 36).toUpperCase(java.util.Locale.ROOT);
        /** The phone country code given at registration, or null. */
        volatile String countryCode;
        /** The push tokens reported by channel (FCM). */
        final Map<String, String> pushIds = new ConcurrentHashMap<>();
        final Map<String, Boolean> notifications = new ConcurrentHashMap<>();
        final Map<String, String> currencies = new ConcurrentHashMap<>();
        /** The registered biometric public keys by action type. */
        final Map<String, PublicKey> biometricKeys = new ConcurrentHashMap<>();
        /** The device identifier each key was registered under, by action type. */
        final Map<String, String> biometricIds = new ConcurrentHashMap<>();

        Account(String nickname, String email, String password) {
            this.nickname = nickname;
            this.email = email;
            this.password = password;
        }
    }

    /** Opens an account with a login password (null for none); returns the token that signs it in. */
    public static String signUp(String nickname, String email, String password) {
        String token = UUID.randomUUID().toString();
        accounts.put(token, new Account(nickname, email, password == null ? null : encrypt(password)));
        return token;
    }

    /** Issues a new sign-up code for the account; returns it. */
    static String issueCode(String account) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(account, code);
        return code;
    }

    /** The last sign-up code issued for the account, or null. */
    public static String code(String account) {
        return codes.get(account);
    }

    /** Whether an account signs in with this email or "+<country code><mobile>". */
    public static boolean exists(String account) {
        return accounts.values().stream().anyMatch(a -> account.equalsIgnoreCase(a.email)
                || account.equals("+" + a.mobile));
    }

    public static String nickname(String token) {
        return accounts.get(token).nickname;
    }

    public static boolean hasToken(String token) {
        return token != null && accounts.containsKey(token);
    }

    public static String email(String token) {
        return accounts.get(token).email;
    }

    /** The phone country code the account registered with, or null. */
    static String countryCode(String token) {
        return accounts.get(token).countryCode;
    }

    /** The mobile number (without its country code) the account registered with, or null. */
    static String mobile(String token) {
        Account a = accounts.get(token);
        return a.mobile == null ? null : a.mobile.substring(a.countryCode.length());
    }

    public static String id(String token) {
        return accounts.get(token).id;
    }

    public static String avatar(String token) {
        return accounts.get(token).avatar;
    }

    /** The token of the account with this id, or null. */
    static String tokenOfId(String id) {
        return accounts.entrySet().stream().filter(e -> e.getValue().id.equals(id)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /**
     * The account as ads and trades name it: its id, and its nickname (its id if no account has it) when it is read,
     * with what a trade puts on its party (a coupon, a real name asked or given).
     */
    static Map<String, Object> named(String id) {
        Map<String, Object> added = new java.util.LinkedHashMap<>();
        return new java.util.AbstractMap<>() {
            @Override
            public Object put(String key, Object value) {
                return added.put(key, value);
            }

            @Override
            public Object remove(Object key) {
                return added.remove(key);
            }

            @Override
            public java.util.Set<Entry<String, Object>> entrySet() {
                String token = tokenOfId(id);
                Map<String, Object> all = new java.util.LinkedHashMap<>(added);
                all.put("id", id);
                all.put("name", token == null ? id : nickname(token));
                return all.entrySet();
            }
        };
    }

    /** The account's avatar is now url, of type (NFT), as nft/set/avatar makes it. */
    static void setAvatar(String token, String url, String type) {
        accounts.get(token).avatar = url;
        accounts.get(token).avatarType = type;
    }

    /** When the account was opened (epoch milliseconds). */
    static long created(String token) {
        return accounts.get(token).created;
    }

    /** The account's invite code. */
    public static String referralCode(String token) {
        return accounts.get(token).referralCode;
    }

    /** The push token the account reported for the channel (FCM), or null. */
    public static String pushId(String token, String channel) {
        return accounts.get(token).pushIds.get(channel);
    }

    /** The account's switch for the notification type, or null when it never set one. */
    public static Boolean notification(String token, String type) {
        return accounts.get(token).notifications.get(type);
    }

    /** The fiat currency the signed-in account chose for the scene, or null. */
    static String currency(HttpExchange exchange, String scene) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = auth == null ? null : accounts.get(auth.replaceFirst("^Bearer ", ""));
        return account == null || scene == null ? null : account.currencies.get(scene);
    }

    /** The account's login password as the app sent it (encrypted), or null when it has none. */
    public static String password(String token) {
        return accounts.get(token).password;
    }

    static void setPassword(String token, String encrypted) {
        accounts.get(token).password = encrypted;
    }

    /** The account's payment password as the app sent it (encrypted), or null when none is set. */
    public static String paymentPassword(String token) {
        return accounts.get(token).paymentPassword;
    }

    static void setPaymentPassword(String token, String encrypted) {
        accounts.get(token).paymentPassword = encrypted;
    }

    /** Whether the account has a biometric key registered for the action. */
    public static boolean hasBiometricKey(String token, String actionType) {
        return accounts.get(token).biometricKeys.containsKey(actionType);
    }

    /**
     * Whether sign is the account's registered key for the action signing identifier and the last
     * nonce issued for them; the nonce is used up either way.
     */
    static boolean checkBiometric(String token, String action, String identifier, String sign) {
        String nonce = nonces.remove(action + ":" + identifier);
        PublicKey key = token == null || !accounts.containsKey(token) ? null : accounts.get(token).biometricKeys.get(action);
        try {
            Signature check = Signature.getInstance("SHA256withECDSA");
            check.initVerify(key);
            check.update((identifier + nonce).getBytes(StandardCharsets.UTF_8));
            return nonce != null && check.verify(Base64.getUrlDecoder().decode(sign));
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }

    /** The token of the account that signs in with this email or "+<country code><mobile>", or null. */
    static String tokenOf(String account) {
        return accounts.entrySet().stream().filter(e -> account.equalsIgnoreCase(e.getValue().email)
                || account.equals("+" + e.getValue().mobile)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** The token of the account whose key for the action was registered under identifier, or null. */
    static String biometricToken(String action, String identifier) {
        return accounts.entrySet().stream().filter(e -> identifier.equals(e.getValue().biometricIds.get(action)))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** The account as sign-in and the profile give it. */
    static Map<String, Object> user(String token) {
        Account a = accounts.get(token);
        String kyc = KycEndpoints.level1(token).equals("SUCCESS") ? "VERIFIED" : KycEndpoints.level1(token);
        Map<String, Object> authentication = new java.util.HashMap<>(Map.of("payment_password", a.paymentPassword != null,
                "login_password", a.password != null,
                "verification_stage", kyc, "document", Map.of("verification_stage", kyc), "face", Map.of("verification_stage", kyc)));
        Map<String, Object> user = new java.util.HashMap<>(Map.of("id", a.id, "name", a.nickname, "can_rename", !a.renamed,
                "avatar", a.avatar, "state", "ACTIVE", "referral_code", a.referralCode, "authentication", authentication));
        SecurityEndpoints.contacts(token, user, authentication);
        user.put("avatar_type", a.avatarType);
        return user;
    }

    /** What PasswordEncryptor makes of a password. */
    public static String encrypt(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers path if it is one of these endpoints; false otherwise. */
    boolean handle(HttpExchange exchange, String path, Map<String, String> form, String body) throws IOException {
        switch (path) {
            case "user/rename":
            case "v1/avatar/set":
            case "notification/switch":
            case "scene/fiat_currency/select":
            case "user/logout":
            case "push/report":
            case "payment_password/set":
            case "bio-auth/setting":
                break;
            case "v1/mobile/code/request":
                String mobile = "+" + form.get("country_code") + form.getOrDefault("mobile", "").replaceAll("\\D", "");
                issueCode(mobile);
                ModelEndpoints.send(exchange, "application/json; charset=utf-8", JSON.writeValueAsBytes(
                        BackendStandIn.envelope(true, 0, "", Map.of("normalized_account", mobile))));
                return true;
            case "v2/user/register":
                register(exchange, form);
                return true;
            case "bio-auth/nonce":
                String nonce = UUID.randomUUID().toString();
                nonces.put(form.get("action_type") + ":" + form.get("identifier"), nonce);
                ModelEndpoints.send(exchange, "application/json; charset=utf-8", JSON.writeValueAsBytes(
                        BackendStandIn.envelope(true, 0, "", Map.of("action_type", form.get("action_type"), "nonce", nonce))));
                return true;
            default:
                return false;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = auth == null ? null : accounts.get(auth.replaceFirst("^Bearer ", ""));
        if (account == null) {
            send(exchange, false, 1000, "Sign in first");
        } else if (path.equals("v1/avatar/set")) {
            String image = CoreEndpoints.multipart(exchange, body).getOrDefault("avatar", "");
            if (image.isEmpty()) {
                send(exchange, false, 1209, "No avatar image");
            } else {
                account.avatar = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/avatars/" + account.id
                        + "-" + UUID.randomUUID() + ".jpg";
                account.avatarType = null;
                ModelEndpoints.send(exchange, "application/json; charset=utf-8",
                        JSON.writeValueAsBytes(BackendStandIn.envelope(true, 0, "", account.avatar)));
            }
        } else if (path.equals("notification/switch")) {
            account.notifications.put(form.get("type"), Boolean.parseBoolean(form.get("status")));
            ModelEndpoints.send(exchange, "application/json; charset=utf-8", JSON.writeValueAsBytes(BackendStandIn.envelope(
                    true, 0, "", Map.of("notification_switches", java.util.List.of(Map.of("notification_type", form.get("type"),
                            "status", account.notifications.get(form.get("type"))))))));
        } else if (path.equals("scene/fiat_currency/select")) {
            account.currencies.put(form.get("scene"), form.get("currency"));
            send(exchange, true, 0, "");
        } else if (path.equals("user/logout")) {
            accounts.remove(auth.replaceFirst("^Bearer ", ""));
            accounts.put(UUID.randomUUID().toString(), account);
            send(exchange, true, 0, "");
        } else if (path.equals("push/report")) {
            account.pushIds.put(form.getOrDefault("channel", ""), form.getOrDefault("token_id", ""));
            send(exchange, true, 0, "");
        } else if (path.equals("user/rename")) {
            rename(exchange, account, form.getOrDefault("name", ""));
        } else if (path.equals("bio-auth/setting")) {
            registerBiometricKey(exchange, account, form);
        } else {
            String password = form.get("password");
            if (account.paymentPassword != null) {
                send(exchange, false, 1302, "A payment password is set already");
            } else if (password == null || !password.equals(form.get("confirm_password"))) {
                send(exchange, false, 1301, "The two passwords do not match");
            } else {
                account.paymentPassword = password;
                send(exchange, true, 0, "");
            }
        }
        return true;
    }

    private static void register(HttpExchange exchange, Map<String, String> form) throws IOException {
        boolean byMobile = "MOBILE".equals(form.get("type"));
        String account = byMobile ? "+" + form.get("phone_country_code") + form.get("mobile")
                : form.getOrDefault("email", "").trim().toLowerCase(java.util.Locale.ROOT);
        if (exists(account)) {
            send(exchange, false, 1101, account + " is registered already");
        } else if (!form.getOrDefault("one_time_code", "").equals(codes.get(account))) {
            send(exchange, false, 1102, "Wrong verification code");
        } else {
            codes.remove(account);
            String token = UUID.randomUUID().toString();
            Account created = new Account("user" + (accounts.size() + 1), byMobile ? null : account, form.get("password"));
            created.mobile = byMobile ? form.get("phone_country_code") + form.get("mobile") : null;
            created.countryCode = byMobile ? form.get("phone_country_code") : null;
            accounts.put(token, created);
            Map<String, Object> data = new java.util.HashMap<>(Map.of("access_token", token, "id", created.id,
                    "name", created.nickname, "can_rename", true,
                    "country_code", byMobile ? Integer.parseInt(form.get("phone_country_code")) : 0));
            data.put("email", created.email);
            data.put("mobile", byMobile ? form.get("mobile") : null);
            ModelEndpoints.send(exchange, "application/json; charset=utf-8",
                    JSON.writeValueAsBytes(BackendStandIn.envelope(true, 0, "", data)));
        }
    }

    private static void rename(HttpExchange exchange, Account account, String name) throws IOException {
        if (account.renamed) {
            send(exchange, false, 1202, "The nickname can be changed only once");
        } else if (!name.matches("[A-Za-z][A-Za-z0-9]{3,}")) {
            send(exchange, false, 1201, "Invalid nickname: " + name);
        } else if (accounts.values().stream().anyMatch(a -> a != account && a.nickname.equalsIgnoreCase(name))) {
            send(exchange, false, 1203, "The nickname " + name + " is taken");
        } else {
            account.nickname = name;
            account.renamed = true;
            send(exchange, true, 0, "");
        }
    }

    private static void registerBiometricKey(HttpExchange exchange, Account account, Map<String, String> form)
            throws IOException {
        String action = form.get("action_type");
        String identifier = form.get("identifier");
        String nonce = nonces.remove(action + ":" + identifier);
        if ("PAYMENT".equals(action) && (account.paymentPassword == null || !account.paymentPassword.equals(form.get("password")))) {
            send(exchange, false, 1303, "Wrong payment password");
            return;
        }
        if (nonce == null || form.get("pub") == null || form.get("sign") == null) {
            send(exchange, false, 1208, "No nonce, key or signature");
            return;
        }
        try {
            Base64.Decoder base64 = Base64.getUrlDecoder();
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(base64.decode(form.get("pub"))));
            Signature check = Signature.getInstance("SHA256withECDSA");
            check.initVerify(key);
            check.update((identifier + nonce).getBytes(StandardCharsets.UTF_8));
            if (check.verify(base64.decode(form.get("sign")))) {
                account.biometricKeys.put(action, key);
                account.biometricIds.put(action, identifier);
                send(exchange, true, 0, "");
                return;
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A key or signature that cannot be read fails the check below.
        }
        send(exchange, false, 1208, "The biometric signature does not check out");
    }

    private static void send(HttpExchange exchange, boolean success, int code, String message) throws IOException {
        ModelEndpoints.send(exchange, "application/json; charset=utf-8",
                JSON.writeValueAsBytes(BackendStandIn.envelope(success, code, message, null)));
    }
}
