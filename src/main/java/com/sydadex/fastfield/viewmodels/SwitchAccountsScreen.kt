/*
 * Lists the three phases the account-switch screen can show; the screen state starts in LOADING.
 */
package com.sydadex.fastfield.viewmodels

enum class SwitchAccountsScreen { LOADING, LIST, ERROR }
