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
      // Loaded through the system class loader, so the statics touched are those of the server
      // already running, not of a fresh copy inside the sandbox.
      Class<?> server = ClassLoader.getSystemClassLoader().loadClass("standin.StandInServer");
      for (java.lang.reflect.Method m : server.getMethods()) {
        // The first public method with this name and argument count wins. Overloads that differ
        // only in parameter types are not told apart.
        if (m.getName().equals(method) && m.getParameterCount() == args.length) {
          return (T) m.invoke(null, args);
        }
      }
      // An unknown name fails here; reflective failures below become test failures.
      throw new IllegalArgumentException(method);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static void reset() {
    call("reset");
  }

  /** A fresh install: the server's data reloaded and no settings. */
  static void freshInstall() {
    reset();
    SettingsManager.clearAllSettings();
  }

  /** A fresh install signed in as Dana Rivera (1001, parent of 1002 and 1003) on test-a. */
  static void signedInAsDana() {
    freshInstall();
    PLUtil.setVirtualHost("test-a.dev.example");
    PLUtil.setAuthToken((String) call("tokenFor", "test-a.dev.example", 1001));
    PLUtil.setMyAccountID(1001);
  }
}
