package com.sollelix.xiaozhi

/**
 * Returns null for every item, so no custom key is supplied.
 */
object NotificationsItemsDefaultKey : Function1<Any?, Nothing?> { override fun invoke(p1: Any?): Nothing? = null }
