/*
 * Plain field holder for one module's id, version code, patch and hash, priority and build time.
 */
package com.jalnevik.coincola.bean.hybird;

public class ModuleBean {

    public String id;
    public int version_code;
    public String build_patch;
    public String patch_hash;
    public int priority;
    public long build_time;
}
