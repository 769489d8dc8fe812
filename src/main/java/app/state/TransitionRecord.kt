package app.state

data class TransitionRecord(
    val state: Any?,
    val event: Any?,
    val newState: Any?
) {
    override fun toString(): String {
        return "Transition(state=$state, event=$event, newState=$newState)"
    }
}
