/*
 * Walks KycLevel1Activity through its step fragments under Robolectric, answering activity results
 * by hand for the country picker and the ixsafen capture SDK. onStep records which step class is
 * expected and waits until a resumed fragment of that class exists. page, tap, pickCountry and
 * choose then act on that step's view, so each of them must follow the matching onStep. The first
 * test goes from country and document, through profile and additional answers, to the face check,
 * and reads what KycEndpoints recorded. The second resumes a task whose document was uploaded
 * earlier, and withoutCrash turns coroutine crashes on the main thread into failures.
 */
package com.jalnevik.coincola.ui.account.kyc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.ixsafen.android.sdk.capture.upload.Captures
import com.ixsafen.android.sdk.capture.upload.Document
import com.ixsafen.android.sdk.capture.upload.DocumentSide
import com.ixsafen.android.sdk.capture.upload.Face
import com.ixsafen.android.sdk.capture.upload.FaceCaptureVariant
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.kyc.KycStateResponse
import com.jalnevik.coincola.bean.kyc.KycTaskStateResponse
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.model.repository.kyc.SDKUploadDocumentRequest
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.KycEndpoints
import com.jalnevik.coincola.stub.server.PickerEndpoints
import com.jalnevik.coincola.ui.account.kyc.fragment.AdditionalFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.CertSelectStepsFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.DocLearningStartFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.DocUploadSummaryFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.KycSuccessFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.LivingDescriptionFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.ProfileStepsFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.TaskStateStepsFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.UploadSelectStepsFragment
import com.jalnevik.coincola.ui.account.kyc.viewmodel.KycViewModel
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KycLevel1ActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Runs every task queued on the paused main looper, so click handlers and posted work finish
     * before the next step or assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Written by onStep and read by page, so it always names the step most recently waited for;
     * the default only matters if page runs before any onStep.
     */
    private var current: Class<out Fragment> = CertSelectStepsFragment::class.java

    /** Waits until the pager shows (resumes) the step of that class. */
    private fun FragmentActivity.onStep(step: Class<out Fragment>) {
        current = step
        // The fragment manager can hold several steps at once, so isResumed is what picks out the
        // one on show; the wait fails through waitFor if the step never resumes.
        waitFor { supportFragmentManager.fragments.any { step.isInstance(it) && it.isResumed } }
    }

    /** The step on show. */
    private fun FragmentActivity.page(): View =
        supportFragmentManager.fragments.first { current.isInstance(it) && it.isResumed }.requireView()

    private fun FragmentActivity.tap(id: Int) {
        // The view is looked up inside page() rather than the activity, so ids that several steps
        // share, such as next_button, resolve to the step on show.
        page().findViewById<View>(id).performClick()
        idle()
    }

    private fun FragmentActivity.answer(intent: Intent, data: Intent) {
        // The result is delivered as if the started activity returned RESULT_OK with data; the
        // intent passed must be the one that was started, so that the request matches.
        shadowOf(this).receiveResult(intent, Activity.RESULT_OK, data)
        idle()
    }

    private fun FragmentActivity.pickCountry(id: Int, code: String) {
        tap(id)
        // nextStartedActivity pops the picker intent that tap(id) just started, and the reply's
        // CountryContainer uses the code both as code and as name.
        answer(shadowOf(this).nextStartedActivity, Intent().putExtra("country", CountryContainer(code, code)))
    }

    private fun FragmentActivity.choose(field: Int, tag: String, position: Int) {
        tap(field)
        // The dialog is shown through a fragment transaction, so its view exists only after the
        // looper has run it; waitFor polls until then.
        waitFor { supportFragmentManager.findFragmentByTag(tag)?.view != null }
        val list = supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<ListView>(R.id.list_view)
        // The click uses the adapter's own view for that position and the position as the id, so
        // the list's item click listener fires as a user tap would.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idle()
    }

    /** The capture SDK hands back what it captured. */
    private fun FragmentActivity.captured(captures: Captures) {
        // The capture screen can be started from posted work, so the test waits for the started
        // intent before replying to it.
        waitFor { shadowOf(this).peekNextStartedActivity() != null }
        // The captures go back under the "ixsafen_captures" extra with RESULT_OK.
        answer(shadowOf(this).nextStartedActivity, Intent().putExtra("ixsafen_captures", captures))
    }

    @Test
    fun documentProfileAdditionalAnswersAndFaceCheckCompleteLevel1() {
        val token = AccountEndpoints.signUp("kyc2", "kyc2@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        PickerEndpoints.addCountry("KYC_ISSUING_COUNTRY", "DE", "Germany", "49", false)
        PickerEndpoints.addCountry("KYC_ISSUING_COUNTRY", "NG", "Nigeria", "234", false)
        val controller = Robolectric.buildActivity(KycLevel1Activity::class.java,
            KycLevel1Activity.createIntent(app, KycStateResponse("NONE"), KycTaskStateResponse("INIT"))).setup()
        val activity = controller.get()
        // This KycViewModel is scoped to the activity; the test uses it to wait for the issuing
        // countries and to set the birth date without a date picker.
        val vm = ViewModelProvider(activity)[KycViewModel::class.java]

        // Country and document: Nigeria offers the passport and the two NIN slips.
        activity.onStep(CertSelectStepsFragment::class.java)
        // The two countries added under KYC_ISSUING_COUNTRY must be loaded before the country is
        // picked.
        waitFor { vm.issuingCountries().value != null }
        activity.pickCountry(R.id.select_country_layout, "NG")
        val certs = activity.page().findViewById<RecyclerView>(R.id.cert_type_list)
        // Next stays off after the country pick until a document type is chosen, as the assertion
        // after this wait shows.
        waitFor { certs.adapter!!.itemCount == 3 }
        assertFalse(activity.page().findViewById<View>(R.id.next_button).isEnabled)
        // RecyclerView lays out its rows on the looper, so position 2 may have no view holder
        // until the wait passes.
        waitFor { certs.findViewHolderForAdapterPosition(2) != null }
        certs.findViewHolderForAdapterPosition(2)!!.itemView.performClick() // the NIN slip
        activity.tap(R.id.next_button)
        activity.onStep(DocLearningStartFragment::class.java)
        activity.tap(R.id.start_button)
        activity.onStep(DocUploadSummaryFragment::class.java)
        activity.tap(R.id.next_button)
        activity.onStep(UploadSelectStepsFragment::class.java)
        activity.tap(R.id.scan_button)
        // A front and a back side answer the capture that scan_button started, and the flow then
        // moves on to the profile step.
        activity.captured(Captures(document = Document(DocumentSide("front-1"), DocumentSide("back-1"))))
        activity.onStep(ProfileStepsFragment::class.java)

        // Profile: a NIN slip asks for first, middle and last name; a missing one keeps Next off.
        val first = activity.page().findViewById<EditText>(R.id.first_name_et)
        first.setText("Rosa Maria")
        activity.page().findViewById<EditText>(R.id.middle_name_et).setText("Quill")
        activity.page().findViewById<EditText>(R.id.document_number_et).setText("A1234567")
        // The birth date is set straight on the view model in milliseconds, not through the date
        // picker.
        vm.setBirthDate(315532800000L)
        activity.tap(R.id.nationality_button)
        controller.pause() // under the country list; back on the page, the names read as typed
        // The country result is delivered while the activity is paused; first keeps its reference
        // from before the pause, so the assertion below reads the same field.
        activity.answer(shadowOf(activity).nextStartedActivity, Intent().putExtra("country", CountryContainer("NG", "Nigeria")))
        controller.resume()
        assertEquals("Rosa Maria", first.text.toString())
        // The gender choice is made in GenderChooseDialog by clicking the second child of its
        // action_layout.
        activity.tap(R.id.gender_button)
        (activity.supportFragmentManager.findFragmentByTag("GenderChooseDialog")!!.requireView()
            .findViewById<ViewGroup>(R.id.action_layout).getChildAt(1)).performClick()
        activity.page().findViewById<CheckBox>(R.id.issue_date_check_box).isChecked = true
        activity.page().findViewById<CheckBox>(R.id.expiration_check_box).isChecked = true
        // The checkbox and text changes can post work, so the looper is drained before Submit is
        // checked.
        idle()
        assertFalse(activity.page().findViewById<View>(R.id.submit_button).isEnabled)
        activity.page().findViewById<EditText>(R.id.last_name_et).setText("Obi")
        waitFor { activity.page().findViewById<View>(R.id.submit_button).isEnabled }
        activity.tap(R.id.submit_button)
        activity.onStep(AdditionalFragment::class.java)
        // The first name is stored as typed, with the middle name joined after it: "Rosa Maria"
        // and "Quill" give "Rosa Maria Quill".
        assertEquals("Rosa Maria Quill", (KycEndpoints.task(token)["user_profile"] as Map<*, *>)["first_name"])

        // Additional answers.
        activity.pickCountry(R.id.tv_birth_country, "NG")
        activity.pickCountry(R.id.tv_residence_country, "DE")
        // Each choose taps the field, waits for the dialog with that tag and picks the given list
        // position.
        activity.choose(R.id.tv_industry, "ChooseIndustryDialog", 0)
        activity.choose(R.id.tv_occupation, "ChooseOccupationDialog", 1)
        activity.choose(R.id.tv_employment_status, "ChooseEmploymentStatusDialog", 0)
        activity.choose(R.id.tv_source_of_funds, "ChooseSourceFundsDialog", 0)
        activity.choose(R.id.tv_pep, "ChoosePepDialog", 0)
        activity.page().findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        // Submit turns on only once both countries, the five choices and the agreement are all
        // set.
        assertTrue(activity.page().findViewById<View>(R.id.btn_submit).isEnabled)
        activity.tap(R.id.btn_submit)
        activity.onStep(LivingDescriptionFragment::class.java)
        // The submitted answers leave the task at ADDITIONAL_SUBMITTED, and the flow moves on to
        // the face check description.
        assertEquals("ADDITIONAL_SUBMITTED", KycEndpoints.task(token)["task_status"])

        // The face check passes: level 1 succeeds and the flow ends on its result.
        activity.tap(R.id.start_button)
        // A motion face capture answers the capture started from start_button; after it the flow
        // shows the task state step and KycEndpoints holds SUCCESS for level 1.
        activity.captured(Captures(face = Face("face-1", FaceCaptureVariant.MOTION)))
        activity.onStep(TaskStateStepsFragment::class.java)
        assertEquals("SUCCESS", KycEndpoints.level1(token))
        // A second activity, started with a SUCCESS state and a SUCCEED task, opens on
        // KycSuccessFragment, whose done button is visible.
        val done = Robolectric.buildActivity(KycLevel1Activity::class.java,
            KycLevel1Activity.createIntent(app, KycStateResponse("SUCCESS"), KycTaskStateResponse("SUCCEED"))).setup().get()
        done.onStep(KycSuccessFragment::class.java)
        assertEquals(View.VISIBLE, done.page().findViewById<View>(R.id.done_button).visibility)
    }

    /**
     * Runs the steps, then throws what the app threw on the main thread from a coroutine: on a device that ends the
     * app, here it is only printed.
     */
    private fun withoutCrash(steps: () -> Unit) {
        val main = Thread.currentThread()
        // The previous handler is kept so that the finally block can restore it, and later code on
        // this thread is not caught by this list.
        val handler = main.uncaughtExceptionHandler
        val crashes = mutableListOf<Throwable>()
        // The handler only records the throwable, so the steps run on instead of the thread
        // ending.
        main.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes += e }
        try {
            steps()
        } finally {
            // If steps itself throws, the handler is restored and that exception propagates;
            // recorded crashes are then dropped.
            main.uncaughtExceptionHandler = handler
        }
        // Only the first recorded crash is rethrown, after the steps have finished; any later ones
        // are not reported.
        crashes.firstOrNull()?.let { throw it }
    }

    @Test
    fun aTaskResumedAtTheProfileTakesTheProfileAndMovesOn() = withoutCrash {
        val token = AccountEndpoints.signUp("kyc4", "kyc4@example.com", "secret1")
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        // The document went up in an earlier visit; verifying again resumes at the profile, with no type picked now.
        runBlocking { requestDocumentUpload(SDKUploadDocumentRequest("SUCCESS", "DE", "ID_CARD", null, "front-1", "back-1"), app) }
        val container = Robolectric.buildActivity(KycContainerActivity::class.java, KycContainerActivity.createIntent(app, null)).setup().get()
        val verify = container.findViewById<View>(R.id.la_level1).findViewById<View>(R.id.btn_verify)
        waitFor { verify.visibility == View.VISIBLE }
        verify.performClick()
        waitFor { shadowOf(container).peekNextStartedActivity() != null }
        // The level 1 activity is built from the intent the container started, so the state the
        // container put in it decides that the flow opens on the profile step.
        val activity = Robolectric.buildActivity(KycLevel1Activity::class.java, shadowOf(container).nextStartedActivity).setup().get()
        activity.onStep(ProfileStepsFragment::class.java)

        activity.page().findViewById<EditText>(R.id.first_name_et).setText("Anna")
        activity.page().findViewById<EditText>(R.id.last_name_et).setText("Berg")
        activity.page().findViewById<EditText>(R.id.document_number_et).setText("D7654321")
        // As in the first test, the birth date goes straight into the activity-scoped view model.
        ViewModelProvider(activity)[KycViewModel::class.java].setBirthDate(315532800000L)
        activity.tap(R.id.nationality_button)
        activity.answer(shadowOf(activity).nextStartedActivity, Intent().putExtra("country", CountryContainer("DE", "Germany")))
        activity.tap(R.id.gender_button)
        (activity.supportFragmentManager.findFragmentByTag("GenderChooseDialog")!!.requireView()
            .findViewById<ViewGroup>(R.id.action_layout).getChildAt(1)).performClick()
        activity.page().findViewById<CheckBox>(R.id.issue_date_check_box).isChecked = true
        activity.page().findViewById<CheckBox>(R.id.expiration_check_box).isChecked = true
        // Here all names are filled before Submit is checked, so the test only waits for it to
        // turn on.
        waitFor { activity.page().findViewById<View>(R.id.submit_button).isEnabled }
        activity.tap(R.id.submit_button)
        activity.onStep(AdditionalFragment::class.java)
        assertEquals("USER_PROFILE_SUBMITTED", KycEndpoints.task(token)["task_status"])
        // The cert_type comes from the earlier upload, ID_CARD, even though no type was picked in
        // this visit.
        assertEquals("ID_CARD", (KycEndpoints.task(token)["user_profile"] as Map<*, *>)["cert_type"])
    }
}
