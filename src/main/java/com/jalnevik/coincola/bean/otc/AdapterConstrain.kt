/*
 * Abstract base that carries a code string, which subclasses may override.
 */
package com.jalnevik.coincola.bean.otc

abstract class AdapterConstrain(open val code: String) {

}
