package com.jalnevik.coincola.ui.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputLayout
import com.jalnevik.coincola.R
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.ui.account.login.RenameActivity
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.UserSession
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RenameActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun signIn(nickname: String): String {
        BackendStandIn.start()
        val token = AccountEndpoints.signUp(nickname, "$nickname@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("nickname", nickname).commit()
        return token
    }

    private fun Activity.enter(name: String) {
        findViewById<EditText>(R.id.name_input).setText(name)
        // Runs whatever the text change posted to the main looper, so the field error and the
        // button state are settled before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns null while the layout shows no error. `toString` turns the `CharSequence` into
     * something `assertEquals` can compare with a plain string.
     */
    private fun Activity.error() = findViewById<TextInputLayout>(R.id.name_input_layout).error?.toString()


    @Test
    fun renameChangesTheNicknameOnTheServerAndInTheSession() {
        // This account owns "carl". The later attempt with "Carl" expects the refusal, so the test
        // expects the taken-name check to ignore case.
        AccountEndpoints.signUp("carl", "carl@example.com", "secret1")
        val token = signIn("ann1")
        val activity = Robolectric.buildActivity(RenameActivity::class.java, Intent(app, RenameActivity::class.java)).setup().get()
        val submit = activity.findViewById<Button>(R.id.submit_button)

        // "1abc" and "bo" are each expected to give a different resource string, so each entry
        // exercises a separate validation rule.
        activity.enter("1abc")
        assertEquals(app.getString(R.string.nick_set_tip4), activity.error())
        activity.enter("bo")
        assertEquals(app.getString(R.string.nick_set_tip3), activity.error())
        assertFalse(submit.isEnabled)

        // A name another account holds is refused and shown under the input; nothing changes.
        activity.enter("Carl")
        submit.performClick()
        // The refusal arrives asynchronously from the server, so the test polls until the layout
        // shows an error.
        waitFor { activity.error() != null }
        assertEquals("The nickname Carl is taken", activity.error())
        assertEquals("ann1", UserSession.getInstance().nickname)

        activity.enter("bob7")
        assertTrue(submit.isEnabled)
        submit.performClick()
        // The nickname is read from the session, so this waits until the success response has been
        // applied locally.
        waitFor { UserSession.getInstance().nickname == "bob7" }
        assertEquals("bob7", AccountEndpoints.nickname(token))
        // Advancing the main looper's clock by 500 ms lets the delayed finish run, so
        // `isFinishing` and the result code can be checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
