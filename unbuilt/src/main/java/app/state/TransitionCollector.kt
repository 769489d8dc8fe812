package app.state

/** Suspend handler that reports each transition of [machine] to the shared listener */
fun transitionCollector(machine: StateMachine): suspend (TransitionRecord) -> Unit = { transition ->
    StateMachine.listener.onTransition(machine, transition)
}
