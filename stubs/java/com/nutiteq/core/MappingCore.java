// Stand-in for the map library's core singleton: hands out the shared tasks runner.
package com.nutiteq.core;

import com.nutiteq.task.TasksRunner;

public class MappingCore {
	private static MappingCore instance;

	private TasksRunner tasksRunner;

	private MappingCore() {
	}

	public static synchronized MappingCore getInstance() {
		if (instance == null) instance = new MappingCore();
		return instance;
	}

	/** The shared runner; a new one when none is set. */
	public synchronized TasksRunner getTasksRunner() {
		if (tasksRunner == null) tasksRunner = new TasksRunner();
		return tasksRunner;
	}

	public synchronized void setTasksRunner(TasksRunner tasksRunner) {
		this.tasksRunner = tasksRunner;
	}
}
