package com.jalnevik.coincola.bean.common

import java.io.Serializable

/**
 * One entry of an ActionMenuDialog: the label shown and the value it stands for.
 */
class ActionMenu<T>(val name: String?, val value: T) : Serializable
