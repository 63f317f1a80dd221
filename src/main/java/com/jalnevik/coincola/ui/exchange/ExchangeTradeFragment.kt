package com.jalnevik.coincola.ui.exchange

import android.text.Editable
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.math.RoundingMode

class ExchangeTradeFragment{
    private suspend fun collectFirst(owner: Fragment,state:Lifecycle.State){
        // Collection stops when the view drops below state and restarts on return.
        owner.viewLifecycleOwner.lifecycle.repeatOnLifecycle(state){
            viewModel.firstEvents().collect{

            }
        }
    }
    private suspend fun collectSecond(owner: Fragment,state:Lifecycle.State){
        owner.viewLifecycleOwner.lifecycle.repeatOnLifecycle(state){
            viewModel.secondEvents().collect{

            }
        }
    }
    private suspend fun collectThird(owner: Fragment,state:Lifecycle.State){
        owner.viewLifecycleOwner.lifecycle.repeatOnLifecycle(state){
            viewModel.thirdEvents().collect{

            }
        }
    }
    /**
     * 获取金额
     * 根据金额获取法币
     * */
    private fun onPriceTextChanged(s: Editable?) {
      s?.run {
          val input = s.toString()
          fiatPrice?.run {
              val fiat=if(input.isEmpty()){
                  "≈0"+currency
              }else{
                  // Partial input such as "." or "-" fails to parse and shows ≈0.
                  try {
                      // FLOOR drops digits past two places instead of rounding, e.g. 1.5 × 3.333 =
                      // 4.9995 shows 4.99; toPlainString keeps exponent notation out of the label.
                      val result=input.toBigDecimal().multiply(price.toBigDecimal()).setScale(2,RoundingMode.FLOOR).toPlainString()
                      "≈$result$currency"
                  } catch (e: NumberFormatException) {
                      "≈0$currency"
                  }
              }

              binding?.tvFiatPrice?.text = fiat
          }
          // Runs even when fiatPrice is null.
          updateDealAmount()
      }
    }
}
