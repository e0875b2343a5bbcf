/*
 * Models a firearm-like entity that reacts to property changes ("fire", "reload", "charge", "aim",
 * "crosshair", "emitter") by firing, reloading, refilling ammunition or rebinding visuals. The
 * per-frame update drives all timed state in a fixed order: crosshair binding, flare expiry, the
 * reload phases, autofire cadence, recoil kick and recovery, then target validation. fireWeapon
 * takes projectiles from an ammunition factory and aims them with the holder's rotation or a
 * stored NPC aim target plus random spread. It places them at the muzzle and hands them to the
 * client projectile manager, the server combat manager or both. Ammunition counts are shared by
 * fireWeapon, startReload and chargeWeapon, and the autofire flags by requestTrigger, update,
 * startReload and stopAutofire. initialize must run first, because it binds the managers, sounds,
 * textures and property callbacks these paths rely on.
 */
package muse.entity;

import java.util.Random;

import muse.client.combat.ProjectileManager;
import muse.client.combat.projectile.Projectile;
import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.entity.event.InventoryEvent;
import muse.math.Vector3;
import muse.renderer.ParticleManager;
import muse.server.CombatManager;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;
import muse.util.particle.ParticleSystem;

/*
 *         ####################################################
 *         # A basic Weapon - Various types of weapons may    #
 *         # extend this class to implement additional        #
 *         # functionality.                                   #
 *         #                                                  #
 *         # Effects/FX:                                      #
 *         #                                                  #
 *         #    Recoil Effect                                 #
 *         #    Limited/Infinite Ammo and Mag Clips           #
 *         #    Laser Sight                                   #
 *         #    Reticle Scaling (scope)                       #
 *         ####################################################
 */
public abstract class WeaponBody extends AnimatedBody implements ZoomInterface
{
    /**
     * Sentinel that getCurrentClipsForDisplay returns instead of the clip count while a reload is
     * running. startReload only decrements a positive clip count, so a reload cannot drive the
     * real count to this value.
     */
    public static final int RELOADING = -1; // used in getCurrentClipsForDisplay()
    /**
     * Distance along the aim direction from the holder, or the weapon, at which ejectShell spawns
     * a spent shell.
     */
    public static final int SHELL_EJECT_DISTANCE = 42;
    public static final int PROJECTILE_DISTANCE = 60;
    /**
     * Used as the length of the shot vector before it is normalized, so its size does not change
     * the resulting direction.
     */
    public static final float MAX_RANGE = 50000.0f;
    /**
     * flareDuration value that keeps the flare on until ammunition runs out rather than timing it
     * out. nowCurrentItem switches the flare on at selection only in this mode.
     */
    public static final int INFINITE_FLARE = -1;

    /**
     * Compared against the time elapsed since reload start; once exceeded, update plays the reload
     * sound.
     */
    protected float reloadHideAnimationDuration = 0; // time to reload @ reload start
    /**
     * Subtracted from reloadDelay to find when reloadAnimationEnd fires. For example, reloadDelay
     * 2000 and 500 here start the end animation after 1500 ms.
     */
    protected float reloadShowAnimationDuration = 0; // time to reload @ reload end
    private boolean reloadSoundPending = false;
    private boolean reloadShowing = false;
    /**
     * Total time from startReload until update clears the reloading flag.
     */
    protected long reloadDelay; //milliseconds
    private long reloadStartTime;
    private boolean reloading = false;

    /**
     * Scratch buffer that sendWorldEvent fills with the weapon position.
     */
    private float[] recoilPos = new float[3];
    /**
     * Filled by fireWeapon for each projectile and read afterwards by ejectShell, so shells follow
     * the aim of the shot that ejected them.
     */
    private float[] aimAngles = new float[3];
    private float shotYaw, shotPitch;
    protected long launchTime = 0;
    
    /**
     * Stays -7 until initialize replaces it with the bind number returned by addSound.
     */
    protected int activeSoundBind = -7;
    protected int fireSoundBind = -7;
    protected int reloadSoundBind = -7;
    protected int noAmmoSoundBind = -7;
    protected int weaponChangeSoundBind = -7;

    /**
     * Set by fireWeapon when a held weapon fires with doRecoilEffect. While set, update pushes the
     * holder's first rotation component away, then hands over to recoilRecovering.
     */
    private boolean recoilPending;
    private boolean recoilRecovering;
    private long recoilStartTime;
    /**
     * Overwritten at the end of each kick with three times the kick's length, so recovery is three
     * times slower than the kick.
     */
    private long recoilDuration = 500;
    protected float recoilMaxAngle = 5f;
    private float recoilOffset;
    private float prevRecoilOffset;
    /**
     * Grows by 0.00025 each frame during a kick, drops to 0.002 when the kick ends and returns to
     * 0.004 once recovery completes.
     */
    private float recoilStep = 0.004f;
    protected boolean automatic;
    protected int maxAmmo;
    protected int roundsPerClip;
    protected int currentAmmo;
    protected int currentClips;
    protected boolean usesClips = false;
    protected int maxClips;
    /**
     * Fraction compared in isLowOnAmmo; 0.2 reports low at 20% or less of the maximum.
     */
    protected float lowAmmoThreshold = 0.2f;
    protected boolean infiniteAmmo = false;
    protected short ammoType = 0;
    /**
     * Number of projectiles each fireWeapon call tries to launch, each consuming one round.
     */
    protected short dischargeRate;
    /**
     * Minimum gap between discharges, checked by requestTrigger against launchTime and by autofire
     * against lastDischargeTime.
     */
    protected long dischargeDelay; //milliseconds
    protected String flareTexture;
    protected String flareSkin = "flare";
    protected int flareDuration = 175; // milliseconds
    private int flareBindNumber = -1;
    private int flareSkinBindNumber = -1;
    protected float aperture = 0.0f;
    protected String activeSound = "";
    protected String fireSound = "";
    protected String reloadSound = "";
    protected String noAmmoSound = "";
    protected String weaponChangeSound = "";
    private String crosshairTexture;
    private int crosshairBindNumber = -1;
    protected String scopeCrosshair;
    protected String laserTag;
    protected boolean hasLaserTag = false;
    protected int scopeCrosshairBind = -1;
    protected int laserTagBind = -1;
    private boolean crosshairChanged = false;
    protected short subType;
    protected boolean doRecoilEffect;
    /**
     * The fixed seed makes every instance draw the same sequence of spread and shell-ejection
     * angles.
     */
    private Random random = new Random(269L);
    protected ProjectileManager projectileManager;
    private CombatManager serverCombatManager;
    private Entity holder;
    private float[] holderRotation = new float[3];
    private boolean targetTracking = false;
    private boolean targetAvailable = false;
    /**
     * Zoom levels cycled by cycleZoom. It stays null unless set elsewhere, and null means zoom is
     * disabled.
     */
    protected short[] zooms = null;
    /**
     * Next index cycleZoom will show. currentZoomIndex is the level now shown, and -1 means not
     * zoomed.
     */
    private int zoomIndex = 0;
    private boolean zoomIncreasing = true;
    private int currentZoomIndex = -1;
    private Vector3 shotTransform = new Vector3();
    private Vector3 shellTransform = new Vector3();
    private float[] shellPos = new float[3];
    private boolean drawFlare;
    private int flareDistance;
    protected int[] flareOffsets = new int[]{8,-9,-50};
    /**
     * Advanced by exactly dischargeDelay per autofire shot rather than set to the current time.
     * This keeps shots on a fixed cadence and lets late frames catch up one shot per frame.
     */
    private long lastDischargeTime;
    /**
     * Set when startReload interrupts autofire, so update can restart it once the reload finishes.
     * It is cleared by stopAutofire.
     */
    private boolean autofireResume;
    private boolean autofiring;
    /**
     * When autofireLimited is set, autofireShots counts shots fired and autofiring stops once it
     * reaches autofireQuantity.
     */
    private int autofireQuantity=0, autofireShots;
    private boolean autofireLimited=false;
    /**
     * Returned by getProjectileSpeed only when the holder is of type 4.
     */
    private float projectileSpeed;

