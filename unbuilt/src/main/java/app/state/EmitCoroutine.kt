package app.state

import kotlinx.coroutines.CoroutineScope

/** Coroutine body that emits [value] into the machine's event flow */
fun emitCoroutine(machine: StateMachine, value: Any?): suspend CoroutineScope.() -> Unit = {
    machine.events.emit(value)
}
