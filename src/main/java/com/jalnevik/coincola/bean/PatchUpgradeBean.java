/*
 * Holds the fields of a patch upgrade record as public fields, with no logic.
 */
package com.jalnevik.coincola.bean;

public class PatchUpgradeBean {
    public String tinker_id;
    public String new_tinker_id;
    public String url;
    public String hash;
    public String version;
    public boolean disable;
}
