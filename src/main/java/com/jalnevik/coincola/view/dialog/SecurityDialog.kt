/*
 * Shows a full-height bottom sheet that lists security verification entries. Each row asks the
 * user to turn on or bind email, phone or Google verification and opens the matching screen. A
 * caller builds the sheet with newInstance, which stores the list in the fragment arguments.
 * onCreate reads the list back, onCreateDialog inflates the layout and hands the list to
 * SecurityAdapter, and onStart forces the sheet to full height and expanded. The setting button
 * and the EMAIL_CODE row both go through gotoEmailOperation, which picks the screen from the
 * entry's status.
 */
package com.jalnevik.coincola.view.dialog

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.security.SecurityVerificationBean
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.support.base.BaseListAdapter
import com.jalnevik.coincola.support.base.BaseListAdapter.BaseViewHolder
import com.jalnevik.coincola.support.view.ListDividerDecoration
import com.jalnevik.coincola.ui.account.security.InputBindEmailActivity
import com.jalnevik.coincola.ui.account.security.OperationGoogleValidationActivity
import com.jalnevik.coincola.ui.account.security.OperationPhoneValidationActivity
import com.jalnevik.coincola.ui.account.security.SwitchEmailVerifyActivity
import kotlin.jvm.JvmStatic
import session.UserSession
import com.jalnevik.coincola.databinding.SecurityItemBinding

class SecurityDialog : BottomSheetDialogFragment() {
    /**
     * Assigned only in onStart. The drag callback reads it, and that callback is registered right
     * after the assignment, so it never sees the property uninitialized.
     */
    lateinit var behavior: BottomSheetBehavior<View>
    /**
     * Null when no arguments were supplied. In that case the list gets no adapter and the setting
     * button does nothing.
     */
    private var securityList: List<SecurityVerificationBean>? = null