    /* --- Weapon Particle Support Members --- */
    private ParticleManager particleRenderer;
    /**
     * Handle from particleRenderer.openSystem; -7 until an emitter is opened.
     */
    private int emitterBind = -7;
    private ParticleSystem particleSystem;
    /**
     * entityPos and holderPos are scratch buffers for the weapon position and rotation in the
     * contact-point calculations. entityPos also takes the current "aim" value in
     * setNPCAimRotation.
     */
    private float[] entityPos = new float[3];
    private float[] holderPos = new float[3];
    /**
     * Name of the skin contact point used as the muzzle for projectile starts and particle
     * placement.
     */
    private String weaponTipContactName = "c_bottom";
    /**
     * Last value of the "aim" property, copied into aimAngles when the holder is of type 4.
     */
    private float[] aimTarget = new float[3]; // NPC aim target or aim angles


    public void coreInitialize(Locale pLocale)
    {
        // The base initialization runs first, then the first-person offsets are applied on top of
        // it.
        super.coreInitialize(pLocale);
        setFirstPersonViewPosition(10.0f, -25f, -28f); // for compensating for weapon model axis offset (right hand)
        setFirstPersonViewRotation(12.0f, 186f, -5f); // to align weapon model axis to player axis (right hand)
    }
 
    public void initialize()
    {
        super.initialize();

        /* --- Initialize particle support --- */
        particleRenderer = localeCore.getParticleManager();
        // The callback is registered before forceCallback so the forced notification reaches
        // processPropertyChange. That opens the particle system during initialization.
        getProperty("emitter").setCallback(this); // emitter file name
        getProperty("emitter").forceCallback();  // init particle system
        
        getProperty("aim").setCallback(this); // to watch for NPC aim target

        // Trigger repeat follows the automatic flag for the whole life of the weapon.
        setTriggerRepeat(automatic);

        // The server combat manager exists only when there is a mind. fireWeapon uses it on that
        // path for projectile creation and server copies.
        if (localeCore.hasMind())
            serverCombatManager = ((LocaleCore)localeCore.getMind()).getServerCombatManager();
 
        projectileManager = theLocale.getProjectileManager();
         // Each configured sound name is bound here; the stored bind numbers are what the play and
         // stop calls later use.
         activeSoundBind = addSound(activeSound, (byte) 4);
         fireSoundBind = addSound(fireSound, (byte) 4);
         noAmmoSoundBind = addSound(noAmmoSound, (byte) 4);
         weaponChangeSoundBind = addSound(weaponChangeSound, (byte) 4);
         reloadSoundBind = addSound(reloadSound, (byte) 4);
        // Flare textures are bound only when this locale is not the mind. Otherwise
        // flareBindNumber stays -1, which also keeps fireWeapon's flare condition false for most
        // ammunition.
        if (flareTexture != null && flareTexture.length() > 0)
            if (!localeCore.isMind()) {
                flareBindNumber = theLocale.getBoundTexture(flareTexture, 33);
                flareSkinBindNumber = theLocale.getUI().lookupServerPort(flareSkin, true);
            }
        // The scope crosshair and laser tag textures are bound only for weapons with hasLaserTag;
        // otherwise their binds stay -1.
        if (hasLaserTag)
        {
            if (scopeCrosshair != null && scopeCrosshair.length() > 0)
            {
                scopeCrosshairBind = theLocale.getBoundTexture(scopeCrosshair, 33);
            }
            if (laserTag != null && laserTag.length() > 0)
            {
                laserTagBind = theLocale.getBoundTexture(laserTag, 33);
            }
        }

        //todo:query size when size is available
        int[] loc = new int[3];
        getProperty("boundingBox").getIntArray(this, loc);
        // Half the third bounding-box component; a depth of 40 gives a flareDistance of 20.
        flareDistance = (int) (loc[2]/2.0f);

        getProperty("fire").setCallback(this);
        getProperty("reload").setCallback(this);
        getProperty("charge").setCallback(this);
        getProperty("crosshair").setCallback(this);
        // Forcing the callback sets crosshairTexture and crosshairChanged, so the next update
        // binds the crosshair texture.
        getProperty("crosshair").forceCallback(); //Must set the cross hair when loaded.
    }

