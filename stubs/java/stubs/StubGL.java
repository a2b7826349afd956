package stubs;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in GL for tests: there is no GL device here, so render callbacks are driven by hand with
 * a GL10 that does nothing. Every call answers 0, false or null.
 */
public final class StubGL {

	private StubGL() {
	}

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					Class<?> type = method.getReturnType();
					// Every call draws nothing and answers 0, false or null, unlike a real GL10.
					return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
				});
	}
}