    companion object {
        private const val ARGUMENTS_LIST = "security_list"

        @JvmStatic
        fun newInstance(securityList: ArrayList<SecurityVerificationBean>): SecurityDialog {
            val fragment = SecurityDialog()
            val bundle = Bundle()
            bundle.putParcelableArrayList(ARGUMENTS_LIST, securityList)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateDialog, so initView below already sees the list.
        securityList =
            arguments?.getParcelableArrayList(ARGUMENTS_LIST)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // The cast holds because the default dialog of a BottomSheetDialogFragment is a
            // BottomSheetDialog, and it exposes the BottomSheetDialog API inside this block.
            this as BottomSheetDialog
            val mRootView =
                LayoutInflater.from(this@SecurityDialog.context).inflate(R.layout.security_prompt_dialog_layout, null)
            setContentView(mRootView)
            //背景透明
            val parent = mRootView.parent as View
            parent.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.transparent
                )
            )
            initView(mRootView)
        }
    }

    private fun initView(view: View) {
        view.apply {
            this.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
                dialog?.dismiss()
            }
            // Uses only the first EMAIL_CODE entry. If the list has no such entry, or is null, the
            // click is ignored.
            this.findViewById<Button>(R.id.btn_setting).setOnClickListener {
                val emailVerificationData =
                    securityList?.find { it.type == "EMAIL_CODE" }
                if (emailVerificationData != null) {
                    gotoEmailOperation(emailVerificationData.status)
                }
            }
            val recyclerViewDevice = this.findViewById<RecyclerView>(R.id.recycler_view)
            // Passes 16dp, converted to pixels by SystemUtils.dip2px, as both spacing values of
            // the divider between rows.
            recyclerViewDevice.addItemDecoration(ListDividerDecoration(this@SecurityDialog.context).also {
                it.setSpacing(SystemUtils.dip2px(16F), SystemUtils.dip2px(16F))
            })
            recyclerViewDevice.layoutManager = LinearLayoutManager(requireContext()).also {
                it.orientation = LinearLayoutManager.VERTICAL
            }
            // A mutable copy of the list goes to the adapter. With no list, no adapter is attached
            // and the sheet shows no rows.
            securityList?.let { list ->
                val adapter = SecurityAdapter()
                adapter.setItems(list.toMutableList())
                recyclerViewDevice.adapter = adapter
            }

        }
    }

    override fun onStart() {
        super.onStart()
        //这里是bottomSheet 全屏
        val view = dialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
        // MATCH_PARENT makes the sheet fill the window height, which STATE_EXPANDED below then
        // shows in full.
        view.layoutParams.height =
            ViewGroup.LayoutParams.MATCH_PARENT
        //记得要获取到这个 behavior
        behavior = BottomSheetBehavior.from(view)
        //全屏状态的时候 坐标为0，因此peekHeight的高度 要大于 全屏高度
        behavior.peekHeight = 3000
        //默认状态设置为全屏
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        //跳过折叠状态
        behavior.skipCollapsed = true
        // The cancelable flag set below blocks back presses and outside touches. The close icon in
        // initView still dismisses the dialog directly.
        behavior.isHideable = true
        //监听底部弹窗状态
        behavior.addBottomSheetCallback(mBottomSheetBehaviorCallback)
        //不可取消
        isCancelable = false
    }

    /**
     * Built when the fragment is constructed, since property initializers run then. It therefore
     * already exists when onStart registers it, even though it appears later in the source.
     */
    private val mBottomSheetBehaviorCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                //拖动时切换到折叠状态
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    // Each time a drag begins, the sheet is asked to go to STATE_COLLAPSED, whose
                    // height comes from the peekHeight set in onStart.
                    behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        }


    /**
     * With status "OFF" it opens SwitchEmailVerifyActivity, passing the session string stored
     * under "EMAIL_CODE". Any other status, including an empty one, opens InputBindEmailActivity.
     * For example, an entry with type EMAIL_CODE and status OFF leads to the switch screen,
     * whether it comes from the setting button or from a row.
     */
    private fun gotoEmailOperation(status: String) {
        val intent = if (status == "OFF") {
            SwitchEmailVerifyActivity.createIntent(
                requireContext(),
                UserSession.getInstance().getString("EMAIL_CODE")
            )
        } else {
            Intent(requireContext(), InputBindEmailActivity::class.java)
        }
        startActivity(intent)
    }

    /**
     * Inner, so its holders can call the fragment's gotoEmailOperation. Its rows come from
     * setItems in initView.
     */
    inner class SecurityAdapter :
        BaseListAdapter<SecurityVerificationBean>() {
        override fun onCreateViewHolder(
            viewType: Int,
            inflater: LayoutInflater,
            parent: ViewGroup
        ): BaseViewHolder<SecurityVerificationBean, out ViewBinding> {
            return SecurityViewHolder(
                SecurityItemBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )
        }
    }

    inner class SecurityViewHolder(viewBinding: SecurityItemBinding) :
        BaseViewHolder<SecurityVerificationBean, SecurityItemBinding>(
            viewBinding
        ) {
        /**
         * Picks the title, button text and click target from type and status. For EMAIL_CODE and
         * SMS_CODE, status OFF gives the turn-on texts and any other status gives the bind texts.
         * GOOGLE_AUTH always shows the turn-on title and the description line.
         */
        override fun bind(data: SecurityVerificationBean, position: Int) {
            binding.apply {
                when (data.type) {
                    "EMAIL_CODE" -> {
                        if (data.status == "OFF") {
                            title.text =
                                binding.root.context.getString(R.string.security_turnon_email)
                            actionButton.text =
                                binding.root.context.getString(R.string.security_to_turnon)
                        } else {
                            title.text =
                                binding.root.context.getString(R.string.security_bind_email)
                            actionButton.text =
                                binding.root.context.getString(R.string.security_to_bind)
                        }
                        securityDescription.isVisible = false
                        actionButton.setOnClickListener {
                            gotoEmailOperation(data.status)
                        }
                    }
                    "SMS_CODE" -> {
                        if (data.status == "OFF") {
                            title.text =
                                binding.root.context.getString(R.string.security_turnon_phone)
                            actionButton.text =
                                binding.root.context.getString(R.string.security_to_turnon)
                        } else {
                            title.text =
                                binding.root.context.getString(R.string.security_bind_phone)
                            actionButton.text =
                                binding.root.context.getString(R.string.security_to_bind)
                        }
                        securityDescription.isVisible = false
                        // Unlike the email row, this click does not depend on status. It always
                        // opens the phone validation screen with the session's SMS_CODE string,
                        // mobile number and country code.
                        actionButton.setOnClickListener {
                            startActivity(
                                OperationPhoneValidationActivity.createPhoneIntent(
                                    context,
                                    UserSession.getInstance().getString("SMS_CODE"),
                                    UserSession.getInstance().getMobile(),
                                    UserSession.getInstance().getCountryCode(),
                                )
                            )
                        }
                    }
                    "GOOGLE_AUTH" -> {
                        title.text =
                            binding.root.context.getString(R.string.security_turnon_google)
                        securityDescription.isVisible = true
                        actionButton.setOnClickListener {
                            // Opens Google validation with the fixed mode string "UNBIND".
                            startActivity(
                                OperationGoogleValidationActivity.createIntent(
                                    context,
                                    "UNBIND"
                                )
                            )
                        }
                    }
                    else -> {
                        // Unknown types still produce a row, with an empty title and no
                        // description.
                        title.text = ""
                        securityDescription.isVisible = false
                    }
                }
            }
        }
    }
}
