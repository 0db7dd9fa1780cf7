package net.dorrilin.common;

/**
 * The stand-in server as the test run started it (standin.ServerListener, outside Robolectric's
 * sandbox): its static calls are made on that copy of the class.
 */
final class Server {

  private Server() {
  }

  @SuppressWarnings("unchecked")
  static <T> T call(String method, Object... args) {
    try {
      Class<?> server = ClassLoader.getSystemClassLoader().loadClass("standin.StandInServer");
      for (java.lang.reflect.Method m : server.getMethods()) {
        if (m.getName().equals(method) && m.getParameterCount() == args.length) {
          return (T) m.invoke(null, args);
        }
      }
      throw new IllegalArgumentException(method);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static void reset() {
    call("reset");
  }
}
