package com.android.ctcf;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;

import loanserver.LoanServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** The host setup for tests and the start: PATCH allowed, the backend replacement running once per JVM. */
public class HostRunner extends RobolectricTestRunner {

	public static final LoanServer server;

	static {
		allowPatch();
		try {
			server = LoanServer.start(0);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("ctcf.server", server.baseUrl());
	}

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// one server and one runner for the JVM, shared with the tests' sandbox
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("loanserver.").doNotAcquireClass(HostRunner.class.getName()).build();
	}

	/** The JDK's HttpURLConnection refuses PATCH; add it to its static list of methods. */
	static void allowPatch() {
		try {
			Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			unsafeField.setAccessible(true);
			sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
			Class.forName(HttpURLConnection.class.getName(), true, null);
			Field methods = HttpURLConnection.class.getDeclaredField("methods");
			Object base = unsafe.staticFieldBase(methods);
			long offset = unsafe.staticFieldOffset(methods);
			String[] old = (String[]) unsafe.getObject(base, offset);
			if (!Arrays.asList(old).contains("PATCH")) {
				String[] now = Arrays.copyOf(old, old.length + 1);
				now[old.length] = "PATCH";
				unsafe.putObject(base, offset, now);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
