/*
 * Declares two name-keyed lookups that return a Shader; implementations define their behaviour.
 */
package muse.renderer;

public interface ShaderProvider {
	public Shader getShader (String name);
	public Shader getShaderNoAutoCreate (String name);
}