    /** 
     * Called when the current skin is changed (though this base
     * version only visualizes the weapon in third person when equipped)
     */
    public void skinBound(Skin pSkin)
    {
        // After the base binding, the particle system is attached to the muzzle contact of the new
        // skin.
        super.skinBound(pSkin);

        if (pSkin != null)
            pSkin.attachTo(this, getWeaponTipContactName(), particleSystem);
    }

    public String getWeaponTipContactName() {
        return weaponTipContactName;
    }

    /**
     * Changing the name does not reattach an already attached particle system; it only affects
     * later attaches and position calculations.
     */
    public void setWeaponTipContactName(String contactName) {
        weaponTipContactName = contactName;
    }

    /** This is a callback used by the behavior engine to set the NPC target
     *  from WeaponBody (so this object can do its own 'aiming' calculations).
     */
    public void setNPCAimRotation(float[] pTargetRotation)
    {
        // The current aim is read into a scratch buffer so the property is written only when a
        // component differs. This avoids a redundant "aim" property change.
        getProperty("aim").getFloatArray(this, entityPos);

        if (pTargetRotation[0] != entityPos[0] ||
            pTargetRotation[1] != entityPos[1] ||
            pTargetRotation[2] != entityPos[2])
            setProperty(this, (byte) 5, "aim", 3, null,
                        pTargetRotation);
    }

    /** 
     * This base reset() method stops any ongoing firing, regardless
     * of subclass.  Sub classes may override this method but should
     * be sure to call super.reset().
     */
    protected void reset()
    {
        super.reset();

        // Ends autofire and its pending resume as part of every reset.
        stopAutofire(); // stop any autofire
    }

    public Entity getHolder()
    {
        return holder;
    }

    /** Used by Skin Renderer to grab the particle system and attach to the skin 
     *  at the weaponTip contact.
     */ 
    public ParticleSystem getParticleSystem() {
        // Callers get null until the particle system reports it is loaded.
        if (particleSystem != null && particleSystem.isLoaded())
            return particleSystem;
        else
            return null;
    }

    public void destroyed()
    {
        projectileManager = null; // may want to fix this!
        holder = null;

        /* --- Clean up particle support --- */
        if (particleRenderer != null)
            particleRenderer.closeSystem(emitterBind);
        particleRenderer = null;
        particleSystem = null;

        super.destroyed();
    }

    public void processEntityEvent(Event event)
    {
        // Control codes 5 and 18 and inventory actions 5 and 6 all end autofire. Every event,
        // handled or not, is then passed to the base class.
        switch (event.type) {
        case Event.CONTROL: {
            switch (((ControlEvent)event).primary) {
            case 5: {
                stopAutofire();
                break;
            }
            case 18: {
                stopAutofire();
                break;
            }
            default:
                ;//ignore
            }
            break;
        }
        case Event.INVENTORY: {
            InventoryEvent invEvent = (InventoryEvent) event;
            switch (invEvent.action) {
            case 5: {
                DebugLog.debugPrint(getEntityName() + ": I've been picked up by: " + invEvent.itemEntityId);
                stopAutofire();
                break;
            }
            case 6: {
                DebugLog.debugPrint(getEntityName() + ": I've been dropped by: " + invEvent.itemEntityId);
                stopAutofire();
                break;
            }
            default:
                ;//ignore
            }
            break;
        }
        default:
            ;//ignore
        }

        super.processEntityEvent(event);
    }

    protected void processPropertyChange(Property property, String oldValue)
    {
        // Properties are dispatched by name; the base class still receives every change after the
        // specific handling.
        String propertyName = property.getName();
        if (propertyName.equals("fire"))
        {
            fireWeapon();
        }
        else if (propertyName.equals("aim")) { // NPC aim request
            // Only stored here; the next fireWeapon call uses it as the aim when the holder is of
            // type 4.
            property.getFloatArray(this, aimTarget); // keep for the upcoming fire()
        }
        else if (propertyName.equals("reload"))
        {
            startReload();
        }
        else if (propertyName.equals("charge"))
        {
            chargeWeapon(property.getInt(this));
        }
        else if (propertyName.equals("crosshair"))
        {
            crosshairTexture = property.getString(this);
            crosshairChanged = true;
        }
        else if (propertyName.equals("emitter")) {

            if (particleRenderer != null) {
                // The previous emitter is closed before the new file named by the property is
                // opened. This keeps only one system per weapon.
                particleRenderer.closeSystem(emitterBind);
                // if exist, attach to the weapon tip if available
                updateParticleEmitter();
            }
        }

        super.processPropertyChange(property, oldValue);
    }

    private void updateParticleEmitter() {

        emitterBind = particleRenderer.openSystem(getPropertyString("emitter"));
        // The new system is reattached to the current skin here; skinBound does the same for skins
        // bound later.
        particleSystem = particleRenderer.getSystem(emitterBind);
        
        // Attach particle system to the weaponTip if skin available and weaponTip
        if (getSkin() != null) {
            getSkin().attachTo(this, getWeaponTipContactName(), particleSystem);
        }
    }

    /**
     * Chooses the start point in order of precedence. A holder's position raised to eye level
     * comes first; without a skin, the weapon position is used; otherwise the muzzle contact's
     * world position; if that contact is missing, the weapon position. For example, a holder at y
     * 100 with eye level 60 starts projectiles at y 160.
     */
    public void calcProjectileStartPosition(float[] projPos) {

        // Projectile Start location for player holder take precedent over NPC holder (hard coded)
        if (holder != null) {
            holder.getPosition(projPos);
            projPos[1] += holder.getEyeLevel();
        
            return;
        }

        if (getSkin() == null) // no skin. use weapon pos
        {
            getPosition(projPos);
            return;
        }
        
        // For a weapon without a holder, the contact's world position is computed from the
        // weapon's own position and rotation. Computing is enabled only around the call.
        ContactPoint contact = getSkin().getContactPoint(getWeaponTipContactName());
        if (contact != null) {
            // Get weapon pos
            getPosition(entityPos);
            // Get weapon rot
            getRotation(holderPos);
            // Compute position of contact point on character at current animation
            contact.enableLocationComputing(true);
            contact.computeWorldLocation2(entityPos, holderPos);
            // use the projectile store
            contact.getWorldPos(projPos);
            contact.enableLocationComputing(false);
        }
        else getPosition(projPos);

    }

