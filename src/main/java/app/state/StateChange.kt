package app.state

data class StateChange(val state: Any?, val newState: Any?) {
    override fun toString(): String {
        return "Change(state=$state, newState=$newState)"
    }
}
