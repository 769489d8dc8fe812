// Part of the container-engine stand-in (see BlackBoxCore): the engine's folders.
package top.drararen.blackbox.core.env;

import java.io.File;

import top.drararen.blackbox.BlackBoxCore;

public class BEnvironment {
    public static File getCacheDir() {
        File dir = new File(BlackBoxCore.getContext().getCacheDir().getParentFile(), "blackbox/cache");
        dir.mkdirs();
        return dir;
    }
}
