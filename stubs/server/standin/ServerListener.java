/*
 * Part of the stand-in district API server: starts it once for a test run, before Robolectric
 * installs its TLS provider in the JVM (the JDK's TLS classes are set up here first, since the
 * server's TLS runs on the JDK's own provider).
 */
package standin;

import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class ServerListener extends RunListener {

  @Override
  public void testRunStarted(Description description) throws Exception {
    SSLContext.getDefault().createSSLEngine();
    StandInServer.start();
  }
}
