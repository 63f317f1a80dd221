/*
 * Shows a bottom sheet listing crypto currency codes passed in through fragment arguments, and
 * reports the tapped code to a callback the caller supplies. newInstance stores the list in a
 * Bundle. onCreateView inflates the layout into binding, and onViewCreated, which needs that
 * binding to exist already, reads the list back and hands it to CryptoCurrencyAdapter. Each row is
 * filled by CryptoCurrencyViewHolder with the code as its title and an icon loaded from a URL that
 * the remote config supplies.
 */
package com.jalnevik.coincola.ui.ad.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewbinding.ViewBinding
import coil.load
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.support.base.BaseListAdapter
import com.jalnevik.coincola.support.base.BaseListAdapter.BaseViewHolder
import com.jalnevik.coincola.view.dialog.BaseBottomSheetDialogFragment
import com.jalnevik.coincola.databinding.AmountItemBinding
import com.jalnevik.coincola.databinding.ChooseAmountBinding

class ChooseCryptoCurrencyDialog : BaseBottomSheetDialogFragment() {
    companion object {
        private const val EXTRA_LIST = "CryptoCurrencyList"
        /**
         * The list goes into arguments rather than a field, so onViewCreated can read it back
         * under the same EXTRA_LIST key.
         */
        fun newInstance(cryptoCurrencyList: ArrayList<String>): ChooseCryptoCurrencyDialog {
            val fragment = ChooseCryptoCurrencyDialog()
            val args = Bundle()
            args.putStringArrayList(EXTRA_LIST, cryptoCurrencyList)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The caller sets this after newInstance. While it is null, tapping a row does nothing.
     */
    var onItemSelectedListener: ((String) -> Unit)? = null
    private lateinit var binding: ChooseAmountBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        binding = ChooseAmountBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the arguments or the list under EXTRA_LIST are missing, no adapter is attached and
        // the sheet shows an empty list.
        val data = arguments?.getStringArrayList(EXTRA_LIST)
        if (data != null) {
            binding.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            binding.recyclerView.adapter = CryptoCurrencyAdapter().apply {
                setItems(data)
            }
        }
    }

    inner class CryptoCurrencyAdapter : BaseListAdapter<String>() {
        override fun onCreateViewHolder(viewType: Int, inflater: LayoutInflater, parent: ViewGroup): BaseViewHolder<String, out ViewBinding> {
            val binding = AmountItemBinding.inflate(inflater, parent, false)
            return CryptoCurrencyViewHolder(binding)
        }

        override fun onBindViewHolder(holder: BaseViewHolder<String, out ViewBinding>, position: Int) {
            super.onBindViewHolder(holder, position)
            // The handler looks up the item at the position this row was bound with. The !! throws
            // if getItem returns null for that position.
            holder.binding.root.setOnClickListener {
                onItemSelectedListener?.invoke(getItem(position)!!)
            }
        }
    }

    inner class CryptoCurrencyViewHolder(
        val binding: AmountItemBinding
    ) : BaseViewHolder<String, AmountItemBinding>(binding) {
        override fun bind(data: String, position: Int) {
            with(binding) {
                title.text = data
                icon.apply {
                    val cryptoIconUrlProvider = AppConfig.instance.remoteConfig

                    // The row's code string is passed to getIconUrl, and Coil's load extension
                    // fetches the returned URL into this icon view.
                    this.load(cryptoIconUrlProvider.getIconUrl(data))
                }
            }
        }
    }
}
