/*
 * Transaction lists for OTC and exchange assets plus five aggregate BigDecimal totals; each getter
 * replaces a missing total with zero and stores that zero.
 */
package com.jalnevik.coincola.model.network.retrofit.response.otc.trade;

import com.jalnevik.coincola.bean.wallet.ExchangeTransactionsBean;
import com.jalnevik.coincola.bean.wallet.OtcTransactionsBean;

import java.math.BigDecimal;
import java.util.ArrayList;

public class TradeListResponse {
    public ArrayList<OtcTransactionsBean> transactions;
    public int total;
	public ArrayList<ExchangeTransactionsBean> assets;
	public String crypto_currency;
	
	/**
	 * These totals stay null until a setter or a getter writes them.
	 */
	private BigDecimal expenses;
	private BigDecimal income;
	private BigDecimal received;
	private BigDecimal sent;
	private BigDecimal total_fee;
	
	/**
	 * Returns zero for a missing value so sums need no null checks; because the zero is stored,
	 * later calls return the same instance.
	 */
	public BigDecimal getExpenses() {
		if(expenses == null)
			expenses = new BigDecimal(0);
		return expenses;
	}
	
	public BigDecimal getIncome() {
		if(income == null)
			income = new BigDecimal(0);
		return income;
	}
	
	public BigDecimal getReceived() {
		if(received == null)
			received = new BigDecimal(0);
		return received;
	}
	
	public BigDecimal getSent() {
		if(sent == null)
			sent = new BigDecimal(0);
		return sent;
	}
	
	/**
	 * The underscore in getTotal_fee and setTotal_fee keeps the bean property name equal to
	 * total_fee.
	 */
	public BigDecimal getTotal_fee() {
		if(total_fee == null)
			total_fee = new BigDecimal(0);
		return total_fee;
	}
	
	/**
	 * For bean-style JSON binding the property name follows the method name, expenses, not the
	 * agg_expense parameter name.
	 */
	public void setExpenses(BigDecimal agg_expense) {
		this.expenses = agg_expense;
	}
	
	public void setIncome(BigDecimal agg_income) {
		this.income = agg_income;
	}
	
	public void setReceived(BigDecimal agg_received) {
		this.received = agg_received;
	}
	
	public void setSent(BigDecimal agg_sent) {
		this.sent = agg_sent;
	}
	
	public void setTotal_fee(BigDecimal agg_total_fee) {
		this.total_fee = agg_total_fee;
	}
}
