/*
 * Holds a list of type strings, with LIVING and SILENT as constants for comparison.
 */
package com.jalnevik.coincola.model.network.retrofit.response.settings;

import java.util.List;

public class KycFaceWayResponse {
    public static final String LIVING = "LIVING";
    public static final String SILENT = "SILENT";
    public List<String> types;
}
