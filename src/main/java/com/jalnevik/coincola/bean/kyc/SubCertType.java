/*
 * Sub-kinds of identity document as lint-checked strings. A new sub-kind needs both a constant and
 * a StringDef entry, or lint flags annotated code using it.
 */
package com.jalnevik.coincola.bean.kyc;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        SubCertType.E_ID_CARD,
        SubCertType.IMPROVED_NIN_SLIP_STANDARD,
        SubCertType.MOBILE_DIGITAL_ID,
        SubCertType.NINS
})
@Retention(RetentionPolicy.SOURCE)
public @interface SubCertType {

    String E_ID_CARD = "E_ID_CARD";
    String IMPROVED_NIN_SLIP_STANDARD = "IMPROVED_NIN_SLIP_STANDARD";
    String MOBILE_DIGITAL_ID = "MOBILE_DIGITAL_ID";
    String NINS = "NINS";

}
