// Stand-in for the map library's background task queue: one daemon worker thread runs jobs in order.
package com.nutiteq.task;

import com.nutiteq.log.Log;

import java.util.LinkedList;

public class TasksRunner {
	private record Task(Object owner, Runnable job) {
	}

	private final LinkedList<Task> queue = new LinkedList<Task>();
	private final Worker worker = new Worker(this);

	/** Starts the worker once; throws IllegalStateException when it has been told to quit. */
	public synchronized void start() {
		if (worker.quit || worker.getState() == Thread.State.TERMINATED)
			throw new IllegalStateException("tasks worker has quit");
		if (worker.getState() == Thread.State.NEW) worker.start();
	}

	/** Queues a job; jobs wait until the worker is started. */
	public synchronized void enqueue(Object owner, Runnable job) {
		queue.add(new Task(owner, job));
		notifyAll();
	}

	/** Drops the owner's jobs that have not started yet. */
	public synchronized void cancel(Object owner) {
		queue.removeIf(t -> t.owner() == owner);
	}

	public static class Worker extends Thread {
		private final TasksRunner runner;
		private volatile boolean quit;

		Worker(TasksRunner runner) {
			super("map tasks worker");
			this.runner = runner;
			setDaemon(true);
		}

		/** Ends the thread after the job it is running, if any. */
		public void quit() {
			synchronized (runner) {
				quit = true;
				runner.notifyAll();
			}
		}

		@Override
		public void run() {
			while (true) {
				Task task;
				synchronized (runner) {
					while (!quit && runner.queue.isEmpty()) {
						try {
							runner.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					if (quit) return;
					task = runner.queue.removeFirst();
				}
				try {
					task.job().run();
				} catch (RuntimeException e) {
					Log.error("task failed", e);
				}
			}
		}
	}
}
