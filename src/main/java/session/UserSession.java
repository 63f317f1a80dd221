package session;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnevik.coincola.lib.utils.Utils;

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

    public String getUserId() {
        return prefs().getString("user_id", "");
    }

    public String getNickname() {
        return prefs().getString("nickname", "");
    }

    public String getAvatar() {
        return prefs().getString("avatar", "");
    }
}
