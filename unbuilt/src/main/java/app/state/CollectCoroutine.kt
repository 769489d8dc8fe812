package app.state

import app.dispatch.EmitDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

/** Coroutine body that feeds every value of [flow] to [machine] */
fun collectCoroutine(flow: MutableSharedFlow<Any?>, machine: StateMachine): suspend CoroutineScope.() -> Unit = {
    flow.collect(EmitDispatcher(2, machine))
}
