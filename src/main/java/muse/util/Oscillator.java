/*
 * Produces a sine value over time. Each update turns the milliseconds since the start time into a
 * phase and stores offset + amplitude * sin(phase). When random amplitude is on, an upward zero
 * crossing flags the next update to draw a new amplitude instead of advancing the phase.
 */
package muse.util;

import java.util.Random;

public class Oscillator {
  private static final double TWO_PI = Math.PI * 2;

  private float value;
  private double phase;
  private float frequency = 1;
  private float amplitude = 1;
  private float offset;
  private float phaseOffset;
  private long startTime;
  private Random random;
  private boolean randomizeAmplitude = false;
  private boolean pendingRandomize = false;
  private float randomAmplitudeScale;

  private long lastTime;

  /**
   * Leaves startTime, offset and phaseOffset at 0 and uses an unseeded Random.
   */
  public Oscillator() {
    random = new Random();
  }

  public Oscillator(long startTime, long seed, float phaseOffset)
  {
    super();
    this.startTime = startTime;
    this.random = new Random(seed);
    this.value = 0;
    this.phaseOffset = phaseOffset;
  }

  public void setStartTime(long time)
  {
    this.startTime = time;
    // With value reset to 0, the next update cannot report an upward crossing, since that check
    // needs the old value below 0.
    this.value = 0;
  }

  public void setFrequency(float f) {
    frequency = f;
  }

  public void setAmplitude(float a) {
    amplitude = a;
    // Setting a fixed amplitude cancels randomization.
    randomizeAmplitude = false;
  }

  public void setOffset(float o) {
    offset = o;
  }

  public void setRandomAmplitude(float scale)
  {
    randomizeAmplitude = true;
    randomAmplitudeScale = scale;
  }

  public float getValue()
  {
    return value;
  }

  public void update(long time) {
    // Example: startTime 0, time 250, frequency 1 and phaseOffset 0 give 0.25 s and a phase of
    // PI/2, so the value is offset + amplitude.
    float elapsedSeconds = (time - startTime) / 1000.0f;

    // On the update after a crossing, the phase is not recomputed, so the value reuses the old
    // phase with the new amplitude.
    if(pendingRandomize)
    {
      if (randomizeAmplitude) {
        // The new amplitude lies in [0, scale).
        amplitude = random.nextFloat() * randomAmplitudeScale;
      }

      pendingRandomize = false;
    }
    else
    {
      phase = elapsedSeconds * frequency * TWO_PI + TWO_PI * phaseOffset;
    }

    float newValue = (float)(offset + amplitude * Math.sin(phase));

    // pick a new random amplitude on each upward zero crossing
    if(value < 0 && newValue >= 0)
    {
      if(randomizeAmplitude)
      {
        pendingRandomize = true;
      }
    }

    value = newValue;

    lastTime = time;
  }

  public String toString()
  {
    return "Time: " + lastTime + " " + value + " amp=" + amplitude + " freq=" + frequency;
  }
}
