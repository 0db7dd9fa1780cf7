package net.dorrilin.common;

/**
 * A basic exception to indicate that a HttpResponse returned a 401 UNAUTHORIZED
 **/
public class HttpUnauthorizedException extends Exception {
  /**
   * No status code is stored; the type alone signals a 401.
   */
  public HttpUnauthorizedException() {
    super();
  }

  public HttpUnauthorizedException(String detailMessage) {
    super(detailMessage);
  }
}
