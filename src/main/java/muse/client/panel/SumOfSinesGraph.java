package muse.client.panel;

import java.util.Random;

import muse.util.dmgl.GraphFunction;

/**
 * Displays a graph of periodic motion.
 *
 */

public class SumOfSinesGraph implements GraphFunction{

  /**
   * getValues reuses and returns this array, so each call overwrites the previous values.
   */
  private float[] samples= new float[100];
  private float[] yRange = { -1, 1 };
  private int harmonicCount = 10;


  // Wave attributes.
  private float[] amplitudes;
  private float[] phases;
  private float[] frequencies;
  private float ampSum;

  private java.util.Random random = new java.util.Random();

  /**
   * Get the vertical range.
   */
  public float[] getYRange( long currentTime ){
    return yRange;
  }

  /**
   * Get the sample values for the given time.
   */
  public float[] getValues( long currentTime ){

    // configure must run first, since amplitudes is null until then.
    long millis = currentTime;

    for( int i = 0; i < samples.length; ++i ){

      samples[i] = 0;

      // Position in radians for base oscillator.
      float angle = (float) ( 2*Math.PI * ( (millis % 1000) / 1000.0 ) );

      // The base angle makes one turn per second, so 250 ms into a second it is pi/2.
      for( int j = 0; j < amplitudes.length; ++j ){
        float a = amplitudes[j];
        // Phase is how far to shift base oscillator (in fractions of itself)
        float p = phases[j];
        float f = frequencies[j];

        // Shift the base oscillator by the phase.
        double pos = angle + 2*Math.PI * p;

        // shift amount in radians for secondary oscillator
        double shift = 2*Math.PI * p * Math.sin(f * ( pos ));

        // Amplitude of the shifted base oscillator, normalized by the
        // sum of amplitudes, scaled by the secondary oscillator.
        double sample = a * Math.sin( pos );
        // Each term is at most a/ampSum in size, so the sum stays within the -1..1 y range.
        sample /= ampSum;
        sample *= Math.sin( f * ( 1.0 * i / samples.length * 2*Math.PI + shift ) );

        samples[i] += sample;

      }
    }

    return samples;
  }

  /**
   * Set attributes of the graph.
   */
  public void configure( int sampleCount, int harmonicCount,
                         float freqScale ){

    // The arrays are reallocated only when the harmonic count changes, but every call draws new
    // random values.
    if( amplitudes == null || harmonicCount != amplitudes.length ){
      amplitudes= new float[harmonicCount];
      phases= new float[harmonicCount];
      frequencies= new float[harmonicCount];
    }

    ampSum = 0;
    for( int i = 0; i < amplitudes.length; ++i ){
      amplitudes[i] = random.nextFloat();
      ampSum += amplitudes[i];

      phases[i] = random.nextFloat();
      // Frequencies fall in [0, freqScale).
      frequencies[i] = random.nextFloat() *
                       freqScale;
    }

    if( samples == null || sampleCount != samples.length )
      samples = new float[sampleCount];
  }

}