    /* --- Called by Fire Weapon --- */
    public void playParticleSystem()
    {
        // If particle system and weaponTip know, you know what to do...
        if (particleSystem != null && getSkin() != null) {

            // Uses the same contact computation as calcProjectileStartPosition but moves the
            // particle system to the result in the weapon's cell before playing it. With no
            // system, skin or contact, nothing plays.
            ContactPoint contact = getSkin().getContactPoint(getWeaponTipContactName());
            if (contact != null) {
                // Get weapon pos
                getPosition(entityPos);
                // Get weapon rot
                getRotation(holderPos);
                // Compute position of contact point on character at current animation
                contact.enableLocationComputing(true);
                contact.computeWorldLocation2(entityPos, holderPos);
                // use the projectile store
                contact.getWorldPos(entityPos);
                contact.enableLocationComputing(false);

                particleSystem.setPosition(entityPos, getCellID());

                // play em up 
                particleRenderer.playSystem(emitterBind);
            }
        }
    }

    public void update(long currentTime)
    {
        // After the base update, the steps run in a fixed order; a reload that ends this frame can
        // restart autofire before the autofire step runs.
        super.update(currentTime);

        if (crosshairChanged)
        {
            // The texture is bound in update rather than in the property callback; the change flag
            // carries the request across.
            if (crosshairTexture != null && crosshairTexture.length() > 0)
                crosshairBindNumber = theLocale.bindTexture(crosshairTexture);
            crosshairChanged = false;
        }
        if (drawFlare)
        {
            // In timed mode the flare switches off flareDuration after the last fireWeapon call;
            // with 175 it shows for 175 ms.
            if (flareDuration != INFINITE_FLARE &&
                currentTime - launchTime > flareDuration)
                setDrawFlare(false);
            if (flareDuration == INFINITE_FLARE &&
                currentAmmo <= 0)
                setDrawFlare(false);
        }

        // The if/else chain advances at most one reload phase per frame. With reloadDelay 2000,
        // hide 300 and show 500: the sound plays after 300 ms, the end animation after 1500 ms,
        // and reloading ends after 2000 ms.
        if (reloading)
        {
            setDrawFlare(false);
            /*
             reload sound optionally before reload.  Always after for weapon
             delay, not just for player anim.
            */
            if (reloadSoundPending &&
                currentTime - reloadStartTime > reloadHideAnimationDuration)
            {
                reloadSoundPending = false;
                theLocale.playSound(reloadSoundBind);
                sendWorldEvent(9, 1);
            } else if (!reloadShowing &&
                (currentTime -
                 reloadStartTime > reloadDelay - reloadShowAnimationDuration))
            {
                reloadShowing = true;
                reloadAnimationEnd();
            } else
            {
                if (reloadShowing && currentTime - reloadStartTime > reloadDelay)
                {
                    reloadShowing = false;

                    reloading = false;
                    // The flare comes back after a reload only if there are rounds left.
                    setDrawFlare(currentAmmo > 0);

                    // potentially resume spitting lead after a reload
                    if (autofireResume)
                    {
                        // startAutofire resets lastDischargeTime to now, so the resumed stream
                        // waits one dischargeDelay before its first shot.
                        startAutofire();
                        autofireResume = false;
                    }
                }
            }
        }

        /*
          Fire ze missiles!
        */
        if (autofiring)
        {
            if (projectileManager != null && isInCombatCell())
            {
                // The tally is checked before firing. With a quantity of 3, the frame after the
                // third shot stops autofire and resets the count.
                if ((autofireLimited) && autofireShots == autofireQuantity)
                {//manage autofire tally
                    autofireShots = 0;
                    stopAutofire();
                }

                if (autofiring && !reloading)
                {
                    // An empty non-infinite weapon ends autofire with the no-ammo sound and event
                    // 8, and switches the flare off.
                    if (currentAmmo <= 0 && !infiniteAmmo)
                    {
                        theLocale.playSound(noAmmoSoundBind);
                        sendWorldEvent(8, 1);

                        stopAutofire();
                        setDrawFlare(false);
                    } else // else current ammo available for use
                    {
                        if (currentTime - lastDischargeTime > dischargeDelay)
                        {
                            // Frames that arrive late by several delays fire once each and advance
                            // by one delay each time. For example, with a 100 ms delay and 250 ms
                            // frames, the backlog is fired over the following frames.
                            lastDischargeTime += dischargeDelay;
                            autofireShots++;
                            // The base requestTrigger is called directly, bypassing this class's
                            // override, so autofire is not restarted. The weapon is both
                            // instigator and target.
                            super.requestTrigger(getEntityID(), getEntityID());
                        }
                    }
                }
            } else
                DebugLog.debugPrint(localeCore.getCellList()[getCellID()].name +
                               " is a no combat zone or combat is disabled.");
        }

        if (recoilPending)
        {
            // Elapsed time is measured from the shot, not from the previous frame. Each frame adds
            // step times elapsed to the offset and to the holder's first rotation component, so
            // the kick accelerates.
            float timeElapsed = currentTime - recoilStartTime;
            recoilStep += 0.00025f;
            recoilOffset += recoilStep * timeElapsed;
            if (recoilOffset < recoilMaxAngle)
            {
                holder.getRotation(holderRotation);
                holderRotation[0] -= recoilStep * timeElapsed;
                holder.setRotation(holderRotation);
            } else
            {
                holder.getRotation(holderRotation);
                // On reaching the cap, only the gap between recoilMaxAngle and the previous
                // frame's offset is applied before recovery starts.
                holderRotation[0] -= recoilMaxAngle - prevRecoilOffset;
                holder.setRotation(holderRotation);
                recoilOffset = 0;
                recoilStep = 0.002f;
                recoilPending = false;
                recoilDuration = 3*(currentTime - recoilStartTime);
                recoilRecovering = true;
                recoilStartTime = currentTime;
            }
            prevRecoilOffset = recoilOffset;
        } else if (recoilRecovering)
        {
            // Recovery is a linear fraction of recoilDuration. The rotation is moved back by the
            // change in offset since the last frame, so the total returned equals recoilMaxAngle.
            // For example, max 5 and duration 300 give an offset of 2.5 at 150 ms.
            float recoilScale = (float)
                (currentTime - recoilStartTime) / (float)recoilDuration;
            if (recoilScale < 1.0f)
            {
                recoilOffset = recoilScale * recoilMaxAngle;
                holder.getRotation(holderRotation);
                holderRotation[0] += recoilOffset - prevRecoilOffset;
                holder.setRotation(holderRotation);
            } else
            {
                holder.getRotation(holderRotation);
                holderRotation[0] += recoilMaxAngle - prevRecoilOffset;
                holder.setRotation(holderRotation);
                recoilOffset = 0;
                recoilStep = 0.004f;
                recoilRecovering = false;
            }
            prevRecoilOffset = recoilOffset;
        }
       
        // targetTracking is switched only by nowCurrentItem, for the local player's weapon.
        if (targetTracking) 
            targetAvailable = validateTarget(); 
           
    }

