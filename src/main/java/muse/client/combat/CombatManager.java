package muse.client.combat;

import java.lang.reflect.Constructor;

import muse.jni.dmgl.DmglWindow;
import muse.renderer.MediaManager;
import muse.renderer.Renderer3;
import muse.renderer.TextureManager;
import muse.util.Log;
import muse.util.PropertiesManager;
import muse.util.character.SkinManager;

/**
 * Loads the metaworld's projectile manager when combat is enabled and gives
 * access to it.
 */
public final class CombatManager {
	private MediaManager worldView;

	private TextureManager renderer;

	private SkinManager skinManager;

	private ProjectileManager projectileManager;

	/**
	 * Creates the metaworld's projectile manager if combat is enabled
	 * 
	 * @param renderer3
	 *            Renderer3 the rendering engine to be used
	 * @param worldView
	 *            MediaManager
	 * @param renderer
	 *            TextureManager
	 */
	public CombatManager(final Renderer3 renderer3,
			final MediaManager worldView, final TextureManager renderer) {
		// Both fields are set before the reflective call, because the implementation receives this
		// manager and may call getRenderer during construction.
		this.worldView = worldView;
		this.renderer = renderer;

		// With combat disabled, projectileManager stays null, and getAmmunitionFactory then throws
		// NullPointerException.
		if (PropertiesManager.getPropertiesManager().getBooleanProperty(
				"client", "enableCombat")) {
			// Read the metaworld name from the client properties
			String metaWorldName = PropertiesManager.getPropertiesManager()
					.getStringProperty("client", "metaworld");

			String combatModuleName = "media.prod." + metaWorldName;

			// For a metaworld named "alpha" this gives
			// "media.prod.alpha.combat.ProjectileManagerImpl".
			String className = combatModuleName
					+ ".combat.ProjectileManagerImpl";
			// getConstructor needs an exact match on these runtime classes. A class that does not
			// implement ProjectileManager fails the cast here, outside the try.
			projectileManager = (ProjectileManager) createInstance(className,
					new Class[] {
							DmglWindow.class,
							renderer3.getParticleManager().getClass(),
							worldView.getClass(), getClass(),
							renderer3.renderSound.getClass() }, new Object[] {
							renderer3.getWindow(),
							renderer3.getParticleManager(), worldView, this,
							renderer3.renderSound });
		}
	}

	public void setSkinManager(SkinManager manager) {
		skinManager = manager;
	}

	/**
	 * Instantiate a class using the constructor matching the given parameter
	 * types.
	 * 
	 * @param className
	 *            String the fully qualified class name
	 * @return Object the new class instance, or null if it could not be created
	 */
	private Object createInstance(final String className, Class[] classes,
			Object[] parms) {
		// On any failure the exception is logged through logFatalException, and null is returned
		// if that call returns.
		Object newInstance = null;
		try {
			Class classType = Class.forName(className);
			Constructor c = classType.getConstructor(classes);
			newInstance = c.newInstance(parms);

		} catch (Exception ex) {
			Log.logFatalException("CombatManager - Cannot load class "
					+ className, ex);
		}
		return newInstance;
	}

	/**
	 * The projectile manager's ammunition factory
	 * 
	 * @return AmmunitionFactory
	 */
	public AmmunitionFactory getAmmunitionFactory() {
		return projectileManager.getAmmunitionFactory();
	}

	/**
	 * The projectile manager
	 * 
	 * @return ProjectileManager
	 */
	public ProjectileManager getProjectileManager() {
		return projectileManager;
	}

	public SkinManager getSkinManager() {
		return skinManager;
	}

	public TextureManager getRenderer() {
		return renderer;
	}

}
