package eu.velvevo.commons.mem;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** MemoryMgr's watcher thread: a cleared sentinel starts a purge cycle that asks the registered owners to free memory. */
class MemoryMgrTest {

  @Test
  void anOwnerThatFailsDoesNotStopTheNextCycles() throws Exception {
    // The owners are asked only while the free memory is below the thresholds, which are ints.
    assumeTrue(Runtime.getRuntime().freeMemory() < Integer.MAX_VALUE / 2);
    // Counts the owner's calls, one permit each.
    Semaphore vCalls = new Semaphore(0);
    IMemoryOwner vOwner = pPriority -> {
      vCalls.release();
      // Fails on every call, so the test shows that the watcher keeps running.
      throw new IllegalStateException("échec voulu");
    };
    int vThreshold1 = MemoryMgr.sThresholdFreeMemPriority1, vThreshold10 = MemoryMgr.sThresholdFreeMemPriority10;
    // The highest thresholds make every cycle ask the owners. The old values are restored in
    // finally.
    MemoryMgr.sThresholdFreeMemPriority1 = Integer.MAX_VALUE;
    MemoryMgr.sThresholdFreeMemPriority10 = Integer.MAX_VALUE;
    MemoryMgr.registerMemoryOwner(vOwner);
    try {
      // Stands for the garbage collector clearing the sentinel, twice.
      MemoryMgr.sSingleton.fRef.enqueue();
      assertTrue(vCalls.tryAcquire(1, 10, TimeUnit.SECONDS), "first cycle");
      // Re-enqueue every 20 ms for up to 10 s until a second call is seen.
      long vEnd = System.currentTimeMillis() + 10000;
      while (vCalls.availablePermits() == 0 && System.currentTimeMillis() < vEnd) {
        MemoryMgr.sSingleton.fRef.enqueue();
        Thread.sleep(20);
      }
      assertTrue(vCalls.availablePermits() > 0, "a cycle after the failing one");
    } finally {
      // Static state shared with other tests.
      MemoryMgr.unregisterMemoryOwner(vOwner);
      MemoryMgr.sThresholdFreeMemPriority1 = vThreshold1;
      MemoryMgr.sThresholdFreeMemPriority10 = vThreshold10;
    }
  }
}
