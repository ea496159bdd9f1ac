/*
 * Blocks a thread in await until another thread calls signal or signalAll, or until a timeout
 * passes.
 */
package app.support;

import logging.Logger;

public class WaitSignal {

	private Object monitor = new Object();
	private volatile boolean signaled = false;

	public void signal() {
		synchronized (monitor) {
			signaled = true;
			monitor.notify();
		}
	}

	public void signalAll() {
		synchronized (monitor) {
			signaled = true;
			monitor.notifyAll();
		}
	}

	public void await(int milliSeconds) {
		signaled = false;
		synchronized (monitor) {
			try {
				while (!signaled) {
					if (milliSeconds > 0) {
						monitor.wait(milliSeconds);
						// A positive timeout ends the loop after one wait, signaled or not; zero
						// or less keeps waiting until a signal arrives.
						signaled = true;
					} else {
						monitor.wait();
					}
				}
			} catch (InterruptedException e) {
				Logger.logException(e);
			}
		}
	}

}
