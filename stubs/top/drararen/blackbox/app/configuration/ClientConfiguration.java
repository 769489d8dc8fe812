// Part of the container-engine stand-in (see BlackBoxCore): what the host tells the engine about
// itself when it starts it.
package top.drararen.blackbox.app.configuration;

import java.io.File;

public abstract class ClientConfiguration {
    public abstract String getHostPackageName();

    public abstract boolean isEnableDaemonService();

    public abstract boolean isHideRoot();

    public abstract boolean isUseVpnNetwork();

    public abstract boolean requestInstallPackage(File file, int userId);
}
