/*
 * Outcome of one router call: Success carries the message to show, Failure the message and the
 * router's raw reply (where callers look for SessionTimeout).
 */
package com.velbeza.app.data

sealed class RouterResult {
    data class Success(val message: String) : RouterResult()
    data class Failure(val message: String, val raw: String = "") : RouterResult()
}
