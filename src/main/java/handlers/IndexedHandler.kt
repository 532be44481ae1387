/*
 * Passes spell-check method calls on to a checker held by its owner and answers every other method
 * as not implemented.
 */
package handlers

import app.platform.PlatformHandler

import channels.CallHandler
import channels.MethodInvocation

import systemchannel.MethodResult

// A channel handler chosen by index; 12, the spell-check channel, is the only one in use. Its
// checker is the owner's target, and calls that come before one is attached get no reply.
class IndexedHandler(@JvmField val owner: Any, @JvmField val index: Int) : CallHandler {
    override fun onMethodCall(call: MethodInvocation, result: MethodResult) {
        // The owner must be a PlatformHandler, and a target that is not a CallHandler makes the
        // cast throw ClassCastException.
        val checker = (owner as PlatformHandler).target as CallHandler? ?: return
        if (call.method == "SpellCheck.initiateSpellCheck") {
            checker.onMethodCall(call, result)
        } else {
            result.notImplemented()
        }
    }
}
