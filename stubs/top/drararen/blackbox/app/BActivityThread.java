// Part of the container-engine stand-in (see BlackBoxCore): the virtual app process's own state,
// here the user of the app that the engine launched last.
package top.drararen.blackbox.app;

public class BActivityThread {
    static volatile int sUserId;

    public static int getUserId() {
        return sUserId;
    }

    public static void setUserId(int userId) {
        sUserId = userId;
    }
}
