/*
 * Robolectric runner for all tests: it starts the stub card service once per JVM and keeps
 * org.apache.http classes out of Robolectric's instrumenting class loader.
 */
package com.up5;

import com.up5.stubs.server.CardServiceStub;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The one runner of every test: it keeps httpclient 4.5 ahead of android-all's old org.apache.http
 * classes and starts the card service stand-in once, pointing RemoteFacade.UP5_HOST at it.
 */
public class Up5TestRunner extends RobolectricTestRunner {

    public Up5TestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // Locking on the class makes runners built in parallel start a single server. Once the
        // system property is set, every later runner reuses that server. Port 0 leaves the choice
        // of a free port to CardServiceStub, and the port it returns goes into the address.
        synchronized (Up5TestRunner.class) {
            if (System.getProperty("up5.host") == null) {
                int port = CardServiceStub.start(0);
                System.setProperty("up5.host", "http://127.0.0.1:" + port);
            }
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
