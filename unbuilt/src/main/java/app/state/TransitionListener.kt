package app.state

import app.listener.StreamUtils

class TransitionListener(val type: Int) : StreamUtils() {

    private fun onStartInternal(machine: StateMachine) {
    }

    private fun onStopInternal(machine: StateMachine) {
    }

    override fun onStateChange(machine: StateMachine, change: StateChange) {
        when (type) {
            // type 1 does not forward to the base listener
            1 -> { }
            else -> {
                super.onStateChange(machine, change)
            }
        }
    }

    override fun onEnter(machine: StateMachine) {
    }

    override fun onExit(machine: StateMachine) {
    }

    override fun onTransition(machine: StateMachine, record: TransitionRecord) {
        when (type) {
            1 -> { }
            else -> {
                super.onTransition(machine, record)
            }
        }
    }
}
