// Part of the container-engine stand-in (see BlackBoxCore): the service whose process, :p0, hosts
// the first virtual app process. Binding it keeps that process alive; it serves nothing else.
package top.drararen.blackbox.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class ProxyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    public static class P0 extends ProxyService {
    }
}
