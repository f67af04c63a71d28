/*
 * Runs a module call off the JavaScript thread and answers its callback once: (null, result) on
 * success, the details of a ReactException, or the message of any other exception.
 */
package com.fenririx.backgroundMode;

import com.facebook.react.bridge.Callback;

abstract class ReactTask {
    private final Callback callback;

    ReactTask(Callback callback) {
        this.callback = callback;
    }

    abstract Object run() throws Exception;

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Object result = ReactTask.this.run();
                    callback.invoke(null, result);
                } catch (ReactException e) {
                    callback.invoke(e.getDetails());
                } catch (Exception e) {
                    callback.invoke(e.getMessage());
                }
            }
        }).start();
    }
}
