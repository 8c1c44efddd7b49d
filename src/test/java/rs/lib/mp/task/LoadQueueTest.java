/*
 * Tests a queue that runs its tasks with a limit on how many run at once. Each test adds Job
 * tasks, starts the queue, then ends or cancels the jobs by hand and checks which ones run. Jobs
 * start in the order they were added, and a freed slot goes to the next waiting job. The queue
 * succeeds only once every job has ended, including one added while it ran.
 */
package rs.lib.mp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.WeatherError;

@RunWith(RobolectricTestRunner.class)
public class LoadQueueTest {
    /** A task that finishes when the test says so. */
    private static class Job extends Task {
        @Override
        protected void doStart() {
        }
    }

    /**
     * Counts the jobs whose isRunning is true; jobs not yet started and jobs already finished add
     * zero.
     */
    private static int running(List<Job> jobs) {
        int count = 0;
        for (Job job : jobs) {
            count += job.isRunning() ? 1 : 0;
        }
        return count;
    }

    @Test
    public void atMostLimitRunInOrderAFailureDoesNotStopTheRestAndALateChildWaits() {
        // With limit 3 and four jobs, jobs 0 to 2 start and job 3 waits for one of them to end.
        LoadQueue queue = new LoadQueue(3);
        List<Job> jobs = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            jobs.add(new Job());
            queue.add(jobs.get(i));
        }
        assertFalse(jobs.get(0).isStarted());
        queue.start();
        assertEquals(3, running(jobs));
        assertFalse(jobs.get(3).isStarted());

        // An error ending frees a slot just as done does, so job 3 starts here, and the queue is
        // not failed by it.
        jobs.get(1).errorFinish(new WeatherError("e", "failed"));
        assertTrue(jobs.get(3).isRunning());
        Job late = new Job();
        jobs.add(late);
        queue.add(late);
        // All three slots are taken again by jobs 0, 2 and 3, so the late job waits.
        assertFalse(late.isStarted());
        jobs.get(0).done();
        assertTrue(late.isRunning());
        jobs.get(2).done();
        jobs.get(3).done();
        // The late job is still running, so the queue keeps running after the first four have
        // ended.
        assertTrue(queue.isRunning());
        late.done();
        assertTrue(queue.isFinished() && queue.isSuccess());
    }

    @Test
    public void cancellingDropsTheWaitingAndCancelsTheRunning() {
        // Limit 1, so second is still waiting when cancel comes, and it is never started.
        LoadQueue queue = new LoadQueue(1);
        Job first = new Job();
        Job second = new Job();
        queue.add(first);
        queue.add(second);
        queue.start();
        queue.cancel();
        assertTrue(first.isCancelled() && queue.isCancelled());
        assertFalse(second.isStarted());
    }
}
