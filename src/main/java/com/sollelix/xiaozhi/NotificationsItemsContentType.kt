/*
 * Maps a list index to contentType applied to that item.
 */
package com.sollelix.xiaozhi

class NotificationsItemsContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> { override fun invoke(index: Int): Any? = contentType(items[index]) }