    protected boolean validateTarget()
    {
        // True only once a projectile manager exists, the weapon is in a combat cell, and the
        // locale's target is valid and inside a combat zone.
        boolean targetAvailable = false; 
        // only validate after startup has set the projectileManager
        if (projectileManager != null && isInCombatCell() &&
            ((LocaleBody)theLocale).getTarget().isTargetValid() &&
            ((LocaleBody)theLocale).getTarget().isTargetInCombatZone())    
        {     
            targetAvailable = true;
        }
        return targetAvailable;
    }

    public boolean isTargetAvailable()
    {
        return targetAvailable;
    }

    public boolean isAutomatic()
    {
        return automatic;
    }

    public boolean doFlare()
    {
        return drawFlare;
    }

    public int[] getFlareOffsets()
    {
        return flareOffsets;
    }

    public int getFlareBindNumber()
    {
        return flareBindNumber;
    }

    public int getFlareSkinBindNumber()
    {
        return flareSkinBindNumber;
    }

    public short getProjectileType()
    {
        return ammoType;
    }

    public int getFlareDistance()
    {
        return flareDistance;
    }

    /**
     * requestTrigger() is overridden to allow handling combat-related events
     * so they are funneled through one place.
     */
    public void requestTrigger(int instigatorEntityID, int targetEntityID)
    {
        // probably dont want to fire without ammo loaded.
        // reload may be started here, but rounds discharged only when
        // enough time has passed to allow another round to be fired.
        if (projectileManager != null && isInCombatCell())
        {
            // if reloading, dont send the event
            if (!reloading)
            {
                // Nothing fires on an empty non-infinite weapon; only the no-ammo sound and world
                // event 8 are produced.
                if (currentAmmo <= 0 && !infiniteAmmo)
                {
                    theLocale.playSound(noAmmoSoundBind);
                    sendWorldEvent(8, 1); 
                } else // else current ammo available for use
                {
                    // if automatic, begin autofiring.
                    if (!autofiring && automatic)
                    {
                        // The first trigger on an automatic weapon starts autofire, and update
                        // then produces the following shots.
                        startAutofire();
                    }
                    // Single shots are spaced by comparing the inherited currentTime against
                    // launchTime, which fireWeapon sets.
                    if (currentTime - launchTime > dischargeDelay)
                        super.requestTrigger(instigatorEntityID, targetEntityID);
                }
            }
        } else
            DebugLog.debugPrint(localeCore.getCellList()[getCellID()].name +
                           " is a no combat zone or combat is disabled.");
    }

    public void mouseReleased()
    {
        // Clearing a pending resume here keeps a finishing reload from restarting fire after the
        // trigger is released.
        if (autofiring || autofireResume)
            stopAutofire();
    }

    private void startAutofire()
    {
        autofiring = true;
        // The immediate shot comes from requestTrigger; this timestamp makes the first autofire
        // shot wait a full dischargeDelay.
        lastDischargeTime = currentTime;

        // The fire sound loops while autofiring, which is why fireWeapon skips its single-shot
        // sound in that state.
        theLocale.playSoundLoop(fireSoundBind, true);
        sendWorldEvent(7, 2); 

    }
    
    /** This can be set on detonating (and other) entities that limit the number of activations.
     */
    public final void setAutofireQuantity(int quantity) {

        // Any positive quantity enables the limit; zero or a negative value disables it. The shot
        // tally always restarts at zero.
        if (quantity >0)
            autofireLimited = true;
        else
            autofireLimited = false;

        autofireShots = 0;
        autofireQuantity = quantity;
    }

    public void stopAutofire()
    {
        // Always stops the fire loop and sends event 7 with command 4, even when autofire was not
        // running.
        theLocale.stopSound(fireSoundBind);
        sendWorldEvent(7, 4); 

        autofiring = false;
        autofireResume = false;
    }

