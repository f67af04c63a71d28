/*
 * Runs a ReactTask whose run returns "done" or throws the given exception, and checks the
 * arguments its callback receives.
 */
package com.fenririx.backgroundMode;

import static org.junit.Assert.assertArrayEquals;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** ReactTask answers its callback with (null, result), the ReactException's details, or the message. */
public class ReactTaskTest {
  private static Object[] answer(final Exception error) throws Exception {
    final CompletableFuture<Object[]> answer = new CompletableFuture<>();
    new ReactTask(args -> answer.complete(args)) {
      @Override
      Object run() throws Exception {
        if (error != null) throw error;
        return "done";
      }
    }.start();
    // The timeout fails the test instead of hanging when the callback is never invoked.
    return answer.get(5, TimeUnit.SECONDS);
  }

  @Test
  public void answersResultDetailsOrMessage() throws Exception {
    assertArrayEquals(new Object[] {null, "done"}, answer(null));
    // A ReactException made with no arguments answers with a single null.
    assertArrayEquals(new Object[] {null}, answer(new ReactException()));
    assertArrayEquals(new Object[] {"broken"}, answer(new IllegalStateException("broken")));
  }
}
