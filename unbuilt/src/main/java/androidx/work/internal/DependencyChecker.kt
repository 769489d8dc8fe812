package androidx.work.internal

class DependencyChecker(
    private val runner: RunBlockingTimeout = RunBlockingTimeout(),
    private val clock: ClockSource = ClockSourceProvider.create(),
    private val scheduler: Scheduler = SchedulerProvider.create(),
    private val dispatcher: Dispatcher = DispatcherProvider.create(),
    private val logger: Logger
) {

    /**
     * Runs every probe even after one fails, so each missing library is logged in a single pass.
     * Returns true only when all four probes succeed.
     */
    fun checkDependencies(): Boolean {

        var allPresent = true
        val coroutinesResult = runner.probe()
        // Any failure, not just a missing class, is reported as a missing dependency.
        if (coroutinesResult.exceptionOrNull() != null) {
            allPresent = false
            logger.log(Visibility.Public, Severity.Error) {
                "Missing %1\$s dependency, add %1\$s dependency to your project".format("kotlinx-coroutines-core")
            }
        }
        // The library named in each message comes from the order of these probes, not from the
        // probe's type, so keep them paired.
        val protobufResult = clock.probe()
        if (protobufResult.exceptionOrNull() != null) {
            allPresent = false
            logger.log(Visibility.Public, Severity.Error) {
                "Missing %1\$s dependency, add %1\$s dependency to your project".format("protobuf-javalite")
            }
        }

        val msgpackResult = scheduler.probe()
        if (msgpackResult.exceptionOrNull() != null) {
            allPresent = false
            logger.log(Visibility.Public, Severity.Error) {
                "Missing %1\$s dependency, add %1\$s dependency to your project".format("msgpack-core")
            }
        }

        val okhttpResult = dispatcher.probe()
        if (okhttpResult.exceptionOrNull() != null) {
            allPresent = false
            logger.log(Visibility.Public, Severity.Error) {
                "Missing %1\$s dependency, add %1\$s dependency to your project".format("okhttp")
            }
        }

        return allPresent
    }

    private companion object
}
