package muse.util;

/**
 * Runs ScheduledTasks in start-time order from an EventHeap; every queue access holds the queue's
 * monitor, which is also what wait() uses.
 */
class TimerThread
    extends Thread {

  boolean running = true;
  Clock timer;
  private EventHeap taskQueue;

  TimerThread(Clock timer, EventHeap taskQueue) {
    this.timer = timer;
    this.taskQueue = taskQueue;
  }

  /**
   * The main timer method.
   */
  public void run() {
    try {
      mainLoop();
    }
    finally {
      DebugLog.debugPrint("Timer::TimerThread: thread shutdown.");
      // Hmm, why should we do this?
      synchronized (taskQueue) {
        running = false;
        taskQueue.clear();
      }
    }
  } // run

  /**
   * Run the tasks in the queue; sleep when the queue is empty.
   */
  private void mainLoop() {
    for (;;) {
      try {
        ScheduledTask task; // Task to be execute

        boolean shouldExecute;
        // thread waits until tasks appear in this timer's task queue.
        synchronized (taskQueue) {

          // wait for a new task to come in.
          while (taskQueue.isEmpty() && running) {
            taskQueue.wait();
          }

          // The queue is empty here only when running is false, so the thread ends.
          if (taskQueue.isEmpty()) {
            return;
          }

          // get the next task to be scheduled
          task = taskQueue.peek();

          long currentTime;
          long startTime;
          // task can be executed. The task lock is held while
          // calculating the execution time.
          // TODO: Without the
          // stateLock, can a race condition occur?
          synchronized (task.stateLock) {

            // exit criterion
            if (task.state == ScheduledTask.STATE_DONE) {
              // task was cancelled, remove it from the queue
              taskQueue.removeMin();
              // continue leaves both synchronized blocks, releasing their locks before the next
              // pass.
              continue; // skip the loop, get the next task
            }

            // Compute whether the scheduled task was to run.
            currentTime = timer.time();
            startTime = task.startTime;
            shouldExecute = (startTime <= currentTime);

            // Setup the next execution time for the task and
            // take out of queue if execution count == 1
            if (shouldExecute) {
              // Offset 0 is a one-shot task: it leaves the queue before it runs.
              if (task.offset == 0) {
                taskQueue.removeMin();
                task.state = 2;
              }
              else {
                // Keep task in queue and update its start execution
                // time.
                // TODO: does this bit correctly? absolute or relative?
                long newTime = (task.offset < 0) ?
                               (currentTime - task.offset) :
                               (startTime + task.offset);
                // Negative offset counts from now, positive from the previous start, e.g. now 1000
                // and offset -50 gives 1050; start 980 and offset 50 gives 1030.
                taskQueue.updateMinKey(newTime);
              }
            }
          } // synchronized (task.stateLock)

          // Wait for next task
          if (!shouldExecute) {
            // startTime is later than currentTime here, so the timeout is positive. The wait
            // releases the lock and the loop then peeks again.
            taskQueue.wait(startTime - currentTime);
          }
        } // synchronized (taskQueue)
        // Run the task if the task's scheduled execution time
        // has arrived.
        if (shouldExecute) {
          try {
            // Runs outside the queue lock, so other threads can schedule tasks while it executes.
            task.run();
          }
          catch (Exception ex) {
            // log it and keep the thread alive for the other tasks.
            DebugLog.warnWithException(
                "Timer::TimerThread: exception occured " +
                "while running a task", ex);
          }
        }
      }
      catch (InterruptedException ee1) {}catch (Exception ex) {
        // Logging and ignoring this.
        DebugLog.warnWithException("Timer::TimerThread: unknown exception",
                                   ex);
      }
    } // for(;;)
  } // mainloop

}
