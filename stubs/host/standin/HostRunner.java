/*
 * Stand-in for the parts of a device that Robolectric, the app's host here, lacks: before each
 * test's Application starts it installs the AndroidKeyStore stand-in, empty as a freshly installed
 * app finds it (the app's preferences are fresh too).
 */
package standin;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import standin.keystore.AndroidKeyStoreProvider;

public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        AndroidKeyStoreProvider.install();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        AndroidKeyStoreProvider.forgetAll();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
