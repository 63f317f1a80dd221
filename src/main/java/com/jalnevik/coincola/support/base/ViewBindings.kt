package com.jalnevik.coincola.support.base

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

/**
 * The binding class a base activity or fragment was declared with: the first type argument of the
 * class hierarchy that is a ViewBinding.
 */
private fun bindingClass(owner: Any): Class<*> {
    var type: Class<*>? = owner.javaClass
    while (type != null) {
        (type.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.forEach { argument ->
            if (argument is Class<*> && ViewBinding::class.java.isAssignableFrom(argument)) return argument
        }
        type = type.superclass
    }
    throw IllegalArgumentException("${owner.javaClass.name} declares no ViewBinding type")
}

/**
 * Inflates the activity's binding through its generated inflate(LayoutInflater).
 */
@Suppress("UNCHECKED_CAST")
fun <VB : ViewBinding> inflateActivityBinding(activity: Any, inflater: LayoutInflater): VB =
    bindingClass(activity).getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater) as VB

/**
 * Inflates the fragment's binding through its generated inflate(LayoutInflater, ViewGroup, boolean).
 */
@Suppress("UNCHECKED_CAST")
fun <VB : ViewBinding> inflateFragmentBinding(
    fragment: Any,
    inflater: LayoutInflater,
    container: ViewGroup?,
    attach: Boolean
): VB = bindingClass(fragment)
    .getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
    .invoke(null, inflater, container, attach) as VB
