/*
 * Maps base texture names to Shader objects, filled from compiled .shader files in two media
 * directories plus a built-in clip shader. getShader and getShaderNoAutoCreate both reduce a
 * texture path to its file name without the last extension before looking it up. getShader creates
 * and stores a default Shader on a miss, while the other returns null. Because loadShaderDirs
 * scans the prefix directory first, shaders in the flavor directory replace ones with the same
 * texture key.
 */
package muse.client.view.test;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import muse.renderer.ClipShader;
import muse.renderer.Shader;
import muse.renderer.ShaderCompiler;
import muse.renderer.ShaderProvider;
import muse.util.DebugLog;
import muse.util.MediaLocation;

public class ShaderManager implements ShaderProvider {
	private Hashtable shaders;
	private ClipShader clipShader;
	private ShaderCompiler shaderCompiler;

	public ShaderManager() {
		// A load factor of 10 lets the table hold ten entries per bucket before it grows.
		shaders = new Hashtable(10, 10.0F);
		shaderCompiler = new ShaderCompiler(null, null);
	}

	public void loadShaderDirs(String shadersPrefix, String flavor) {
		loadShadersFrom(MediaLocation.getMediaDir() + File.separator
				+ "shaders" + File.separator + shadersPrefix + File.separator);
		loadShadersFrom(MediaLocation.getMediaDir() + File.separator
				+ "shaders" + File.separator + flavor + File.separator);
	}

	public int shaderCount() {
		return shaders.size();
	}

	public Shader getShader(String texture) {
		// Example: "maps\\walls\\brick.tga" becomes "maps/walls/brick.tga", then "brick.tga", then
		// "brick". Only the last extension is removed, so "a.b.tga" becomes "a.b".
		String rtexture = texture.replace('\\', '/');
		int i = rtexture.lastIndexOf("/");
		if (i != -1) {
			rtexture = rtexture.substring(i + 1);
		}

		i = rtexture.lastIndexOf(".");
		if (i != -1) {
			rtexture = rtexture.substring(0, i);
		}

		Shader shader = (Shader) shaders.get(rtexture);
		if (shader != null) {
			return shader;
		} else {
			shader = new Shader();
			// The new shader is cached, so later requests for the same base name return this
			// instance.
			shader.initialize(rtexture);
			shaders.put(rtexture, shader);
			return shader;
		}
	}

	public Shader getShaderNoAutoCreate(String texture) {
		String rtexture = texture.replace('\\', '/');
		int i = rtexture.lastIndexOf("/");
		if (i != -1) {
			rtexture = rtexture.substring(i + 1);
		}

		i = rtexture.lastIndexOf(".");
		if (i != -1) {
			rtexture = rtexture.substring(0, i);
		}

		return (Shader) shaders.get(rtexture);
	}

	private void loadShadersFrom(String dir) {
		// The clip shader is registered once, under its own texture, before the first directory
		// scan. A .shader file that declares the same texture replaces it.
		if (clipShader == null) {
			clipShader = new ClipShader();
			clipShader.initialize("clip");
			shaders.put(clipShader.getTexture(), clipShader);
		}

		File shadersDir = new File(dir);
		if (!shadersDir.isDirectory()) {
			System.out.println("ShaderManager: No shader dir: " + dir);
		} else {
			File shaderSources[] = shadersDir.listFiles();
			Vector shaderVector = new Vector(10, 10);

			for (int i = 0; i < shaderSources.length; ++i) {
				if (shaderSources[i].isFile()
						&& shaderSources[i].getName().endsWith(".shader")) {
					// Clearing the vector for each file makes result count only that file's
					// shaders. A result of 0 is logged as fatal and nothing from that file is
					// added.
					shaderVector.clear();
					int result = shaderCompiler.compile(shaderSources[i],
							shaderVector, false);
					if (result == 0) {
						DebugLog.fatal("Unable to load shader from: " + dir
								+ " file: " + shaderSources[i]);
					} else {
						Shader compiled = null;

						for (int j = 0; j < result; ++j) {
							compiled = (Shader) shaderVector.elementAt(j);
							// Shaders without a base texture cannot be keyed, so they are skipped.
							if (compiled.getTexture() == null) {
								DebugLog.warn("Shader \"" + compiled.getClass()
										+ "\" doesn't have a base "
										+ "texture. NOT loading.");
							} else {
								shaders.put(compiled.getTexture(), compiled);
								System.out
										.println("ShaderManager: added shader for texture: "
												+ compiled.getTexture());
							}
						}
					}
				}
			}

		}
	}
}
