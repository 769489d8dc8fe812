package app.tasks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.drararen.blackbox.BlackBoxCore;

@RunWith(RobolectricTestRunner.class)
public class HostClientConfigurationTest {
    private final HostClientConfiguration configuration =
            new HostClientConfiguration(RuntimeEnvironment.getApplication());

    @Test
    public void requestInstallPackageInstallsTheApkIntoTheUser() {
        // User 5 is created first, since installing into a user that does not exist fails.
        BlackBoxCore.get().createUser(5);
        assertTrue(configuration.requestInstallPackage(new File("target/test-apks/sample.apk"), 5));
        assertTrue(BlackBoxCore.get().isInstalled("com.example.sample", 5));
        // The install goes only into the requested user.
        assertFalse(BlackBoxCore.get().isInstalled("com.example.sample", 0));
    }

    @Test
    public void requestInstallPackageAnswersFalseForNoFileOrAFailedInstall() {
        // No file, a missing file and a user that does not exist all answer false rather than
        // throw.
        assertFalse(configuration.requestInstallPackage(null, 0));
        assertFalse(configuration.requestInstallPackage(new File("target/test-apks/missing.apk"), 0));
        assertFalse(configuration.requestInstallPackage(new File("target/test-apks/sample.apk"), 77));
        // None of the failed attempts installed anything into user 0.
        assertFalse(BlackBoxCore.get().isInstalled("com.example.sample", 0));
    }
}