    protected void fireWeapon()
    {
        // launchTime drives both flare expiry in update and the single-shot spacing in
        // requestTrigger.
        launchTime = theLocale.getWorldTime();
        
        // Each iteration consumes one round. The no-ammo response happens only when the weapon is
        // already empty on the first iteration. Without clips, dischargeRate 8 and 3 rounds launch
        // three projectiles, and the other iterations do nothing.
        for (short i=0;i<dischargeRate;i++)
        {
            if (currentAmmo <= 0 && !infiniteAmmo)
            {
                if (i == 0)
                {
                    setDrawFlare(false);
                    theLocale.playSound(noAmmoSoundBind);
                    sendWorldEvent(8, 1); 
                }
            } else
            {
                /*
                   Let's do some ballistics!
                */
                Projectile currentProjectile;
                // Projectiles come from the server factory when a mind exists outside standalone
                // play, otherwise from the client manager's factory.
                if (localeCore.hasMind() && !isStandAlone)
                    currentProjectile = serverCombatManager.getAmmunitionFactory().getProjectile(ammoType);
                else
                    currentProjectile = projectileManager.getAmmunitionFactory().getProjectile(ammoType);
                // A positive weapon speed overrides the factory speed; zero or less keeps the
                // projectile's own speed.
                if (getProjectileSpeed() > 0)
                    currentProjectile.currentSpeed = getProjectileSpeed();

                if (i == 0)
                {
                    if (!autofiring)
                    {
                        theLocale.playSound(fireSoundBind);
                        sendWorldEvent(7, 1); 
                    }
                    // The flare is decided once per call: it is drawn when the ammunition class is
                    // not 4 and a flare is bound, or for type 13. It is drawn only while more than
                    // one round remains.
                    if ((currentProjectile.ammoClass != 4 &&
                         flareBindNumber != -1) ||
                        currentProjectile.type == 13)
                        setDrawFlare(currentAmmo > 1); // no flare on last round
                }
                // get my location, cast proper from ammo type.
                if (holder != null)
                {
                    // Holders of type 1 aim with their own rotation and type 4 with the stored
                    // "aim" target. Other holder types keep the angles from the previous shot.
                    if (holder.isType(1)) {
                        holder.getRotation(aimAngles);
                    } else if (holder.isType(4)) {
                        aimAngles[0] = aimTarget[0];
                        aimAngles[1] = aimTarget[1];
                        aimAngles[2] = aimTarget[2];
                    }

                    currentProjectile.originator = holder;
                } else {
                    getRotation(aimAngles);
                    currentProjectile.originator = this;
                }
                if (aperture != 0)
                {
                    // Each angle gets an independent random sign and a magnitude below aperture.
                    // Aperture 2 with an aim of 90 gives a shot angle between 88 and 92.
                    float yawDelta;
                    if (random.nextFloat() > 0.5f)
                        yawDelta = aperture * random.nextFloat();
                    else
                        yawDelta = -aperture * random.nextFloat();
                    shotYaw = aimAngles[0] + yawDelta;
                    float pitchDelta;
                    if (random.nextFloat() > 0.5f)
                        pitchDelta = aperture * random.nextFloat();
                    else
                        pitchDelta = -aperture * random.nextFloat();
                    shotPitch = aimAngles[1] + pitchDelta;
                } else
                {
                    shotYaw = aimAngles[0];
                    shotPitch = aimAngles[1];
                }

                /*
                  Place the projectile at the origin of fire (via muzzle position)
                */
                calcProjectileStartPosition(currentProjectile.pos);

                currentProjectile.setStartPos(currentProjectile.pos);
                currentProjectile.setRot(shotYaw, shotPitch, 0);

                /*
                  Set projectile's travel vector
                */
                shotTransform.set(0,0,MAX_RANGE);
                // Rotating then normalizing leaves a unit direction, which is added to the
                // projectile's delta.
                shotTransform.rotateByAngles(shotYaw, shotPitch, 0);
                shotTransform.normalize();
                shotTransform.addTo(currentProjectile.delta);
                
                // Clone for Server
                if (localeCore.hasMind()) {
                    Projectile serverProjectile = serverCombatManager.getAmmunitionFactory().getProjectile(ammoType);
                    serverProjectile.cloneForServer(currentProjectile);
                    serverCombatManager.addProjectile(serverProjectile);

                    // Clone projectile on the client side for standalone play
                    if (isStandAlone)
                       projectileManager.addProjectile(currentProjectile);
                }
                else {
                    projectileManager.addProjectile(currentProjectile);
                   
                    // play inflight sound effect
                    currentProjectile.inflightSound = projectileManager.getAmmunitionFactory().getInflightSound(currentProjectile.type);
                    theLocale.playSoundLoop(currentProjectile.inflightSound, true);

                }

                // The muzzle particles play once per launched projectile, not once per call.
                playParticleSystem(); // each shot includes a muzzle flash

                if (holder != null)
                {
                    // Recoil starts only for a held weapon with doRecoilEffect, once per call;
                    // update applies it to the holder's rotation.
                    if (i == 0 && doRecoilEffect)
                    {
                        recoilStartTime = currentTime;
                        recoilPending = true;
                    }
                }

                // Ammunition class 3 ejects shells: projectile type 3 ejects one per iteration for
                // the first three iterations, and other types eject one per call.
                if (currentProjectile.ammoClass == 3)
                {
                    if (currentProjectile.type != 3)
                        {
                            if (i == 0)
                                ejectShell(currentProjectile);
                        }
                    else // shotgun
                    {
                        if (i < 3)
                            ejectShell(currentProjectile);
                    }
                }

                // handle ammo depletion/reload, if armed (and no infinite ammo).
                if (!infiniteAmmo)
                {
                    // Reaching zero requests a reload, which does nothing unless clips are used
                    // and a spare clip is left.
                    currentAmmo--;
                    if (currentAmmo == 0)
                        startReload();
                }
            }
        }
    }

    public boolean isLowOnAmmo()
    {
        // Clipped weapons compare spare clips and clipless ones compare rounds. A zero maximum
        // never reports low. maxClips 5 with 1 clip gives 0.2, which counts as low.
        if (getUsesClips())
        {
            if (getMaxClips() > 0 &&
                (float)getCurrentClips()/(float)getMaxClips() <= lowAmmoThreshold)
                return true;
        }
        else if (getMaxAmmo() > 0 &&
            (float)getCurrentAmmo()/(float)getMaxAmmo() <= lowAmmoThreshold)
            return true;
        return false;
    }

