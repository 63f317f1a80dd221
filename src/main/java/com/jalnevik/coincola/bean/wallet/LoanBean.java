/*
 * Loan record with currency, amounts and interest as strings; status holds REPAID or LENDING,
 * matching LoanStatus.
 */
package com.jalnevik.coincola.bean.wallet;

public class LoanBean {
    public String crypto_currency;
    public String symbol;
    public long created;//借币日期
    public String borrowed;//借币数量
    public String remaining;
    public String borrow_id;//借币id
    public String interest_rate;

    /**
     * REPAID||LENDING
     */
    public String status;

    public int interest_time;

    public String interest;
}
