package app.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

public class MotionDetector implements SensorEventListener {

  /** Default sensitivity: the sum of the squared axes is compared against this. */
  public static int threshold = 500;

  public final OnShakeListener listener;
  public Sensor accelerometer;
  public SensorManager sensorManager;

  public float lastX = 0f;
  public float lastY = 0f;
  public float lastZ = 0f;
  public long lastTime = 0;

  // Timestamped window of recent samples.
  public final SampleWindow window = new SampleWindow();

  /**
   * Interface to notify about detected shake motion.
   */

  public interface OnShakeListener {
    void onShake();
  }

  public MotionDetector(final OnShakeListener listener) {
    this.listener = listener;
  }

  /**
   * Current sensitivity threshold (higher = less sensitive).
   */
  public static int getThreshold() {
    return threshold;
  }

  /**
   * Sets sensitivity. Higher values require stronger shakes to trigger.
   */
  public static void setThreshold(int threshold) {
    MotionDetector.threshold = threshold;
  }

  /**
   * Starts listening to sensor updates.
   *
   * @return true if accelerometer is found
   */
  public boolean start(SensorManager sensorManager) {
    // Already started: report success without registering a second time.
    if (accelerometer != null) {
      return true;
    }
    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (accelerometer != null) {
      this.sensorManager = sensorManager;
      sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
    }
    return accelerometer != null;
  }

  /**
   * Stops listening to sensor updates.
   */
  public void stop() {
    // No-op if start() never found a sensor, so stop() may be called more than once.
    if (accelerometer != null) {
      sensorManager.unregisterListener(this, accelerometer);
      sensorManager = null;
      accelerometer = null;
    }
  }

  //region SensorEventListener

  @Override
  public void onSensorChanged(SensorEvent event) {
    final boolean shaky = exceedsThreshold(event);
    final long timestampNanos = event.timestamp;
    window.add(timestampNanos, shaky);
    // Clearing after a shake means the same samples cannot fire again; the next shake needs a
    // fresh span of at least MIN_SPAN_NANOS.
    if (window.isShaking()) {
      window.clear();
      listener.onShake();
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
  //endregion

  /** Returns true if this sample's sum of squared axes exceeds the threshold. */
  private boolean exceedsThreshold(SensorEvent event) {
    float x = event.values[0];
    float y = event.values[1];
    float z = event.values[2];
    x = x * x;
    y = y * y;
    z = z * z;

    double total = (x + y + z);
    return total > threshold;
  }

  /**
   * Linked list of the most recent samples within the sliding window.
   */
  public static class SampleWindow {

    /** Length of the sliding window. */
    public static final long WINDOW_NANOS = 500_000_000L;

    /** Minimum time span between the oldest and newest sample for a valid shake. */
    public static final long MIN_SPAN_NANOS = 250_000_000L;

    /** Samples are only evicted while at least this many are held. */
    public static final int MIN_SAMPLES = 4;

    public final SamplePool pool = new SamplePool();
    public Sample head;
    public Sample tail;
    public int size;
    public int activeCount;

    /** Appends a sample and evicts anything outside the sliding window. */
    public void add(long timestampNanos, boolean active) {
      // Evict before appending so the new sample is never dropped.
      evictBefore(timestampNanos - WINDOW_NANOS);

      Sample sample = pool.obtain();
      sample.timestamp = timestampNanos;
      sample.active = active;
      // A pooled sample's next still points into the free list and must be cut here.
      sample.next = null;

      if (tail != null) {
        tail.next = sample;
      }
      tail = sample;
      if (head == null) {
        head = sample;
      }
      size++;
      if (active) {
        activeCount++;
      }
    }

    /** Clears and recycles all retained samples. */
    public void clear() {
      while (head != null) {
        // Read next first; recycle overwrites it with the free-list link.
        Sample next = head.next;
        pool.recycle(head);
        head = next;
      }
      tail = null;
      size = 0;
      activeCount = 0;
    }

    /** Returns the retained samples as a list. */
    public List<Sample> toList() {
      // Holds the live pooled objects, which are reused after eviction or clear().
      List<Sample> samples = new ArrayList<>();
      for (Sample cursor = head; cursor != null; cursor = cursor.next) {
        samples.add(cursor);
      }
      return samples;
    }

    /** A shake needs a minimum span and at least three quarters active readings. */
    public boolean isShaking() {
      if (tail == null || head == null) {
        return false;
      }
      long span = tail.timestamp - head.timestamp;
      if (span < MIN_SPAN_NANOS) {
        return false;
      }
      // About three quarters, each part rounded down: size 4 needs 2+1=3 active, size 7 needs
      // 3+1=4.
      return activeCount >= (size >> 1) + (size >> 2);
    }

    /** Drops samples with timestamps strictly before {@code cutoffNanos}, only while at least MIN_SAMPLES are held. */
    public void evictBefore(long cutoffNanos) {
      // Eviction stops once only 3 samples remain, so with sparse events the held span can exceed
      // WINDOW_NANOS. The subtraction compares the timestamps without relying on their absolute
      // size.
      while (size >= MIN_SAMPLES && head != null && cutoffNanos - head.timestamp > 0) {
        Sample evicted = head;
        if (evicted.active) {
          activeCount--;
        }
        size--;
        // Advance head before recycling, because recycle overwrites next.
        head = evicted.next;
        if (head == null) {
          tail = null;
        }
        pool.recycle(evicted);
      }
    }
  }

  /** Free list of recycled samples. */
  public static class SamplePool {

    public Sample head;

    /**
     * Allocates only when the free list is empty. The list never shrinks, so it keeps the largest
     * number of samples ever released.
     */
    public Sample obtain() {
      if (head == null) {
        return new Sample();
      }
      Sample sample = head;
      head = sample.next;
      return sample;
    }

    public void recycle(Sample sample) {
      sample.next = head;
      head = sample;
    }
  }

  /** A single timestamped motion sample; chained into a list and pooled for reuse. */
  public static class Sample {
    public long timestamp;
    public boolean active;
    public Sample next;
  }
}