    private final void ejectShell(Projectile projectile)
    {
        Projectile projectileShell;
        // The shell projectile type is chosen from the fired projectile's type.
        if (projectile.type == 3)
            projectileShell = projectileManager.getAmmunitionFactory().getProjectile((short) 8);
        else
            projectileShell = projectileManager.getAmmunitionFactory().getProjectile((short) 9);
        projectileShell.originator = this;
                
        /*
          Try to set the direction/rotation of the spent shell as
          it is ejected with careful respect to where the muzzle
          is facing.  First figure out the position then I'll
          define the rotations used to set the shell trajectory.
        */

        shellTransform.set(0,0,1);//ejection velocity angle 
        // The shell's direction is a unit vector rotated 20 to 55 degrees below the first aim
        // angle and 90 below the second, added to the shell's delta.
        shellTransform.rotateByAngles(aimAngles[0] - (20f + 35f*random.nextFloat()), aimAngles[1] - 90, 0);
        shellTransform.addTo(projectileShell.delta);

        // The spawn point is SHELL_EJECT_DISTANCE along the aim. For a holder it is measured from
        // the holder's position raised to eye level minus a quarter of its height; eye level 60
        // and half-height 40 give a rise of 40.
        shellTransform.set(0,0,SHELL_EJECT_DISTANCE);//ejection position
        shellTransform.rotateByAngles(aimAngles);
        if (holder != null)
        {
            holder.getPosition(shellPos);
            // fudge factor moves eject spot uppish.
            shellPos[1] = shellPos[1] + holder.getEyeLevel() - holder.getHalfHeight()/2;
        } else
            getPosition(shellPos);
        shellTransform.addTo(shellPos);
        
        // Current, start and previous positions all start at the spawn point, so the shell's first
        // step begins there.
        projectileShell.pos[0] = shellPos[0];
        projectileShell.pos[1] = shellPos[1];
        projectileShell.pos[2] = shellPos[2];
        projectileShell.setStartPos(projectileShell.pos);
        projectileShell.prevPos[0] = projectileShell.pos[0];
        projectileShell.prevPos[1] = projectileShell.pos[1];
        projectileShell.prevPos[2] = projectileShell.pos[2];
        projectileShell.rot[0] = aimAngles[0];
        projectileShell.rot[1] = aimAngles[1];
        projectileShell.rot[2] = 0;

        projectileManager.addShell(projectileShell);
    }

    private void startReload()
    {
        // A reload needs clips, a spare clip and a partly used clip. With 30 rounds per clip and
        // 30 loaded, nothing happens.
        if (usesClips &&
            currentClips > 0 &&
            currentAmmo < roundsPerClip)//short-circuits if take fire then reload quickly
        {
            setDrawFlare(false);

            // turn off autofire while reloading
            if (autofiring)
            {
                // Autofire is paused and flagged to resume, so update restarts it when the reload
                // completes.
                stopAutofire();
                autofireResume = true;
            }
            reloadStartTime = currentTime;
            reloading = true;
            reloadSoundPending = true;
            reloadAnimationStart();
            // The clip is spent and the rounds refilled at once; the reloading flag alone blocks
            // firing until update ends the reload.
            currentClips--;
            currentAmmo = roundsPerClip;
        }
    }

    public void userWeaponReload()
    {        
        // Goes through the property so processPropertyChange performs startReload, like any other
        // "reload" change.
        setProperty("reload",true);
    }

    protected void chargeWeapon(int quantity)
    {
        if (usesClips)
        { // clipped weapon
            // Clips are added up to maxClips and the loaded clip is refilled. Clipless weapons add
            // rounds up to maxAmmo, so maxAmmo 100, 90 loaded and a charge of 25 give 100.
            if (maxClips - currentClips >= quantity)
                currentClips += quantity;
            else
                currentClips = maxClips;
            if (currentAmmo != roundsPerClip)
                currentAmmo = roundsPerClip; // explicit reload
        } else
        { // clipless weapon
            if (maxAmmo - currentAmmo >= quantity)
                currentAmmo += quantity;
            else
                currentAmmo = maxAmmo;
        }            
        // play reload sound
        theLocale.playSound(reloadSoundBind);
        sendWorldEvent(9, 1);
    }

    private void refillAmmo()
    {
        if (usesClips)
        {
            currentAmmo = roundsPerClip;
            currentClips = maxClips;
        } else // clipless weapon
            currentAmmo = maxAmmo;
    }

    public void setAperture(float aperture)
    {
        this.aperture = aperture;
    }

    public float getAperture()
    {
        return aperture;
    }

    public final int getCrosshairBindNumber()
    {
        //internal handling of texture management.
        return crosshairBindNumber;
    }
    public final int getScopeCrosshairBindNumber()
    {
        //internal handling of texture management.
        return scopeCrosshairBind;
    }
    public final int getLaserTagBindNumber()
    {
        //internal handling of texture management.
        return laserTagBind;
    }

    public int getCurrentClipsForDisplay()
    {
        // The display shows the RELOADING sentinel instead of a clip count during a reload.
        if (reloading)
            return RELOADING;
        return currentClips;
    }

    public int getCurrentClips()
    {
        return currentClips;
    }

    public boolean getUsesClips()
    {
        return usesClips;
    }

    public int getCurrentAmmo()
    {
        return currentAmmo;
    }

    public int getMaxAmmo()
    {
        return maxAmmo;
    }

    public int getRoundsPerClip()
    {
        return roundsPerClip;
    }

    public int getMaxClips()
    {
        return maxClips;
    }

    public boolean isReloading()
    {
        return reloading;
    }

    public boolean hasInfiniteAmmo()
    {
        return infiniteAmmo;
    }

    protected final void setSubType(short subType)
    {
        this.subType = subType;
    }

    public final short getSubType()
    {
        return subType;
    }

    /**
     * The levels go up and then back down, followed by an unzoomed step. With levels a, b and c,
     * successive calls return a, b, c, b, a and then -1, and the cycle repeats. With no levels it
     * returns 0.
     */
    public short cycleZoom()
    {
        short zoomLevel = 0;
        if (zooms != null) {
            currentZoomIndex = zoomIndex;
            if (zoomIncreasing) {
                zoomIndex ++;
                if (zoomIndex == zooms.length) {
                    zoomIncreasing = false;
                    // Stepping back two skips the top level, so the descent does not repeat it.
                    zoomIndex -= 2;
                }
            } else {
                zoomIndex--;
                // Reaching -2 means the level at index 0 was just shown on the way down, so the
                // cycle resets to unzoomed.
                if (zoomIndex == -2) {
                    zoomIncreasing = true;
                    zoomIndex = 0;
                    currentZoomIndex = -1; // reset to -1
                    zoomLevel = -1;
                    return zoomLevel;
                }
            }
            zoomLevel = zooms[currentZoomIndex];
        }
        return zoomLevel;
    }

