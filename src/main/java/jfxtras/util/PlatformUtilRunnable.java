/*
 * Runs PlatformUtil._lambda$waitForPaintPulse$8 when invoked; because it holds no state, one
 * shared instance serves every caller.
 */
package jfxtras.util;

import java.lang.invoke.LambdaForm$Hidden;

final class PlatformUtilRunnable implements Runnable {
  @Override
  @LambdaForm$Hidden
  public void run() {
    PlatformUtil._lambda$waitForPaintPulse$8();
  }

  private static final PlatformUtilRunnable instance =
      new PlatformUtilRunnable();

  private PlatformUtilRunnable() {}

  /**
   * Returns that same shared instance on every call, never a new object.
   */
  public static Runnable lambdaFactory$() { return instance; }
}
