/*
 * Tests the login and registration container: email and phone sign-in with a password, and the
 * registration form up to the verification code screen. It also covers Google sign-in, both for a
 * new email and for an email whose account already has a password. open saves a US location with
 * phone code 1 through DeviceUtils before building the activity, so the page starts with a known
 * country. Google sign-in is simulated by answering the page's started-for-result intent with a
 * GoogleSignInAccount built in googleResult. Results are read from Robolectric's record of started
 * activities and from UserSession.
 */
package com.jalnevik.coincola.ui.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.tabs.TabLayout
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.other.LocationBean
import device.DeviceUtils
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.account.login.LinkAccountActivity
import com.jalnevik.coincola.ui.account.login.LoginRegisterContainer
import com.jalnevik.coincola.ui.account.login.VerificationCodeActivity
import com.jalnevik.coincola.ui.account.login.fm.RegisterFragment
import com.jalnevik.coincola.ui.account.security.LoginPasswordSettingsActivity
import com.jalnevik.coincola.ui.account.security.SetPaymentPasswordActivity
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import session.UserSession
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class LoginRegisterContainerTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * saveLocation runs first and let builds the activity only after it returns, so the page sees
     * the saved location.
     */
    private fun open(type: String) = DeviceUtils.saveLocation(LocationBean().apply {
        country_code = "US"
        country_phone_code = "1"
    }).let { Robolectric.buildActivity(LoginRegisterContainer::class.java,
        LoginRegisterContainer.createIntent(app, type)).setup().get() }

    @Test
    fun aWrongPasswordIsRefusedAndTheRightOneSignsInToTheMainScreen() {
        // signUp only creates the account on the server side; the session stays signed out until
        // the page signs in.
        AccountEndpoints.signUp("ines", "ines@example.com", "secret12")
        val activity = open("LOGIN")
        waitFor { activity.findViewById<View>(R.id.btn_login) != null }
        activity.findViewById<TabLayout>(R.id.tl_login_type).getTabAt(0)!!.select()
        activity.findViewById<EditText>(R.id.et_email).setText("ines@example.com")
        val password = activity.findViewById<EditText>(R.id.et_password)
        password.setText("wrong123")
        activity.findViewById<View>(R.id.btn_login).performClick()
        // The refusal is shown as text in tv_warning, so it is awaited there rather than among
        // toasts.
        waitFor { activity.findViewById<TextView>(R.id.tv_warning).text.toString() == "Wrong account or password" }
        assertFalse(UserSession.getInstance().isLoggedIn)

        password.setText("secret12")
        activity.findViewById<View>(R.id.btn_login).performClick()
        // No payment password yet: the guide first, then the main screen.
        var guide: android.content.Intent? = null
        // The intent is captured inside the wait because nextStartedActivity removes it once
        // returned.
        waitFor { shadowOf(activity).nextStartedActivity?.also { guide = it } != null }
        assertTrue(UserSession.getInstance().isLoggedIn)
        assertEquals(SetPaymentPasswordActivity::class.java.name, guide!!.component!!.className)
        // Cancelling the payment password screen must still let the login go on to the main
        // screen.
        shadowOf(activity).receiveResult(guide, Activity.RESULT_CANCELED, null)
        waitFor { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun anAccountRegisteredByPhoneSignsInWithItsCountryCode() {
        // The account is registered with area code 1, which matches the location open saves, so
        // the phone tab can sign in with the bare number.
        registerByPhone("1", "2025550143", "secret12")
        val activity = open("LOGIN")
        waitFor { activity.findViewById<View>(R.id.btn_login) != null }
        activity.findViewById<TabLayout>(R.id.tl_login_type).getTabAt(1)!!.select()
        activity.findViewById<EditText>(R.id.et_phone_number).setText("2025550143")
        activity.findViewById<EditText>(R.id.et_password).setText("secret12")
        activity.findViewById<View>(R.id.btn_login).performClick()
        waitFor { UserSession.getInstance().isLoggedIn }
        // The session's country code comes from this sign-in and must be the registration's area
        // code.
        assertEquals("1", UserSession.getInstance().countryCode)
    }

    /** On a fresh install whose IP location is not in yet (none saved). */
    @Test
    fun registrationPassesTheCaptchaToTheCodeScreen() {
        // Built directly rather than through open, so no location is saved before the page starts.
        val activity = Robolectric.buildActivity(LoginRegisterContainer::class.java,
            LoginRegisterContainer.createIntent(app, "REGISTER")).setup().get()
        waitFor { activity.findViewById<View>(R.id.btn_next) != null }
        // Both pages are laid out, and the sign-in page comes first: look the fields up in the sign-up page.
        val page = activity.supportFragmentManager.fragments.first { it is RegisterFragment }.requireView()
        page.findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)!!.select()
        page.findViewById<EditText>(R.id.et_email).setText("nora@example.com")
        val password = page.findViewById<EditText>(R.id.et_password)
        password.setText("abc")
        page.findViewById<View>(R.id.btn_next).performClick()
        // A short password is refused on the screen.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        password.setText("secret12")
        page.findViewById<View>(R.id.btn_next).performClick()
        // The captcha is shown as an AlertDialog; its positive button lets registration go on to
        // the code screen.
        waitFor { ShadowDialog.getLatestDialog() is android.app.AlertDialog }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(VerificationCodeActivity::class.java.name, next.component!!.className)
        // The email may travel under any extra key, so every key of the intent's extras is
        // checked.
        assertTrue(next.extras!!.keySet().any { next.extras!!.get(it) == "nora@example.com" })
    }

    /** What Google's sign-in hands back: the account with an id token whose payload names its email. */
    private fun googleResult(email: String): Intent {
        // The JSON payload is base64url-encoded without padding, the encoding JWT segments use.
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"g-$email","email":"$email"}""".toByteArray())
        // The id token has three dot-separated parts with the payload in the middle and an empty
        // last part; the id and email are also passed as plain account fields.
        val account = GoogleSignInAccount.zaa("g-$email", "e30.$payload.", email, null, null, null, null, 0L, "g-$email", emptySet<com.google.android.gms.common.api.Scope>())
        // The account is put under "googleSignInAccount", the extra the sign-in result is read
        // from.
        return Intent().putExtra("googleSignInAccount", account)
    }

    private fun signInWithGoogle(activity: LoginRegisterContainer, email: String) {
        // Play services reads the manifest's meta-data once per class loader (zzah in play-services-basement). A
        // lookup made by an earlier test's leftover thread, once that test's app was gone, keeps "none": read again.
        Class.forName("com.google.android.gms.common.internal.zzah").getDeclaredField("zzb").apply { isAccessible = true }.setBoolean(null, false)
        waitFor { activity.findViewById<View>(R.id.btn_google_login) != null }
        activity.findViewById<View>(R.id.btn_google_login).performClick()
        // The intent started by the button is answered at once with RESULT_OK and the built
        // account, in place of a real sign-in screen.
        val hub = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(hub, Activity.RESULT_OK, googleResult(email))
    }

    @Test
    fun googleSignInOpensANewAccountAndLinksOneOpenedWithAPassword() {
        signInWithGoogle(open("LOGIN"), "gwendolyn@example.com")
        waitFor { UserSession.getInstance().isLoggedIn }
        assertEquals("gwendolyn@example.com", UserSession.getInstance().email)
        // The account has no login password: once the account tab has its profile, the settings offer to set one.
        openAccountTab()
        // The settings screen is built only after openAccountTab has saved the profile, so it can
        // tell whether the account has a login password.
        val settings = Robolectric.buildActivity(LoginPasswordSettingsActivity::class.java,
            Intent(app, LoginPasswordSettingsActivity::class.java)).setup().get()
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.set_login_password).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.change_login_password).visibility)

        // Signing out before the second account makes the next Google sign-in start from a
        // signed-out page.
        UserSession.getInstance().clearSession()
        AccountEndpoints.signUp("gustav", "gustav@example.com", "secret12")
        val activity = open("LOGIN")
        signInWithGoogle(activity, "gustav@example.com")
        // The email's account was opened with a password: linking it is offered first (the screens that the first
        // sign-in opened are passed over).
        var link: Intent? = null
        // Started intents are taken off the queue one by one; takeIf turns any that does not
        // target LinkAccountActivity into null, so it is dropped and the wait goes on.
        waitFor { shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == LinkAccountActivity::class.java.name }?.also { link = it } != null }
        // Until linking is confirmed, the Google sign-in of a password account leaves the session
        // signed out.
        assertFalse(UserSession.getInstance().isLoggedIn)
        val linking = Robolectric.buildActivity(LinkAccountActivity::class.java, link).setup().get()
        linking.findViewById<View>(R.id.link_button).performClick()
        waitFor { linking.isFinishing }
        // RESULT_OK together with the password account's email in the session shows that the
        // Google sign-in was linked to that account.
        assertEquals(Activity.RESULT_OK, shadowOf(linking).resultCode)
        assertEquals("gustav@example.com", UserSession.getInstance().email)
    }
}
