/*
 * Holds loan entries read from loan_list together with a total count.
 */
package com.jalnevik.coincola.model.network.retrofit.response.wallet;

import com.jalnevik.coincola.bean.wallet.LoanBean;

import java.util.List;

public class LoanListResponse {
    public int total;
    public List<LoanBean> loan_list;
}
