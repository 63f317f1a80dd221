/*
 * Carries an action type string and an array of validation strings.
 */
package com.jalnevik.coincola.bean.wallet;

public class WithdrawBean {
    public String action_type;
    public String[] validations;
}
