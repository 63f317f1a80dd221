package session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalnevik.coincola.bean.user.UserProfileBean;
import com.jalnevik.coincola.bean.user.kyc.DocumentVerification;
import com.jalnevik.coincola.bean.user.kyc.FaceVerification;
import com.jalnevik.coincola.bean.user.kyc.KycVerificationBean;
import com.jalnevik.coincola.bean.wallet.AssetItemBean;
import com.jalnevik.coincola.bean.wallet.WithdrawInfoBean;
import com.jalnevik.coincola.lib.utils.Utils;
import com.jalnevik.coincola.model.cache.CacheManager;
import com.jalnevik.coincola.model.cache.im.ImCache;
import com.jalnevik.coincola.model.db.otc.ConversationDatabase;
import com.jalnevik.coincola.model.network.retrofit.response.user.UserProfileResponse;
import com.jalnevik.coincola.support.JsonUtils;
import com.jalnevik.coincola.utils.BroadcastUtils;

import java.util.List;

import helper.ClockHelper;

/**
 * The signed-in user's session, kept in shared preferences.
 */
public class UserSession {
    private static final UserSession INSTANCE = new UserSession();

    public static UserSession getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return Utils.getContext().getSharedPreferences("user_session", Context.MODE_PRIVATE);
    }

    /**
     * Signed in while the session holds an access token.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(prefs().getString("token", null));
    }

    /**
     * The access token the server issued at sign-in; null when signed out.
     */
    public String getToken() {
        return prefs().getString("token", null);
    }

    /**
     * Whether the user has set a payment password (the profile's authentication.payment_password).
     */
    public boolean isPaymentPasswordSet() {
        return hasPaymentPassword();
    }

    /**
     * Signs the account in with the token the server issued for it. Returns whether it is another
     * account than the one signed in last on this device.
     */
    public boolean signIn(String token, String userId, String nickname, String email, String mobile,
                          String countryCode, boolean canRename) {
        boolean changed = !TextUtils.equals(userId, prefs().getString("last_user_id", null));
        prefs().edit().putString("token", token).putString("user_id", userId).putString("last_user_id", userId)
                .putString("nickname", nickname).putString("email", email).putString("mobile", mobile)
                .putString("country_code", countryCode).putBoolean("can_rename", canRename).commit();
        return changed;
    }

    /**
     * Whether the user has opened margin trading (the profile's margin_opened, kept as margin_opened).
     */
    public boolean isMarginPermitted() {
        return prefs().getBoolean("margin_opened", false);
    }

    public String getUserId() {
        return prefs().getString("user_id", "");
    }

    public String getNickname() {
        return prefs().getString("nickname", "");
    }

    public void setNickname(String nickname) {
        prefs().edit().putString("nickname", nickname).apply();
    }

    /**
     * Whether the user may still change the nickname.
     */
    public void setCanRename(boolean canRename) {
        prefs().edit().putBoolean("can_rename", canRename).apply();
    }

    public boolean hasPaymentPassword() {
        return prefs().getBoolean("has_payment_password", false);
    }

    public void setHasPaymentPassword(boolean set) {
        prefs().edit().putBoolean("has_payment_password", set).apply();
    }

    public String getAvatar() {
        return prefs().getString("avatar", "");
    }

    /**
     * The avatar's address when the user wears an NFT as avatar, else null.
     */
    public String getNftAvatarUrl() {
        return "NFT".equals(prefs().getString("avatar_type", null)) ? getAvatar() : null;
    }

    public void setAvatar(String avatar) {
        prefs().edit().putString("avatar", avatar).apply();
    }

    /**
     * "NFT" when the avatar is one of the user's NFTs.
     */
    public String getAvatarType() {
        return prefs().getString("avatar_type", null);
    }

    public void setAvatarType(String avatarType) {
        prefs().edit().putString("avatar_type", avatarType).apply();
    }

    /**
     * The user's own chain address, where the NFTs the user holds here are kept.
     */
    public String getAddress() {
        return prefs().getString("address", "");
    }

    public String getEmail() {
        return prefs().getString("email", "");
    }

    public void setEmail(String email) {
        prefs().edit().putString("email", email).apply();
    }

    /**
     * The email as the server shows it (masked); getEmail is the one the user typed.
     */
    public void setDisplayEmail(String displayEmail) {
        prefs().edit().putString("display_email", displayEmail).apply();
    }

    public boolean isEmailBound() {
        return prefs().getBoolean("email_bound", !TextUtils.isEmpty(getEmail()));
    }

    public void setEmailBound(boolean bound) {
        prefs().edit().putBoolean("email_bound", bound).apply();
    }

    public boolean hasLoginPassword() {
        return prefs().getBoolean("has_login_password", true);
    }

    /**
     * Whether a bound email or phone can receive the code that resets a forgotten password.
     */
    public boolean hasVerificationMethod() {
        return isEmailBound() || isPhoneBound();
    }

    public String getMobile() {
        return prefs().getString("mobile", "");
    }

    /**
     * The phone number's country calling code.
     */
    public String getCountryCode() {
        return prefs().getString("country_code", "");
    }

    public void setMobile(String mobile) {
        prefs().edit().putString("mobile", mobile).apply();
    }

    public void setCountryCode(String countryCode) {
        prefs().edit().putString("country_code", countryCode).apply();
    }

    /**
     * The bound phone number as the user typed it (getMobile is the one the server shows).
     */
    public String getPhoneNumber() {
        return prefs().getString("phone_number", "");
    }

    public void setPhoneNumber(String phoneNumber) {
        prefs().edit().putString("phone_number", phoneNumber).apply();
    }

    public boolean isPhoneBound() {
        return prefs().getBoolean("phone_bound", false);
    }

    public void setPhoneBound(boolean bound) {
        prefs().edit().putBoolean("phone_bound", bound).apply();
    }

    /**
     * The account name the user signs in with: the email, or the mobile number when there is none.
     */
    public String getUsername() {
        String email = getEmail();
        return TextUtils.isEmpty(email) ? getMobile() : email;
    }

    /**
     * A security setting by its type (SMS_CODE, EMAIL_CODE, GOOGLE_AUTH): "ON", "OFF" or null.
     */
    public String getString(String key) {
        return prefs().getString("security_" + key, null);
    }

    /**
     * Stores a security setting by its type, as getString reads it.
     */
    public void saveValue(String key, String value) {
        prefs().edit().putString("security_" + key, value).apply();
    }

    /**
     * The security settings kept by getString, by type (SMS_CODE, EMAIL_CODE, GOOGLE_AUTH).
     */
    public java.util.HashMap<String, String> getVerificationMap() {
        java.util.HashMap<String, String> map = new java.util.HashMap<>();
        for (String type : new String[]{"SMS_CODE", "EMAIL_CODE", "GOOGLE_AUTH"}) {
            if (getString(type) != null) {
                map.put(type, getString(type));
            }
        }
        return map;
    }

    /**
     * Keeps the profile the server returned: name, avatar, contacts, the account's state, its
     * verification stage and its credit (trades, positive feedback, trusting users); the invite
     * code goes to the user's own prefs (ClockHelper).
     */
    public void saveProfile(UserProfileResponse profile) {
        UserProfileBean user = profile.user;
        SharedPreferences.Editor editor = prefs().edit().putString("nickname", user.name)
                .putString("avatar", user.avatar).putString("avatar_type", user.avatar_type)
                .putString("email", user.email).putString("mobile", user.mobile).putString("state", user.state)
                .putBoolean("margin_opened", user.margin_opened);
        if (user.authentication != null) {
            editor.putString("country_code", user.authentication.country_code)
                    .putString("kyc_verification", JsonUtils.toJson(
                            KycVerificationBean.copyFromAuthentication(user.authentication)))
                    .putBoolean("has_login_password", user.authentication.login_password)
                    .putBoolean("has_payment_password", user.authentication.payment_password)
                    .putBoolean("email_bound", user.authentication.email)
                    .putBoolean("phone_bound", user.authentication.mobile)
                    .putBoolean("google_bound", user.authentication.google_auth != null
                            && user.authentication.google_auth.enabled);
        }
        if (user.reputation != null) {
            editor.putString("credit_1", user.reputation.trade_count)
                    .putString("credit_2", user.reputation.feedback_score)
                    .putString("credit_3", user.reputation.trusted_count);
        }
        editor.apply();
        ClockHelper.INSTANCE.setReferralCode(user.referral_code);
    }

    /**
     * The identity verification of the last profile (country, document and face stages); empty
     * stages before one is kept.
     */
    public KycVerificationBean getKycVerification() {
        KycVerificationBean bean = JsonUtils.fromJson(prefs().getString("kyc_verification", null),
                KycVerificationBean.class);
        if (bean == null) {
            bean = new KycVerificationBean();
        }
        if (bean.document == null) {
            bean.document = new DocumentVerification();
        }
        if (bean.face == null) {
            bean.face = new FaceVerification();
        }
        return bean;
    }

    public boolean isAccountActive() {
        return "ACTIVE".equals(prefs().getString("state", null));
    }

    /**
     * The level-1 verification status last loaded (PENDING, SUCCESS, FAILED ...), or null before one is.
     */
    public String kycState() {
        return prefs().getString("kyc_state", null);
    }

    public void setKycState(String status) {
        prefs().edit().putString("kyc_state", status).apply();
    }

    public String creditDimension1() {
        return prefs().getString("credit_1", "0");
    }

    public String creditDimension2() {
        return prefs().getString("credit_2", "0");
    }

    public String creditDimension3() {
        return prefs().getString("credit_3", "0");
    }

    /**
     * Signs out: forgets the token and the signed-in account's data (the device keeps which
     * account signed in last), then tells the open screens with "broadcast_sign_out".
     */
    public void clearSession() {
        String lastUserId = prefs().getString("last_user_id", null);
        prefs().edit().clear().putString("last_user_id", lastUserId).commit();
        // The signed-out user's identity verification state goes too.
        CacheManager.getInstance().clear();
        // So do the user's chats: the next account opens its own conversation.db.
        ImCache.getInstance().reset();
        ConversationDatabase.Companion.release();
        BroadcastUtils.send(Utils.getContext(), new Intent("broadcast_sign_out"));
    }

    public boolean isGoogleBound() {
        return prefs().getBoolean("google_bound", false);
    }

    public void setGoogleAuthEnabled(boolean enabled) {
        prefs().edit().putBoolean("google_bound", enabled).apply();
    }

    /**
     * The user's OTC wallet balances, kept for the screens that show them offline.
     */
    public void updateOtcAssets(List<AssetItemBean> accounts) {
        prefs().edit().putString("otc_assets", JsonUtils.toJson(accounts)).apply();
    }

    /**
     * The last withdrawal asked for (address, tag, quantity, time), kept to warn of a repeat.
     */
    public void saveWithdrawInfo(WithdrawInfoBean info) {
        prefs().edit().putString("last_withdraw", JsonUtils.toJson(info)).apply();
    }

    /** The withdrawal saveWithdrawInfo kept last, or null. */
    public WithdrawInfoBean lastWithdrawInfo() {
        String json = prefs().getString("last_withdraw", null);
        return json == null ? null : JsonUtils.fromJson(json, WithdrawInfoBean.class);
    }

    /** The OTC wallet balances kept by updateOtcAssets; empty when none are kept. */
    public List<AssetItemBean> getAssets() {
        AssetItemBean[] accounts = JsonUtils.fromJson(prefs().getString("otc_assets", null), AssetItemBean[].class);
        return accounts == null ? java.util.Collections.emptyList() : java.util.Arrays.asList(accounts);
    }
}
