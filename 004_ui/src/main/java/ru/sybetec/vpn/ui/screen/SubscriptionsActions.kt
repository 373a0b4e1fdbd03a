/*
 * Subscription list callbacks; all four are abstract and must be implemented.
 */
package ru.sybetec.vpn.ui.screen

interface SubscriptionsActions {
  fun onAdd()
  fun onRefresh(id: String)
  fun onOpen(id: String)
  fun onDelete(id: String)
}
