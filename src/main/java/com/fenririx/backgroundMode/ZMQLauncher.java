/*
 * Runs a worker loop that keeps the ZMQInstance connection alive. Each pass creates the context
 * and socket if they are missing, then repeatedly flushes the outgoing queue, polls for messages
 * and polls monitor events, each step holding the ZMQInstance class lock. A nonzero
 * reconnectDemands or a cleared connectSocket ends the inner loop. The sockets and context are
 * then torn down, and the outer loop rebuilds them. The thread stops only when it is interrupted
 * or connectSocket is false.
 */
package com.fenririx.backgroundMode;

class ZMQLauncher implements Runnable {

    @Override
    public void run() {
        boolean resetContext = false;
        boolean interrupt = Thread.currentThread().isInterrupted();

        while (!interrupt && ZMQInstance.connectSocket) {

            try {
                if (!ZMQInstance.contextAvailable) {
                    ZMQInstance.setContext();
                }

                if (!ZMQInstance.socketAvailable) {
                    ZMQInstance.setSocket();
                }
            } catch (Exception e) {
                // Counts the failure as a reconnect demand, so the inner loop exits on its first
                // check and the pass tears down and retries.
                synchronized (ZMQInstance.class) {
                    ZMQInstance.reconnectDemands += 1;
                }

                ZMQInstance.closeSocket();

                e.printStackTrace();
            }

            // send queued messages, then poll messages and monitor events until a reconnect is demanded
            boolean runLoop = true;
            boolean sleepAfterToBeActive = true;
            while (!interrupt && runLoop) {
                try {
                    synchronized (ZMQInstance.class) {
                        // Each of the three steps rechecks this under the lock and zeroes
                        // reconnectDemands, so any demand raised during a pass is consumed when
                        // the pass exits.
                        if (ZMQInstance.reconnectDemands != 0 || !runLoop || !ZMQInstance.connectSocket) {
                            ZMQInstance.reconnectDemands = 0;
                            runLoop = false;
                        } else {
                            if (!ZMQInstance.messagesTosend.isEmpty()) {
                                sleepAfterToBeActive = false;
                            }

                            Boolean success = true;
                            // && stops sending after the first failure. The queue is cleared only
                            // if every send succeeded, so a failed batch is retried whole and
                            // earlier entries go again.
                            for (String msg[] : ZMQInstance.messagesTosend) {
                                success = success && ZMQInstance.sendMessage(msg[0], msg[1]);
                            }

                            if (success) {
                                ZMQInstance.messagesTosend.clear();
                            }
                        }
                    }
                } catch (Exception e) {
                }

                try {
                    // These 1 ms pauses run outside the lock, which gives other threads a chance
                    // to queue messages or raise demands between steps. An interrupt caught in
                    // one ends the loop, as the flag it clears would have.
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    interrupt = true;
                }

                try {
                    synchronized (ZMQInstance.class) {
                        if (ZMQInstance.reconnectDemands != 0 || !runLoop || !ZMQInstance.connectSocket) {
                            ZMQInstance.reconnectDemands = 0;
                            runLoop = false;
                        } else {
                            ZMQInstance.receiveMessage();
                        }
                    }
                } catch (Exception e) {
                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    interrupt = true;
                }

                try {
                    synchronized (ZMQInstance.class) {
                        if (ZMQInstance.reconnectDemands != 0 || !runLoop || !ZMQInstance.connectSocket) {
                            ZMQInstance.reconnectDemands = 0;
                            runLoop = false;
                        } else {
                            ZMQInstance.receiveMonitor();
                        }
                    }
                } catch (Exception e) {
                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    interrupt = true;
                }

                interrupt = interrupt || Thread.currentThread().isInterrupted();
            }

            // A pass that never saw queued messages waits an extra second before teardown. An idle
            // reconnect therefore pauses about 2 s, and a busy one about 1 s.
            if (sleepAfterToBeActive) {
                try {
                    Thread.sleep(1000);
                    interrupt = interrupt || Thread.currentThread().isInterrupted();
                } catch (InterruptedException ex) {
                    interrupt = true;
                }
            }

            if (ZMQInstance.socketAvailable) {
                ZMQInstance.closeSocket();
            }

            if (ZMQInstance.ZMQSocketMonitorAvailable) {
                ZMQInstance.closeMonitorSocket();
            } else {
                ZMQInstance.setMonitorSocket();
                ZMQInstance.closeMonitorSocket();
            }

            if (resetContext) {
                resetContext = false;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                interrupt = true;
            }

            if (ZMQInstance.contextAvailable) {
                ZMQInstance.closeContext();
            }
        }
    }
}
