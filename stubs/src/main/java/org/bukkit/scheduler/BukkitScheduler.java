// Stand-in for the Bukkit server's scheduler: runs a plug-in's task a number of ticks later.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

	private record Task(JavaPlugin plugin, Runnable task, long tick) {
	}

	private final List<Task> tasks = new ArrayList<>();
	private long now;

	public synchronized void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		tasks.add(new Task(plugin, task, now + delay));
	}

	public synchronized void cancelTasks(JavaPlugin plugin) {
		tasks.removeIf(task -> task.plugin == plugin);
	}

	/** Advances the given ticks (20 a second), running the tasks that fall due. */
	public synchronized void tick(long ticks) {
		for (long end = now + ticks; now < end;) {
			now++;
			List<Task> due = tasks.stream().filter(task -> task.tick <= now).toList();
			tasks.removeAll(due);
			due.forEach(task -> task.task.run());
		}
	}
}
