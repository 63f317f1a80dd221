/*
 * Sorts modules by priority, highest first, and breaks ties by build_time, oldest first. For
 * example, priority 3 comes before priority 1.
 */
package com.jalnevik.coincola.support.hybird.work

import com.jalnevik.coincola.bean.hybird.ModuleBean

/**
 * 按priority降序，相同时按build_time升序
 */
internal object ModulePriorityComparator : Comparator<ModuleBean> {
    override fun compare(o1: ModuleBean, o2: ModuleBean): Int {
        return if (o1.priority < o2.priority) {
            1
        } else if (o1.priority > o2.priority) {
            -1
        } else {
            o1.build_time.compareTo(o2.build_time)
        }
    }
}
