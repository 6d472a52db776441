package com.sollelix.xiaozhi

/**
 * Returns null for every item, so no custom content type is supplied.
 */
object NotificationsItemsDefaultContentType : Function1<Any?, Nothing?> { override fun invoke(item: Any?): Nothing? = null }
