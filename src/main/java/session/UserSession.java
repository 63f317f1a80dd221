package session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalnevik.coincola.bean.wallet.AssetItemBean;
import com.jalnevik.coincola.lib.utils.Utils;
import com.jalnevik.coincola.support.JsonUtils;

import java.util.List;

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

    public boolean isEmailBound() {
        return !getEmail().isEmpty();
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
}
