/*
 * Fills in KycLevel2Activity under Robolectric, with choice dialogs found by fragment tag and
 * activity results answered by hand. The first test answers the questions on the first page, shows
 * that one occupation keeps Next off, then gives residence details and a proof photo. The photo
 * goes through CheckProofAddressActivity, whose result is forwarded back. The test then submits
 * and compares the fields KycEndpoints recorded with the positions chosen. The second test
 * recreates the activity while a choice list is open and expects that dialog to be gone.
 */
package com.jalnevik.coincola.ui.account.kyc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.KycEndpoints
import com.jalnevik.coincola.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class KycLevel2ActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Unlike the field tap in the level 1 test, this only handles the open dialog: the caller must
     * tap the field first, then choose waits for the tagged dialog's view and clicks the list item
     * at that position.
     */
    private fun FragmentActivity.choose(tag: String, position: Int) {
        waitFor { supportFragmentManager.findFragmentByTag(tag)?.view != null }
        val list = supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<ListView>(R.id.list_view)
        // The adapter's own view for the position is passed, so the item click listener sees a
        // normal tap, with the position used as the id.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun FragmentActivity.pickCountry(view: Int, code: String) {
        findViewById<View>(view).performClick()
        // nextStartedActivity pops the country picker intent started by the click, and the reply's
        // CountryContainer uses the code both as code and as name.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivity, Activity.RESULT_OK,
            Intent().putExtra("country", CountryContainer(code, code)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theAnswersAndTheCheckedProofOfResidenceAreSubmitted() {
        val token = AccountEndpoints.signUp("kim1", "kim@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        val activity = Robolectric.buildActivity(KycLevel2Activity::class.java, KycLevel2Activity.createIntent(app)).setup().get()
        // next is looked up once and read again after each choice, since its enabled state follows
        // the answers.
        val next = activity.findViewById<View>(R.id.btn_next)

        activity.pickCountry(R.id.tv_birth_country_value, "DE")
        activity.findViewById<View>(R.id.tv_industry_value).performClick()
        activity.choose("ChooseIndustryDialog", 1)
        activity.findViewById<View>(R.id.tv_employment_status_value).performClick()
        activity.choose("ChooseEmploymentStatusDialog", 0)
        activity.findViewById<View>(R.id.tv_source_funds_value).performClick()
        activity.choose("ChooseSourceFundsDialog", 1)
        activity.findViewById<View>(R.id.tv_pep_value).performClick()
        activity.choose("ChoosePepDialog", 0)
        // Every other answer is set before the occupation choices, so only the occupation decides
        // whether Next turns on below.
        activity.findViewById<CheckBox>(R.id.cb_confirm).isChecked = true
        // An occupation the service does not support keeps Next off.
        activity.findViewById<View>(R.id.tv_occupation_value).performClick()
        activity.choose("ChooseOccupationDialog", 2)
        assertFalse(next.isEnabled)
        activity.findViewById<View>(R.id.tv_occupation_value).performClick()
        activity.choose("ChooseOccupationDialog", 0)
        // Position 0 of the occupation list is sent as ENGINEER in the submission checked at the
        // end.
        assertTrue(next.isEnabled)
        next.performClick()

        // After Next the residence page is shown; waitFor polls until its upload button is in the
        // view tree.
        waitFor { activity.findViewById<View>(R.id.btn_upload) != null }
        activity.pickCountry(R.id.tv_residence_country, "FR")
        activity.findViewById<EditText>(R.id.et_residential_address).setText("1 Rue de Rivoli, Paris")
        activity.findViewById<View>(R.id.tv_residence_proof).performClick()
        // Position 0 of the residence proof list is sent as UTILITY_BILL.
        activity.choose("ChooseResidenceProofDialog", 0)
        // The photo picked is checked on its own screen first; its confirmation sets the proof.
        activity.findViewById<View>(R.id.btn_upload).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("ChooseProofFileTypeDialog")?.view != null }
        val types = activity.supportFragmentManager.findFragmentByTag("ChooseProofFileTypeDialog")!!.requireView()
            .findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { types.findViewHolderForAdapterPosition(1) != null }
        // Position 1 in ChooseProofFileTypeDialog is recorded as file_type IMAGE, and choosing it
        // starts the photo picker answered below.
        types.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Robolectric cannot decode a picture, so the photo is a stream that no image view can open.
        val photo = Uri.parse("content://media.example/bill.jpg")
        // The content resolver returns these 64 bytes for the uri, so the activity can read the
        // photo's content.
        shadowOf(app.contentResolver).registerInputStream(photo, ByteArrayInputStream(ByteArray(64) { (it + 32).toByte() }))
        // Answering the picker with the uri makes the activity start CheckProofAddressActivity,
        // whose intent is popped on the next line.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent().setData(photo))
        val checkIntent = shadowOf(activity).nextStartedActivity
        val check = Robolectric.buildActivity(CheckProofAddressActivity::class.java, checkIntent).setup().get()
        check.findViewById<View>(R.id.btn_confirm).performClick()
        // The check screen's result intent is handed back to the level 2 activity under the
        // check's own start intent, as if it had returned.
        shadowOf(activity).receiveResult(checkIntent, Activity.RESULT_OK, shadowOf(check).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()

        activity.findViewById<View>(R.id.btn_submit).performClick()
        // Submit finishes the activity with RESULT_OK once the request is done, so the test waits
        // for finishing before reading the result.
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val sent = KycEndpoints.level2(token)
        // The chosen positions map as follows: industry 1 to IT, employment 0 to EMPLOYED, source
        // of funds 1 to SAVINGS, and PEP 0 to the string "false".
        assertEquals(listOf("false", "DE", "IT", "ENGINEER", "EMPLOYED", "SAVINGS", "FR", "UTILITY_BILL", "1 Rue de Rivoli, Paris", "IMAGE"),
            listOf("pep", "birth_country", "industry", "occupation", "employ_status", "source_of_funds", "residence_country",
                "residence_proof_type", "residence_address", "file_type").map { sent[it] })
        // The file is recorded as a positive number, not as the photo itself.
        assertTrue(sent["file"]!!.toInt() > 0)
    }

    /** A list open when the screen turns closes with it, rather than come back empty or crash. */
    @Test
    fun anOpenListClosesWhenTheScreenTurns() {
        val token = AccountEndpoints.signUp("kim2", "kim2@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        val controller = Robolectric.buildActivity(KycLevel2Activity::class.java, KycLevel2Activity.createIntent(app)).setup()
        controller.get().findViewById<View>(R.id.tv_employment_status_value).performClick()
        // The dialog has to be attached with a view before the recreate, otherwise its absence
        // afterwards would prove nothing.
        waitFor { controller.get().supportFragmentManager.findFragmentByTag("ChooseEmploymentStatusDialog")?.view != null }

        // recreate destroys this activity and builds a new one, which is read through
        // controller.get().
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, controller.get().supportFragmentManager.findFragmentByTag("ChooseEmploymentStatusDialog"))
    }
}