    public final short getZoom()
    {
        // Returns 0 when zoom is disabled and -1 when unzoomed; otherwise it returns the level
        // cycleZoom last returned.
        if (zooms != null)
        {
            if (currentZoomIndex != -1)
                return zooms[currentZoomIndex];
            else
                return -1;            
        }
        else
            return 0;
    }

    public void resetZoom()
    {
        //in certain conditions such as when the reference to the holder is removed,
        //camera zoom should be reset.  This is used to guarantee that.
        zoomIncreasing = true;
        zoomIndex = 0;
        // Puts the cycle back at its start so the next cycleZoom returns the first level.
        currentZoomIndex = -1;
    }

    public boolean hasLaserTag()
    {
        return hasLaserTag;
    }

    public int getFirstPersonViewType()
    {
        return 2;
    }

    public void nowCurrentItem(boolean activated)
    {
        if (activated)
        {
            // At selection the flare is switched on only in the infinite flare mode with rounds
            // loaded.
            if (currentAmmo > 0 && flareDuration == -1)
                setDrawFlare(true);
            else
                setDrawFlare(false);

            theLocale.playSound(weaponChangeSoundBind);
            theLocale.playSoundLoop(activeSoundBind, true);
            // The holder is resolved from the parentEID property at each activation; deactivation
            // does not clear it.
            holder = localeCore.getEntity(getPropertyInt("parentEID"));

            
        } else
        {
            setDrawFlare(false);
            stopAutofire();
            theLocale.playSoundLoop(activeSoundBind, false);
        }
        
        /* --- Changes Player range on select weapon if local player is holder --- */
        if (projectileManager != null && getPropertyInt("parentEID") == localeCore.getPlayer().getEntityID()) {
            if (activated) {
                if (ammoType != 15) {
                    float weaponRange = projectileManager.getAmmunitionFactory().getProjectile(ammoType).maxDistance;
                    ((LocaleBody)theLocale).getTarget().setRange(weaponRange/100);
                }
                targetTracking = true;
            }
            else {
                ((LocaleBody)theLocale).getTarget().restoreDefaultRange();
                targetTracking = false;
            }
        }
        super.nowCurrentItem(activated);
    }


    private final void sendWorldEvent(int pEventType, int pEventCommand)
    {
        // Events are built only in standalone play or on the mind. Each is a SOUND world event
        // carrying the event type, command, subtype, cell, volume, name and weapon position.
        if (isStandAlone || theLocale.isMind())
        {
            WorldEvent event = ((LocaleCore)localeCore.getMind()).getEmptyWorldEvent(WorldEvent.SOUND, pEventType);
            event.producerEID = getEntityID();
            event.paramA = subType;
            event.paramB = getCellID();
            event.paramC = pEventCommand;
            event.paramD = getSoundVolume(); // for 3D sound
            event.paramG = getEntityName();
            event.paramH = "default";            
                        
            // this is the weapon pos
            getPosition(recoilPos);

            event.pos[0] = recoilPos[0];
            event.pos[1] = recoilPos[1];
            event.pos[2] = recoilPos[2];
                       
            ((LocaleCore)localeCore.getMind()).disperseWorldEvent(event);
        }
    }

    public String toString()
    {
        String holderName;
        if (holder != null)
            holderName = holder.getEntityName();
        else
            holderName = "WORLD";

        StringBuffer zoomStr = null;
        if (zooms != null)
        {
            zoomStr = new StringBuffer("\nZoom options: ");
            for (int i = 0; i < zooms.length; i++)
                zoomStr.append(zooms[i] + " ");
        } else
            zoomStr = new StringBuffer("\tZoom is not enabled.");

        String subclass = "Max ammo: "+ maxAmmo +
            "\tCurrent Ammo: "+currentAmmo +
            "\tAmmo type: " + ammoType +
            "\nUses clips: " + usesClips +
            "\tRounds Per Clip: " + roundsPerClip +
            "\tCurrent Clips: " + currentClips +
            "\tMax Clips: " + maxClips +
            "\nDischarge rate: " + dischargeRate +
            "\tDischarge Delay: " + dischargeDelay/1000f + //seconds 
            "\tReload Delay (seconds) " + reloadDelay / 1000f + 
            "\tAperture: " + aperture +
            "\nActive Sound: " + activeSound +
            "\tCrosshair: " + crosshairTexture +
            "\nHolder: " + holderName +
            "\tIs Low on Ammo: " + isLowOnAmmo() +
            zoomStr.toString();

        // Delays are shown in seconds by dividing the millisecond fields by 1000.
        return new String(super.toString() + "\n" + subclass);
    }


    /**
     * Returns the speed of projectiles launched from this weapon.
     * When the holder is of type 4, the speed set through
     * setProjectileSpeed() is used; otherwise the "projSpeed" property.
     */
    public float getProjectileSpeed()
    {
        if (getHolder() != null && getHolder().isType(4))
            return projectileSpeed;
        else
            return getPropertyFloat("projSpeed");
    }

    public void setProjectileSpeed(float projectileSpeed)
    {
        // Both the property and the field are set, so getProjectileSpeed returns this value
        // whichever branch it takes.
        setProperty("projSpeed",projectileSpeed);
        this.projectileSpeed = projectileSpeed;
    }

    public void cancelCurrentAnimation()
    {
        // Does nothing when there is no animation engine.
        if (getAnimationEngine() != null)
            getAnimationEngine().cancelCurrentAnimation();
    }

    /*
      Animation interaction
    */

    protected void reloadAnimationStart()
    {
        // Hook called by startReload; reloadAnimationEnd is called from update when the show phase
        // begins.
        Log.logInfo("WeaponBody: Reload start...");
    }

    protected void reloadAnimationEnd()
    {
        Log.logInfo("WeaponBody: Reload end...");
    }

    public void setDrawFlare(boolean drawFlare)
    {
        this.drawFlare = drawFlare;
    }

    public void restore()
    {
        // rebind the flare skin if a flare is used
        if (flareTexture != null && flareTexture.length() > 0)
            if (!localeCore.isMind()) {
                // Only the flare skin port is looked up again here; the flare texture bind from
                // initialize is kept, and nothing is done on the mind.
                flareSkinBindNumber = theLocale.getUI().lookupServerPort(flareSkin, true);
            }
    }
    
}
