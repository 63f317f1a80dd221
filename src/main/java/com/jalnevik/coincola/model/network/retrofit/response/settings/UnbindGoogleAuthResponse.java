/*
 * Carries an action type and a list of validations, ignoring any unknown JSON keys during
 * deserialization.
 */
package com.jalnevik.coincola.model.network.retrofit.response.settings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UnbindGoogleAuthResponse {
    public String action_type;
    public String[] validations;
}
