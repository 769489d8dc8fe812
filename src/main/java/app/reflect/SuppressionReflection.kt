package app.reflect

/** Cached reflection methods for suppressed exceptions */
object SuppressionReflection {
    val addSuppressedMethod: java.lang.reflect.Method?
    private val getSuppressedMethod: java.lang.reflect.Method?

    init {
        val methods = Throwable::class.java.methods
        var addMethod: java.lang.reflect.Method? = null
        var getMethod: java.lang.reflect.Method? = null

        for (method in methods) {
            when (method.name) {
                "addSuppressed" -> {
                    val paramTypes = method.parameterTypes
                    if (paramTypes.size == 1 && paramTypes[0] == Throwable::class.java) {
                        addMethod = method
                    }
                }
                "getSuppressed" -> {
                    getMethod = method
                }
            }
        }
        addSuppressedMethod = addMethod
        getSuppressedMethod = getMethod
    }
}
