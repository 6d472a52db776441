/*
 * Passes notification targets taken from launch intents to a channel for whoever collects them,
 * and keeps a foreground flag that is readable across threads.
 */
package com.sollelix.xiaozhi

import android.content.Intent
import kotlinx.coroutines.channels.Channel

object AppNotificationBridge {
  const val EXTRA_NOTIFICATION_ID: String = "xiaozhi_notification_id";
  const val EXTRA_TRANSACTION_ID: String = "xiaozhi_transaction_id";
  /**
   * trySend never suspends. If the buffer is full, the target is dropped.
   */
  val targets = Channel<NotificationTarget>(Channel.BUFFERED);
  @Volatile
  var appInForeground: Boolean = false;

  fun consumeIntent(intent: Intent?) {
    val notificationId = intent?.getStringExtra(EXTRA_NOTIFICATION_ID);
    val transactionId = intent?.getStringExtra(EXTRA_TRANSACTION_ID);
    // Either ID alone is enough to send a target.
    if (notificationId.isNullOrBlank() && transactionId.isNullOrBlank()) return;
    targets.trySend(NotificationTarget(notificationId, transactionId));
    // The extras are removed so a later call with the same intent returns at the blank check.
    intent?.removeExtra(EXTRA_NOTIFICATION_ID);
    intent?.removeExtra(EXTRA_TRANSACTION_ID);
  }
}
