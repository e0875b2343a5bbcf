package muse.renderer;

import java.util.Vector;

import muse.entity.AutomobileBody;
import muse.entity.BallBody;
import muse.entity.BillboardBody;
import muse.entity.ClockBody;
import muse.entity.Entity;
import muse.entity.EntityBody;
import muse.entity.JafarStaffBody;
import muse.entity.LaserCutterBody;
import muse.entity.LaserGridBody;
import muse.entity.LightBody;
import muse.entity.LightningBody;
import muse.entity.MotionDetectorBody;
import muse.entity.NPCBody;
import muse.entity.PlayerBody;
import muse.entity.PlayerMind;
import muse.entity.RealTimeDisplayBody;
import muse.entity.ScoreboardBody;
import muse.entity.VideoBody;
import muse.entity.VisibleObject;
import muse.entity.WeaponBody;
import muse.game.entity.weapon.StungunBody;
import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.math.PlaneShadowMatrix;
import muse.math.Vector3;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.PropertiesManager;
import muse.util.character.ContactPoint;
import muse.util.character.ShapeSkin;
import muse.util.character.Skin;
import muse.util.particle.ParticleSystem;
import muse.util.pool.SpatialState;
import muse.util.video.VideoPlayer;

/**
* Handles the drawing of dynamic in-game Entity objects including items, NPCs, 
* effects and players. Does not handle drawing Static objects like Walls, Geometry 
* or StaticEntities.
*
* This class sorts the transparent Entities together with the visible Particle Systems
* and draws them from back to front.
* */
public class EntityRenderer {
	
	// external references
	private RenderSettings game;
	private DmglWindow window;
	private FontRenderer textRenderer;
	private TextureManager textures;
	private ParticleManager effects;
	private ShaderManager shaderManager;
	
	// subcomponents
	private SkinRenderer skinRenderer;
	private BillboardRenderer billboardRenderer;
	private ClockRenderer clockRenderer;
	private LightningRenderer2 lightningRenderer;
	private LightSource lightRenderer;
	private TextDisplayRenderer displayRenderer;
	
	// render flags
	private boolean[] visibilityFlags = new boolean[250];
	
	// object lists
	private Vector nearbyEntities;
	private Vector transparentObjects;
	private Vector flareEntities = new Vector(2);
	private Vector particleObjects;
	private PlayerBody player;
	
	// general purpose vectors
	private float[] position = new float[3];
    private float[] rotation = new float[3];
	
    // weapon effects
    private float[] beamColor = new float[4];
    
    // shadows
	private SpatialState shadowDecal = new SpatialState();
	private float feetHeight;
	/**
	 * Entities 400 or more units above their floor cast no decal shadow.
	 */
	private static final float SHADOW_DISTANCE = 400.0f;
	private int shadowTexture;
	private float[] floorNormal = new float[3];
	private Vector3 shadowProjector = new Vector3();
	private int floorHeight;
	
	private float[] ambientLight = new float[4];
	private boolean showHealth;
	
	// wizard indicators
	private boolean showWizardNames = true;
	private float[] spinAngles = new float[3];
	private float glowPhase = 0;
	private boolean glowRising = true;
	private float spinAngle = 0;
	private static final float TWO_PI = (float)Math.PI * 2.0f;
	private long lastFrameTime = 0;
	private float frameDelta = 0;
	
	// text rendering
	private boolean showNames = true;
	private Vector3 textProjector = new Vector3();
    private float[] rotationAngles = new float[3];
	/**
	 * Names are drawn only within this distance of the main view.
	 */
	private static final int NAME_DISTANCE = 500;
	/**
	 * Starts at 64 characters and grows when a longer name has to be drawn.
	 */
	private char[] nameBuffer = new char[64];
	
	// render modes
	private static final int MODE_OFF = 0;
	private static final int MODE_SELF = 1;
	private static final int MODE_OTHERS = 2;
	
	
	// remember the camera 
	private float[] cameraPosition = new float[3];
	private float[] cameraRotation = new float[3];
	private float[] objectPosition = new float[3];
	
	// mirrors
	private Vector mirrorEntities = new Vector();
	
	// lights
	private Vector lightSources = new Vector();
	
	// health bar
	private int healthBarTexture = -1;
	private int healthFrameTexture = -1;
    private long currentTime;
    

    
    public EntityRenderer(RenderSettings game, DmglWindow window, TextureManager textures,
                          ParticleManager effects, 
                          FontRenderer textRenderer, boolean showHealth) {
    	// acquire references
    	this.game = game;
    	this.window = window;
    	this.textRenderer = textRenderer;
    	this.textures = textures;
    	this.effects = effects;
    	this.showHealth = showHealth;
    	
    	// create worker objects
    	skinRenderer = new SkinRenderer(this.game, this.window);
    	billboardRenderer = new BillboardRenderer(this.window);
    	clockRenderer = new ClockRenderer(this.window, textRenderer);
    	lightningRenderer = new LightningRenderer2(this.window);
    	lightRenderer = new LightSource(this.window);
    	displayRenderer = new TextDisplayRenderer(this.window, textRenderer, textures);
    	
    	// create worker vectors
    	nearbyEntities = new Vector(20);
    	transparentObjects = new Vector(20,10);
    	particleObjects = new Vector(3);
    	
    	// set flags
    	skinRenderer.setInterpolation(PropertiesManager.getPropertiesManager().getBooleanProperty("client","interpolation"));
    }
    
    
    /**
    * Hands over the shader manager and loads the textures used by this renderer.
    */
    void initialize(ShaderManager shaderManager) {
    		this.shaderManager = shaderManager;
    		skinRenderer.setShaderManager(this.shaderManager);
    		
    		// acquire textures
    		shadowTexture = textures.lookupInt("misc/shadow.png", 32);
    		
    		// Without showHealth the bar textures stay -1.
    		if (showHealth) {
	    		healthBarTexture = textures.lookupInt("interface/healthindicator/health.jpg", 48);
	    		healthFrameTexture = textures.lookupInt("interface/healthindicator/frame.png", 48);
    		}
    }
    
    
    /**
     * Clear the various render lists of this renderer.
     * */
    
    void clearRenderLists(boolean isConsoleActive) {
    
        // Both branches empty the same four lists. Only the second also drops the player, which
        // setPlayer must then restore.
        if(isConsoleActive){
            // keep the player reference
            particleObjects.clear();
            nearbyEntities.clear();
            transparentObjects.clear();
            flareEntities.clear();
        } else {
            // clear everything, including the player reference
            particleObjects.clear();
            nearbyEntities.clear();
            transparentObjects.clear();
            flareEntities.clear();
      		player = null;            
        }
    }
    
    
    /**
     * Answers the skin renderer worker object.
     */
    public SkinRenderer getSkinRenderer() {
    	return skinRenderer;
    }
    
    
    /**
     * Build a list of the bodies of all visible light entities.
     */
    Vector collectLightSources(Vector entities) {
    		// Visibility is tested against the main view's frustum, not a passed view.
    		Frustum transform = game.getView().getTransform();
    		lightSources.clear();

    		// separate the visible lights from the render list
    		int count = entities.size();
    		for (int i=0; i<count; i++) {
    			Entity e = (Entity)entities.elementAt(i);
    			if (e.isType(16777216)) {		
    				e.getPosition(position);
    				if (transform.isPointVisible(
    					position[0],position[1],position[2], e.getSphereRadius()))
    				{
    					lightSources.addElement(e.getBody());
    				}
    			}
    		}
    		
    		// This is the shared vector, refilled on the next call, and it holds bodies rather
    		// than entities.
    		return lightSources;
    }
    
    
    /**
     * Build a list of all visible mirror entities in the World.
     */
    Vector collectMirrors(Vector entities) {
    		
    		Frustum transform = game.getView().getTransform();
    		mirrorEntities.clear();
    		
    		// separate the mirrors from the render list
    		int count = entities.size();
    		for (int i=0; i<count; i++) {
    			Entity e = (Entity)entities.elementAt(i);
    			if (e.isMirror()) {
    				e.getPosition(position);
    				if (transform.isPointVisible(
    					position[0],position[1],position[2], e.getSphereRadius()))
    				{
    					mirrorEntities.addElement(e);
    				}
    			}
    		}
    		
    		// This is the shared vector, refilled on the next call.
    		return mirrorEntities;
    }
    
    
    /**
     * Create a stencil mask for drawing a mirror.
     * */
    
    void drawMirror(Entity mirror) {
    		// With color writes off, drawing the mirror changes only the stencil and not the
    		// picture.
    		window.colorMask(false, false, false, false);
    		window.enable(GL.GL_STENCIL_TEST);
    		window.stencilFunc(GL.GL_ALWAYS, 1, 1);
    		window.stencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_REPLACE);
    	
    		window.disable(GL.GL_DEPTH_TEST);
    		drawEntity(mirror);
    		window.enable(GL.GL_DEPTH_TEST);

    		window.colorMask(true, true, true, true);
    		// This second stencil setup stays in force after return, and the stencil capability
    		// enabled above is not turned off here. The caller has to reset both.
    		window.stencilFunc(GL.GL_EQUAL, 1, 1);
    		window.stencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
    }
    
    
    /**
     * Draw all the particle systems and Entities in the World.
     */
    

	public void renderScene(Vector nonStaticEntities, RenderState currentView) {
		
        // in order to properly draw the transparent objects, we need to sort them by distance
        // and draw those which are furthest away from the camera first
        boolean sorted = false;
        int winner = -1;
        int localCounter = 0;
        
        Frustum transform = currentView.getTransform();
         
		// These lists are rebuilt on every call. drawNames, drawHealthBars, drawShadows and
		// drawFlares read what this call left, so they must run after it in the same frame.
		nearbyEntities.clear();
		transparentObjects.clear();
		particleObjects.clear();
		flareEntities.clear();
		
		// designate the player camera
		currentView.getPosition(cameraPosition);
	
		// The viewing entity must not be null. Every other entity is compared to it by ID, and it
		// is drawn by itself below.
		Entity player = currentView.getEntity();
		int count = nonStaticEntities.size();
		for (int i=0; i<count; i++) {
			Entity e = (Entity)nonStaticEntities.elementAt(i);
			
			// drop uninitialized entities and the viewing entity
            if(e.isInitialized() && player.getEntityID() != e.getEntityID()) {
            	// The entity is skipped only when all three hold: it is outside the frustum, its
            	// visibility radius is not negative, and it is at least that radius away. A
            	// negative radius, or being closer than the radius, keeps it drawn even outside
            	// the frustum.
            	e.getPosition(position);                
                
            	// ignore unviewable entities
                if(!transform.isPointVisible(position[0],position[1],position[2], e.getSphereRadius()) 
                	&& e.getVisibilityRadius() >= 0
                	&& !(e.getVisibilityRadius() > game.getView().distanceTo(e))) {
                    e.setIsRendered(false);
                } else {
                    e.setIsRendered(true);

                    // Pulsating entities get their opacity from the wave before the transparency
                    // test below, so the new value decides which pass draws them.
                    if (e.isPulsating()) {
                    	e.setOpacity(e.getWave().getValue());
                    }
                    
                    // store persons
                    if (e.isType(5)) {
                    	nearbyEntities.addElement(e);
                    }
                    
                    // transparent objects are drawn later, sorted by distance
                    if(e.isTransparent()) {
                    	transparentObjects.addElement(e);
                    } else {
					   drawEntity(e);
					}
                }
            }
        }
        
        // draw the viewing entity separately
		if (!player.isTransparent() && !player.isHidden()) {
			// With shaders, the viewing entity is drawn only for the main view. MODE_SELF always
			// draws it, MODE_OTHERS draws it only while the view is visible, and any other mode
			// skips it. Without shaders it is always drawn.
			if (game.supportsShaders()) {
				if (currentView == game.getView()) {
					switch (game.getRenderMode()) {
						case MODE_SELF: 	drawEntity(player); break;
						case MODE_OTHERS:
							if (currentView.isVisible()) {
							  drawEntity(player); 
							}
							break;
					}
				}
			} else {
				drawEntity(player); 
			}
		}
		
        // advance the animation clocks
        updateAnimation();

        // add the visible particle systems to the transparent objects
        // so that they are sorted along with the transparent entities
        if(effects.getParticleDensity() > 0.0f) {
            Vector activeSystems = effects.getActiveSystems(); 
            // this.player is the field set by setPlayer, not the local viewing entity above. After
            // clearRenderLists(false) it is null, so setPlayer must run again before a frame with
            // particles enabled.
            Entity item = this.player._getCurrentItem();
            ParticleSystem playerSystem = null;
            
            if(item != null && item.isType(256)) {
                playerSystem = ((WeaponBody)item).getParticleSystem();
            }
              
            count = activeSystems.size();
            for(int i=0;i<count; i++){
            	VisibleObject ps = (VisibleObject)activeSystems.elementAt(i);
                boolean ok = true;
                
                ps.getPosition(objectPosition);
				
                // In render mode 3 the particle system of the player's current weapon is left out
                // of the scene.
                if(game.getRenderMode() == 3 && ps == playerSystem) {
                    ok = false;
				}
                
                if(ok&&transform.isPointVisible(objectPosition[0],objectPosition[1],objectPosition[2], ps.getSphereRadius())) {
                    particleObjects.addElement(ps);
                }
            }

            int psCount = particleObjects.size();

            transparentObjects.ensureCapacity(transparentObjects.size() + psCount);

            for(int i=0;i<psCount; i++) transparentObjects.addElement(particleObjects.elementAt(i));
        }
 
		// render the transparent objects from back to front
        currentView.getRotation(cameraRotation);
        // Particle systems and billboards are given this adjusted rotation: pitch negated and yaw
        // turned half a circle. For example, a yaw of 30 becomes 210.
        cameraRotation[0] = -cameraRotation[0];
        cameraRotation[1] += 180;
        
        // visibilityFlags holds one slot per transparent entity or particle system, and it is
        // grown here when a frame has more of them than it can hold.
        count = transparentObjects.size();
        if (visibilityFlags.length < count) visibilityFlags = new boolean[count];
        for(localCounter = 0;localCounter < count; localCounter++) visibilityFlags[localCounter] = false;

        // draw the objects farthest away from the camera first
		while(!sorted) {
			sorted = true;
			float largest = -100000f;
			
			for(int j = 0; j < count; j++) {
				if(visibilityFlags[j] == false) {
					VisibleObject transparentObject = (VisibleObject)transparentObjects.elementAt(j);
					
					// Distances are always taken from game.getView(), not currentView, so the
					// back-to-front order follows the main view even when another view is being
					// rendered.
					float dist = game.getView().distanceTo(transparentObject);
					if(dist > largest){
						largest = dist;
						winner = j;
					}
				}
			}
			// winner is reset after each draw, so a round that finds no unmarked object leaves it
			// at -1 and sorted stays true.
			if(winner != -1) {
			    VisibleObject object = (VisibleObject)transparentObjects.elementAt(winner);
			    
				int objectId = object.getVisibleObjectType();
				if(objectId == 1){
					drawEntity((Entity)object);
				} else {
					// anything else is a particle system
					effects.getParticleRenderer().render((ParticleSystem) object,cameraRotation, false);
				}

				sorted = false;
				visibilityFlags[winner] = true;
				winner = -1;
			}
		}

		// draw the viewing entity last if it is transparent
		if (player.isTransparent() && !player.isHidden()) {
		
			if (game.supportsShaders()) {
				
				if (currentView == game.getView()) {
					switch (game.getRenderMode()) {
						case MODE_SELF: drawEntity(player); break;
						case MODE_OTHERS: 	
							if (currentView.isVisible()) {
								drawEntity(player); 
							}
							break;
					}
				}
			} else {
				drawEntity(player); 
			}
		}
    }
	
	
    /**
    * Advances the wizard indicator animation by the time passed since the last frame.
    */
    
    private void updateAnimation() {
        // The first call only records the time. After that frameDelta is in seconds, for example
        // 1016 ms minus 1000 ms gives 0.016, and the spin angles advance by 30, 0.3 and 70 per
        // second. If setTime is never called, nothing moves.
        if(lastFrameTime > 0) {
            frameDelta = (float)(currentTime-lastFrameTime)/1000;
            spinAngles[0] += 30 * frameDelta;
            spinAngles[1] += .3 * frameDelta;
            spinAngles[2] += 70 * frameDelta;
            
            // The glow steps by 0.02 per frame, not per second, so its speed follows the frame
            // rate. From 0 it passes 1 after 51 frames, then falls for 42 frames to about 0.18 and
            // snaps back to 0.
            if(glowRising) {
                glowPhase += 0.02f;
                if(glowPhase > 1) glowRising = false;
            } else {
                glowPhase -= 0.02f;
                if(glowPhase < 0.2f) {
                    glowPhase = 0;
                    glowRising = true;
                }
            }
            
            // spinAngle is in radians and grows by pi per second, one full circle every two
            // seconds, and is wrapped back into the range 0 to two pi.
            spinAngle = (spinAngle + (float)(Math.PI * frameDelta));
            if(spinAngle > TWO_PI) spinAngle -= TWO_PI;
        }
        
        // reset the frame clock
        lastFrameTime = currentTime;
    }
    
    
    /**
    * Render the Skin of the given Entity, if there is one.
    */
    
    private void drawSkin(Entity entity) {
        if (entity == null) return;
        skinRenderer.renderEntity(entity);
    }
    
    
    
    /**
    * Applies the attached object's contact point to the 
    * given parent Skin using the given parent contact point,
    * then renders the attached Entity.
    */
    
    private void drawAttachedEntity(Entity attacher, Entity attached, ContactPoint parentContact) {
        if(attached.isInitialized() == false) {
            DebugLog.debugPrint("RenderEntity: trying to render a non-initialized attached entity: " + attached.getEntityName() + " parent: " + attacher.getEntityName());
            return;
        }
        
        if(attached.isHidden() == true) return; 
        
        Skin parentSkin = attacher.getSkin();
        Skin attachedSkin = attached.getSkin();

        // both the skins should exist
        if(parentSkin == null || attachedSkin == null){
            return;
        }
        
        window.pushMatrix();
        
        // apply the transformations of the parent object's contact point
        window.translate(parentContact.localPos[0], parentContact.localPos[1], parentContact.localPos[2]);
        window.rotate(parentContact.localRot[1],0.0,1.0,0.0); // y axis
        window.rotate(parentContact.localRot[0],1.0,0.0,0.0); // x axis
        window.rotate(parentContact.localRot[2],0.0,0.0,1.0); // z axis
        
        ContactPoint attachedContact = parentContact.attachedObjectContact;
        
        // These rotations undo the child's own contact in exactly the reverse order, z, x, y and
        // then the translation, so the child's mount point lands on the parent's contact point.
        // The order has to mirror the parent's y, x, z order above.
        if(attachedContact != null) {
            // apply the child's own reverse transformations (relative to it's mount point)
            window.rotate(-attachedContact.localRot[2],0.0,0.0,1.0);
            window.rotate(-attachedContact.localRot[0],1.0,0.0,0.0);
            window.rotate(-attachedContact.localRot[1],0.0,1.0,0.0);
            window.translate(-attachedContact.localPos[0], -attachedContact.localPos[1], -attachedContact.localPos[2]);
        }
        
        skinRenderer.renderEntity(attached);

        // remember the carriers of weapons with flares
        if(attached.isType(256)){
            // Carriers are only collected here. Their flares are drawn by drawFlares after the
            // scene, and the list is cleared when the next renderScene starts.
            if(((WeaponBody)(attached.getBody())).doFlare()) {
                attached.getAmbientLight(ambientLight);
                
                // don't draw the flare unless it is sufficiently bright
                if(ambientLight[3] > .05f) {
                    flareEntities.addElement(attacher);
                }
            }
        }
        
        window.popMatrix();
    }
    

    // render the flares of the weapons carried by the remembered entities
    void drawFlares() {
        // Each carrier's transform is rebuilt here the same way drawEntity builds it, so flares
        // line up with the weapons drawn earlier.
        int count = flareEntities.size();
        for(int i = 0; i < count; i++) {
            Entity parent = (Entity)flareEntities.elementAt(i);
            parent.getPosition(position);
            parent.getRotation(rotation);
            
            float xTilt = parent.isType(5) ? 0 : rotation[0]; 

            window.pushMatrix();
            
            // change the lighting value used for this entity
            if(parent.getHoverFactor() != -1) game.setBrightness(parent.getHoverFactor());
    
            // move to the carrier's position and orientation
            window.translate(position[0], position[1], position[2]); 
            
            window.rotate(rotation[1],0.0f,1.0f,0.0f); 
            window.rotate(xTilt,1.0f,0.0f,0.0f);
            window.rotate(rotation[2],0.0f,0.0f,1.0f); 
            
            // draw the flares of the attached entities at their contact points
            Skin skin = parent.getSkin();
            if(skin != null) {
				 int contactCount = skin.getContactPointCount();
				 
				 for(int j = 0; j < contactCount; j++) {
					    ContactPoint parentContact = skin.getContactPoint(j);
					    
					    if(parentContact.attachedObject != null && parentContact.attachedObject.getVisibleObjectType() == 1) {
							drawWeaponFlare((Entity)parentContact.attachedObject, parentContact);
						}
				 }
            }
            
            window.popMatrix();
        }
    }
    
    // draws the flare of a weapon at the given contact point, and the electric arc of a stun gun
    private void drawWeaponFlare(Entity weapon, ContactPoint parentContact) {
        Skin skin = weapon.getSkin();
        if(skin == null) return;
        
        window.pushMatrix();
       
        // apply the transformations of the parent object's contact point
        window.translate(parentContact.localPos[0], parentContact.localPos[1], parentContact.localPos[2]);
        // This must match the transform in drawAttachedEntity, or the flare drifts off the weapon.
        window.rotate(parentContact.localRot[1], 0.0, 1.0, 0.0); // y axis
        window.rotate(parentContact.localRot[0], 1.0, 0.0, 0.0); // x axis
        window.rotate(parentContact.localRot[2], 0.0, 0.0, 1.0); // z axis
        
        ContactPoint attachedContact = parentContact.attachedObjectContact;
        if(attachedContact != null) {
            // apply the child's own reverse transformations (relative to it's mount point)
            window.rotate(-attachedContact.localRot[2],0.0,0.0,1.0);
            window.rotate(-attachedContact.localRot[0],1.0,0.0,0.0);
            window.rotate(-attachedContact.localRot[1],0.0,1.0,0.0);
            window.translate(-attachedContact.localPos[0], -attachedContact.localPos[1], -attachedContact.localPos[2]);
        }
        
        if(weapon.isType(256)){
            WeaponBody w = (WeaponBody)weapon.getBody();
            
            // drawFlare translates without pushing, so when it draws, the electrode transform
            // below is applied on top of that offset.
            drawFlare(w.getFlareDistance(), w.getFlareBindNumber(), w.getFlareSkinBindNumber());
            
            // the stun gun draws an electric arc from its electrode
            if(w.getSubType() == 8) {
                ContactPoint electrodeContact = skin.getContactPoint("c_electrode");
                
                if(electrodeContact != null) {
                    StungunBody stungun = (StungunBody)w;
                    
                    window.translate(electrodeContact.localPos[0], electrodeContact.localPos[1], electrodeContact.localPos[2]);
                    window.rotate(electrodeContact.localRot[1],0.0,1.0,0.0); // y axis
                    window.rotate(electrodeContact.localRot[0],1.0,0.0,0.0); // x axis
                    window.rotate(electrodeContact.localRot[2],0.0,0.0,1.0); // z axis
                    
                    drawBeamCross(stungun.getTextureBindNumber(), 7, 2);
                } else {
                    Log.logWarning("RenderEntity - Error drawing electric arc for stun gun " + weapon.getEntityName() + ".  The skin does not have a contact point called 'c_electrode'.");
                }
            }
        } 
        
        window.popMatrix();
    }
    
    
    
    /**
     * Draws two intersecting planes along the z axis with the given texture mapped on to them.
     * */
    private void drawBeamCross(int textureBindNumber, int displaySize, int beamWidth) {
        // The two crossed planes keep the beam visible from any side around the z axis. The states
        // changed here are put back at the end.
        window.disable(GL.GL_CULL_FACE);

        // additive blending
        window.enable(GL.GL_BLEND);
        window.blendFunc(GL.GL_ONE, GL.GL_ONE);
        window.bindTexture(GL.GL_TEXTURE_2D, textureBindNumber);

        window.begin(GL.GL_TRIANGLES);
        
        // draw vertical axial plane...
        window.texCoord(0,0); window.vertex(0, -beamWidth, 0);
        window.texCoord(1,0); window.vertex(0, -beamWidth, displaySize);
        window.texCoord(0,1); window.vertex(0, beamWidth, 0);

        window.texCoord(1,0); window.vertex(0, -beamWidth, displaySize);
        window.texCoord(1,1); window.vertex(0, beamWidth, displaySize);
        window.texCoord(0,1); window.vertex(0, beamWidth, 0);

   
        // draw horizontal transverse plane...
        window.texCoord(0,0); window.vertex(beamWidth, 0, 0);
        window.texCoord(1,0); window.vertex(beamWidth, 0, displaySize);
        window.texCoord(1,1); window.vertex(-beamWidth, 0, displaySize);
     
        window.texCoord(0,0); window.vertex(beamWidth, 0, 0);
        window.texCoord(1,1); window.vertex(-beamWidth, 0, displaySize);
        window.texCoord(0,1); window.vertex(-beamWidth, 0, 0);

        window.end();
		
        window.disable(GL.GL_BLEND);
        window.blendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		window.enable(GL.GL_CULL_FACE);
    }
    
    
    /**
    * Renders an Entity instance's skin and the entities
    * attached to it.
    */
    public void drawEntity(Entity entity) {
        if(entity == null){
            DebugLog.fixme("RenderEntity - drawEntity - null pointer for an entity. EntityTable screwed up!");
        }
        
        // Only uninitialized entities return early. Everything else is drawn from the entity's
        // body.
        if(entity.isInitialized() == false) {
            DebugLog.debugPrint("RenderEntity - drawEntity - trying to render a non-initialized entity: " + entity.getEntityName());
            return;
        }
        
        Entity body = entity.getBody();
        
        body.getPosition(position);
        body.getRotation(rotation);
        
        // Brightness set from the hover factor is not restored afterwards, so it carries over to
        // whatever is drawn next.
        window.pushMatrix();
        
        // change the lighting value used for this entity
        if(body.getHoverFactor() != -1) game.setBrightness(body.getHoverFactor());
        
        // persons are not tilted around the x axis
        float xTilt = body.isType(5) ? 0 : rotation[0]; 
        
        // The translation comes first, then the y, x and z rotations. The branches below are
        // tested in order and the first type that matches wins.
        window.translate(position[0], position[1], position[2]);
        
        window.rotate(rotation[1],0.0f,1.0f,0.0f); 
        window.rotate(xTilt,1.0f,0.0f,0.0f);
        window.rotate(rotation[2],0.0f,0.0f,1.0f); 

        // draw the entity, depending upon what type it is        
        if(body.isType(128)) {
            try {
            	skinRenderer.renderEntity(body);
            } catch(Exception e) {
                DebugLog.warnWithException("Error drawing Entity's " + body.getEntityName() + " skin.",e);
            }
            
            BillboardBody billboard = (BillboardBody)body;
            if(billboard.isActive()) {
                billboardRenderer.render(billboard, cameraRotation);
            }
        } else if(body.isType(16384)) {
            try {
            	skinRenderer.renderEntity(body);
            } catch(Exception e) {
                DebugLog.warnWithException("Error drawing Entity's " + body.getEntityName() + " skin.",e);
            }
            clockRenderer.update((ClockBody)body);
        } else if(body.isType(32)) {
            boolean isDetecting = ((MotionDetectorBody)body).isMotionDetectorVisible();
			if(((MotionDetectorBody)body).isMotionDetectorActive() == true && (game.isDebug() || isDetecting)) {
                try {
                	skinRenderer.renderEntity(body);
                } catch(Exception e) {
                    DebugLog.warnWithException("Error drawing Entity's " + body.getEntityName() + " skin.",e);
                }
            }
        } else if(body.isType(131072)) {
            // dynamic light source
        	lightRenderer.setLight((LightBody)body);
        } else if(body.isType(65536)) {
        	lightningRenderer.renderLightning((LightningBody)body);
        } else if(body.isType(4194304)) {
            // scoreboard display
            try {
            	skinRenderer.renderEntity(body);
            } catch(Exception e) {
                DebugLog.warnWithException("Error drawing Entity's " + body.getEntityName() + " skin.",e);
            }

        	displayRenderer.drawScoreboard((ScoreboardBody)body);
        } else if(body.isType(262144)) {
            try {
            	skinRenderer.renderEntity(body);
            } catch(Exception e) {
                DebugLog.warnWithException("Error drawing Entity's " + body.getEntityName() + " skin.",e);
            }
			
            displayRenderer.drawRealTimeDisplay((RealTimeDisplayBody)body);
        } else if(body.isType(8)) {
            // a laser grid
            try {
            	skinRenderer.renderEntity(body);
            } catch(Exception e) {
                DebugLog.warnWithException("Error drawing Entity's " + body.getEntityName() + " skin.",e);
            }
			
            // draw the beam if active
            LaserGridBody laserGrid = (LaserGridBody)body;
            if(laserGrid.isActive()) {
            	drawLaserBeam(laserGrid.getLaserBeamBindNumber(),
						  laserGrid.getLaserBeamLength(),
						  laserGrid.getLaserBeamColor(),
						  laserGrid.getLaserBeamHalfWidth());
            }
         } else if(body instanceof LaserCutterBody) {
            try {
            	skinRenderer.renderEntity(body);
            } catch(Exception e) {
                DebugLog.warnWithException("Error drawing Entity's " + body.getEntityName() + " skin.",e);
            }
			
            // draw the beam if active
            LaserCutterBody laserCutter = (LaserCutterBody)body;
            if(laserCutter.isActive()) {
                drawLaserBeam(laserCutter.getLaserBeamBindNumber(),
                              laserCutter.getLaserBeamLength(),
                              laserCutter.getLaserBeamColor(),
                              laserCutter.getLaserBeamHalfWidth());
            }
        } else if(body instanceof JafarStaffBody) {
            // laser beam drawn from the staff
            try {
            	skinRenderer.renderEntity(body);
            } catch(Exception e) {
                DebugLog.warnWithException("Error drawing Entity's " + body.getEntityName() + " skin.",e);
            }
        	
            JafarStaffBody beamStaff = (JafarStaffBody)body;
            if(beamStaff.displayBeam()) {
                // undo the rotation of the staff
                body.getRotation(rotation);
                
                // Undoing the rotation in reverse order lines the axes up with the world at the
                // staff's position. This makes the 48-unit move go straight up whatever the
                // staff's tilt.
                window.rotate(-rotation[2],0.0f,0.0f,1.0f); 
                window.rotate(-rotation[0],1.0f,0.0f,0.0f); 
                window.rotate(-rotation[1],0.0f,1.0f,0.0f); 
                
                // move up to the tip of the staff
                window.translate(0.0f,48.0f,0.0f);
                
                // apply the beam's own orientation
                float[] beamRot = beamStaff.getBeamRotation();
                
                window.rotate(beamRot[1],0.0f,1.0f,0.0f); 
                window.rotate(beamRot[0],1.0f,0.0f,0.0f); 
                window.rotate(beamRot[2],0.0f,0.0f,1.0f); 
                
                drawLaserBeam(beamStaff.getLaserBeamBindNumber(),
                              beamStaff.getLaserBeamLength(),
                              beamStaff.getLaserBeamColor(),
                              beamStaff.getLaserBeamHalfWidth());
            }
        } else if(body instanceof BallBody) {
            // draw the ball
            try {
            	skinRenderer.renderEntity(body);
            } catch(Exception e) {
                DebugLog.warnWithException("Error drawing Entity's " + body.getEntityName() + " skin.",e);
            }
        	
            // draw guide lines along the ball's predicted trajectory
            BallBody ball = (BallBody)body;
            if(ball.drawLines()) {
                if(PropertiesManager.getPropertiesManager().getBooleanProperty("client","_renderGuideLines") == true) {
                    // go through the list of collision points and draw lines
                    // from one to another
                    int lastCollisionPoint = 5;
                    float[] back = null;
                    float collisionPoint[] = null;
                    
                    // Up to five segments are drawn. The first runs from the ball to collision
                    // point 0, and each later one runs from point k-1 to point k. Drawing stops at
                    // the first segment of zero length.
                    for(int k = 0; k < lastCollisionPoint; k++) {
                        
                        if(k == 0) { // this is the first coordinate
                            body.getRotation(rotation);
                            
                            window.rotate(-rotation[2],0.0f,0.0f,1.0f);
                            window.rotate(-rotation[0],1.0f,0.0f,0.0f);
                            window.rotate(-rotation[1],0.0f,1.0f,0.0f);
                            
                            // move back to the world origin
                            window.translate(-position[0],-position[1],-position[2]);
                            // back points at the shared position array, so nothing may refill
                            // position while the first segment is built.
                            back = position;
                            collisionPoint = ball.getCollisionPoint(k);
                        } else {
                            // undo the previous segment's transformation
                            window.rotate(-rotationAngles[1],0.0f,1.0f,0.0f);
                            window.translate(-back[0],-back[1],-back[2]);
                            
                            collisionPoint = ball.getCollisionPoint(k-1);
                            back = collisionPoint;
                            collisionPoint = ball.getCollisionPoint(k); 
                        }
                        
                        float segmentEnd[] = collisionPoint;
                        float segmentStart[] = back;
                        
                        // calculate a directional vector between the two absolute positions
                        textProjector.setBetween(segmentStart,segmentEnd);
                        
                        textProjector.toAngles(rotationAngles);
                        
                        float segmentLength = textProjector.length();
                        if(segmentLength > 0) {
                            window.translate(back[0], back[1], back[2]);
                            window.rotate(rotationAngles[1],0.0f,1.0f,0.0f);
                            
                            // the color shifts from red towards blue along the trajectory
                            beamColor[0] = 1.0f - (0.1f * k);
                            beamColor[1] = 0.0f;
                            beamColor[2] = 0.1f * k;
                            beamColor[3] = 1.0f;
                            
                            // The length is rounded to the nearest unit, for example 99.6 becomes
                            // 100. The color goes from pure red at k=0 to (0.6, 0, 0.4) at k=4.
                            drawLaserBeam(TextureManager.getWhiteTextureId(), (int)(segmentLength+.5f), beamColor, 2);
                        } else {
                            break;
                        }
                    }
                }
            }
        } else {
            try {
                if(body.isType(32768)) {
                    // The video frame is copied before the skin is drawn, so the skin shows the
                    // newest frame.
                    updateVideoTexture((VideoBody)body);
                }
                
                skinRenderer.renderEntity(body);
                
                if(body.isType(268435456)) {
					
                    // draw the children of this automobile as well
                    AutomobileBody driving = (AutomobileBody)body.getBody();
                    // Children are drawn while this body's transform is still pushed, so each
                    // child's position and rotation apply on top of it.
                    int numChildren = driving.getChildCount();
					
                    for(int i = 0; i < numChildren; i++) {
                        drawEntity(driving.getChild(i));
                    }
                }
				
                // draw the wizard indicator above the entity
                if(game.isFullscreen() == false && showWizardNames == true) {
                    if(body.isWizard() && !body.isType(2097152)) {
                        drawWizardIndicator(body);
					}
                }
            } catch(Exception e) {
                DebugLog.warnWithException("Error drawing Entity's " + body.getEntityName() + " skin.",e);
            }
        }
        
        // draw any transporters
        drawSkin(body.getTransportation());
        
        // render any objects attached to a contact point
        Skin skin = body.getSkin();
        // Only attached objects of visible object type 1 are treated as entities and drawn at
        // their contact points.
        if(skin != null) {
            int contactCount = skin.getContactPointCount();
            for(int j = 0; j < contactCount; j++) {
                ContactPoint contact = skin.getContactPoint(j);
                if(contact.attachedObject != null && contact.attachedObject.getVisibleObjectType() == 1) {
                    drawAttachedEntity(body, (Entity)contact.attachedObject, contact);
                }
            }
        }
        
        // draw any scorch marks left on the entity
        if(!body.isType(5)){
            drawScorchMarks((EntityBody)body);
        }
        
        window.popMatrix();
    }
    
    
    /**
     * Copy a newly arrived video frame into the texture of this billboard.
     */
    private void updateVideoTexture(VideoBody billboard) {
        VideoPlayer player = billboard.getVideoPlayer();
        // A texture is uploaded only when a loaded player has a new frame and the texture bind
        // number is not negative.
        if(player == null || player.isLoaded() == false || player.newFrameArrived() == false) return;
	    
		int textureBindNumber = billboard.getTextureBindNumber();
		if(textureBindNumber < 0) return;	
        
		window.bindTexture(GL.GL_TEXTURE_2D, textureBindNumber);
        // The movie-sized region is written at the billboard's offsets, so offset plus movie size
        // must fit inside the existing texture.
        window.texSubImage(GL.GL_TEXTURE_2D, 0, 
                          billboard.getHorizontalOffset(), billboard.getVerticalOffset(),
                          player.getMovieWidth(), player.getMovieHeight(), 
                          GL.GL_RGB, GL.GL_UNSIGNED_BYTE, player.getBytes());
    }
    
    
    public void setShowNames(boolean flag) {
    	showNames = flag;
    }
    
    
    void setInterpolation(boolean flag) {
    	skinRenderer.setInterpolation(flag);
    }
    
    
    /**
     * The flag reaches the skin renderer only as its always-interpolate setting.
     */
    void setWireframe(boolean flag) {
    	skinRenderer.setAlwaysInterpolate(flag);
    }
    
    
    /**
     * The flag reaches the skin renderer only as its level-of-detail switch.
     */
    void setShowBones(boolean flag) {
    	skinRenderer.setUseLod(flag);
    }
    
    
    /**
     * The fraction reaches the skin renderer only as its level-of-detail factor.
     */
    void setAlpha(float fraction) {
    	skinRenderer.setLodFactor(fraction);
    }
    
    
    /**
     * Returns the skin renderer's faceCount field.
     */
    final int getSkinMode() {
    	return skinRenderer.faceCount;
    }
    
    
    /**
     * Call this every frame before rendering. It drives the indicator animation and the fading of
     * scorch marks.
     */
    void setTime(long absoluteMillis) {
    	currentTime = absoluteMillis;
    	skinRenderer.setFrameStamp(absoluteMillis);
    }
    
    
    /**
     * The mind's body must be a PlayerBody, or the cast fails.
     */
    void setPlayer(PlayerMind player) {
    	this.player = (PlayerBody)player.getBody();
    }
    
    
    /**
     * Draws the names of the nearby persons above their heads.
     */
    final void drawNames(float[] cameraRotation) {
        // Names are drawn only for entities collected by the last renderScene.
        if (showNames) {
            if (game.isFullscreen()) return;
            textRenderer.setColor(1f, 1f, 1f);
			
            // only nearby entities get their names drawn
            int count = nearbyEntities.size();
            for(int i = 0; i < count; i++) {
                Entity entity = (Entity)nearbyEntities.elementAt(i);
                if (entity.isType(1) && !entity.isType(2097152) && 
                	game.getView().distanceTo(entity) < NAME_DISTANCE) {
                        // With shaders, the player's own name is skipped. Without them it is drawn
                        // like any other.
                        if(!game.supportsShaders() ||
									entity.getEntityID() != player.getEntityID()) 
						{
                        	window.pushMatrix();
                        
                            // translate to the origin of the entity + its eye level + a fixed amount
                            entity.getPosition(position);
                            // The name sits 18 units above eye level.
                            window.translate(position[0], position[1]+entity.getEyeLevel(true)+18.0f, 
									position[2]);
                            
                            // turn the name towards the given point
                            textProjector.setBetween(position,cameraRotation);
                            textProjector.toAngles(rotationAngles);
                            
                            window.rotate(rotationAngles[1],0.0f,1.0f,0.0f);
                            
                            // Centering assumes about 8 units per character. For example, a
                            // 10-character name starts at -40.
                            int sl = entity.getEntityName().length();
                            int delta = sl*4;
                            if (sl > nameBuffer.length) nameBuffer = new char[sl];
                            
                            // draw the name
                            entity.getEntityName().getChars(0, sl, nameBuffer, 0);
                                
                            if (!textRenderer.isTextureFont(textRenderer.getFontName())) {
                                textRenderer.setFontScaleToWindow(0.2f);
                            }
                                
                            textRenderer.drawCharsTextured(-delta, 0, nameBuffer, sl);
                            window.popMatrix();
                        }
                }
            }
            textRenderer.resetStyle();
        }        
    }
    
    
    /**
     * Draws a health indicator above the damaged nearby NPCs that have a health meter.
     */
    final void drawHealthBars(float[] cameraRotation) {
        // This relies on the textures loaded when showHealth was set. Without them both bind
        // numbers stay -1.
        int count = nearbyEntities.size();
        
        for(int i = 0; i < count; i++) {
            Entity entity = (Entity)nearbyEntities.elementAt(i);
            
            // skip undamaged entities
            if(entity.getHealth() != entity.getMaxHealth() && entity.isType(4)) {
                NPCBody npc = ((NPCBody)entity.getBody());
                if(npc.hasHealthMeter()) {
                     window.pushMatrix();
                        
                     // When the eye level is negative, the bar is placed at a fixed world height
                     // of 20 instead of above the entity's own y.
                     entity.getPosition(position);
                     entity.getRotation(rotation);
                     
                     // turn the bar towards the given point
                     textProjector.setBetween(position,cameraRotation);
                     textProjector.toAngles(rotationAngles);
                     
                     // move above the entity
                     if(entity.getEyeLevel(true) < 0) {
                         // use a default y value
                         window.translate(position[0], 20, position[2]);
                     } else {
                         window.translate(position[0], position[1]+entity.getEyeLevel(true)+10.0f, 
                         				position[2]);		                            
                     }

					 window.rotate(rotationAngles[1],0.0f,1.0f,0.0f);

                     // move to the side by the entity's radius
                     window.translate(entity.getRadius()-10, 0.0f, 0.0f);

					// For example, 30 health out of 120 gives 0.25.
					drawHealthBar((entity.getHealth()/(float)(entity.getMaxHealth())));
                     
                     window.popMatrix();
                }
            }
        }
    }
    
    
    /**
     * Draws the shadows of the nearby entities and of the player, blending
     * in the shadow texture.
     * */
    final void drawShadows() {
        // Depth writes are off so shadow decals do not hide each other or later objects.
        window.enable(GL.GL_BLEND);
        window.depthMask(false);
        window.bindTexture(GL.GL_TEXTURE_2D, shadowTexture);
        
        window.enable(32823);
        
        // The polygon offset pulls the decals slightly toward the viewer so they do not fight with
        // the floor.
        window.polygonOffset(-1.0f, -3.0f);
       
        int count = nearbyEntities.size();
        for(int i = 0; i < count; i++){
            Entity e = (Entity)nearbyEntities.elementAt(i);
			if(e.hasShadow()) drawShadow(e);
        }
        // The player is not in nearbyEntities, so its shadow is drawn separately, and the player
        // field must be set.
        if(player.hasShadow()) drawShadow(player);
        
         window.disable(32823);
		 window.disable(GL.GL_BLEND);
		 window.depthMask(true);
         window.color(1.0f,1.0f,1.0f,1.0f);
    }
    
    
    /**
     * Draws a single shadow decal below the given Entity.
     * */
    private final void drawShadow(Entity entity) {

    	floorHeight = entity.getFloorHeight();
    	
    	// 10000 means there is no valid floor height
    	if (floorHeight != 10000) {
    		entity.getPosition(position);
    		entity.getFloorNormal(floorNormal);
    		// The floor's y is the feet height minus floorHeight. The decal is pushed one normal
    		// length off it.
    		feetHeight = position[1]-entity.getHalfHeight();
    		
    		if (floorHeight < SHADOW_DISTANCE) {
				shadowDecal.position[0] = (int)(position[0]+floorNormal[0]);
				shadowDecal.position[1] = (int)(feetHeight-floorHeight+floorNormal[1]);
				shadowDecal.position[2] = (int)(position[2]+floorNormal[2]);
				
				// orient the shadow along the floor normal
				shadowProjector.set(floorNormal);
                shadowProjector.toAngles(shadowDecal.orientation);
                
				// the shadow fades with the height above the floor and the ambient light
    			entity.getAmbientLight(ambientLight);
    			float lightAverage = (ambientLight[0]+ambientLight[1]+ambientLight[2])/3.0f;
    			// For example, a height of 100 and an average light of 0.8 give (1 - 100/400) *
    			// 0.8 = 0.6. The result is clamped to the range 0 to 1.
    			float alpha = (1-(floorHeight/SHADOW_DISTANCE) ) * lightAverage; 
    			if (alpha > 1) alpha = 1.0f;
    			if (alpha < 0) alpha = 0f;
    		
        		if (entity.getCollisionType() > 0) {
        			// The decal is 1.25 times the entity radius, so a radius of 16 gives 20.
        			// Entities without a positive collision type cast none.
        			drawShadowDecal(shadowDecal, alpha, (int)(entity.getRadius()*1.25f) );
				}
    		}
    	}
    	
    }
    
    /**
     * Projects the shape of the given Entity onto its floor plane for each of its closest
     * lights, using the stencil buffer.
     * */

    private float[] projectionMatrix = new float[16];
    public void drawStencilShadow(Entity entity) {
    
    	// The skin must be a ShapeSkin, or the cast fails.
    	ShapeSkin shapeSkin = (ShapeSkin) entity.getSkin();
    	if (shapeSkin == null) return;

    	int[][] lightPosArray = entity.getClosestLightPos();
    	if (lightPosArray == null) return;

    	floorHeight = entity.getFloorHeight();
    	
    	entity.getPosition(position);
    	entity.getRotation(rotation);
    	entity.getFloorNormal(floorNormal);
    	
    	feetHeight = position[1]-entity.getHalfHeight();
    	float y = feetHeight-floorHeight;
    	// The plane is normal·p - y = 0. With normal (0,1,0) it is the horizontal floor at height
    	// y.
    	float[] plane = new float[]{ floorNormal[0], floorNormal[1], floorNormal[2], -y };

    	for (int i=0;i<lightPosArray.length;i++) {
    	
    	// The fourth value is a strength in thousandths. For example, 600 gives 0.6, drawn as
    	// shadow alpha 0.3. Lights of zero strength are skipped.
    	float scalar = (float) lightPosArray[i][3]/1000;
    	if (scalar == 0) continue;
    	// Lights less than 200 units above the entity's center cast no shadow.
    	if (((float)lightPosArray[i][1]-position[1]) < 200) continue; // skip lights too close above the entity
    	
	    	float[] light = new float[]{ lightPosArray[i][0], lightPosArray[i][1], lightPosArray[i][2] };
			PlaneShadowMatrix.shadowMatrix(plane, light, projectionMatrix);

			// The stencil is set up again for each light, so each light's shadow is masked on its
			// own.
			window.enable(GL.GL_STENCIL_TEST);
	    	window.clear(GL.GL_STENCIL_BUFFER_BIT);
	    	window.stencilFunc(GL.GL_EQUAL, 0, 1);
	    	window.stencilOp(GL.GL_KEEP, GL.GL_KEEP, 7682);
			  
			window.pushMatrix();
			window.multMatrix(projectionMatrix);
			window.translate(position[0],position[1],position[2]); 
			
			// Only the yaw is applied, so the projected shape ignores the entity's tilt.
			window.rotate(rotation[1],0.0f,1.0f,0.0f);
			window.disable(GL.GL_TEXTURE_2D);
	    	window.color(0f,0f,0f,scalar*0.5f);
	    	
			shapeSkin.drawShadow(window);
	    	window.color(1f,1f,1f,1f);
			window.enable(GL.GL_TEXTURE_2D);
			window.popMatrix();
			window.disable(GL.GL_STENCIL_TEST);
    	}

	}
    
    
    /**
     * Draws the decal at the appropriate orientation and position.
     * */
    private void drawShadowDecal(SpatialState decal, float alpha, int radius){

        window.color(1.0f, 1.0f, 1.0f, alpha);
        
		window.pushMatrix();
		window.translate(decal.position[0], decal.position[1], decal.position[2]);
		window.rotate(decal.orientation[1],0.0f,1.0f,0.0f);
		window.rotate(decal.orientation[0],1.0f,0.0f,0.0f);
		
		window.begin(GL.GL_TRIANGLES);
		
		window.texCoord(0,0); window.vertex(-radius, -radius,0);
		window.texCoord(1,0); window.vertex(radius,-radius,0);
		window.texCoord(0,1); window.vertex(-radius,radius,0 );
		
		window.texCoord(1,0); window.vertex(radius,-radius,0);
		window.texCoord(1,1); window.vertex(radius,radius,0);
		window.texCoord(0,1); window.vertex(-radius,radius,0);
		
		window.end();
		window.popMatrix();
		
    }
    
    
    /**
     * Display the muzzle's flame effect for this weapon.
     */
    void drawFlare(float z, int flareBindNumber, int muzzleBindNumber){
        // Nothing is drawn unless the flare texture number is positive. The translation is left on
        // the matrix for the caller to pop.
        if(flareBindNumber > 0){
            window.disable(GL.GL_BLEND);
            window.bindTexture(GL.GL_TEXTURE_2D, flareBindNumber); 
			
            // move in front of the weapon barrel
            window.translate(0,10,z);
			
            // draw the muzzle flash
            window.callList(muzzleBindNumber);
        }
    }
    
    
    /**
     * Draws the scorch marks of the given body and removes those that have faded away.
     * @param body
     */
    private final void drawScorchMarks(EntityBody body) {
        // All marks use the first mark's texture, and speed is their lifetime measured against
        // currentTime.
        if(body.scorchMarksVector.size() > 0){
            Vector scorchMarksVector = body.scorchMarksVector;
            
            // blend the decals
            window.depthMask(false);
            window.enable(GL.GL_BLEND);
            
            // all marks use the texture of the first one
            window.bindTexture(GL.GL_TEXTURE_2D, ((SpatialState)scorchMarksVector.elementAt(0)).index);
            
            int count = scorchMarksVector.size();
            for(int i=0; i<count; i++){
				SpatialState decal = (SpatialState)scorchMarksVector.elementAt(i);
				
                // remove any marks that have faded away
				if(currentTime - decal.timestamp > decal.speed) {
				    // Removal shifts later marks down, so the index and the count step back to
				    // visit the mark now in slot i.
				    scorchMarksVector.removeElementAt(i);
                    i--;
                    count--;
                } else {
                    // fade the mark out over its lifetime
                    drawScorchMark(decal, 1 - ((currentTime - decal.timestamp)/decal.speed));
                }
            }
			
            window.disable(GL.GL_BLEND);
            window.depthMask(true);
            window.color(1f, 1f, 1f, 1f);
        }
    }
    
        
    /**
     * Draws a single scorch mark polygon.
     */
    private void drawScorchMark(SpatialState decal, float alpha) {

        window.color(1.0f, 1.0f, 1.0f, alpha);
        
		window.pushMatrix();
		
		window.translate(decal.position[0], decal.position[1], decal.position[2]);
		window.rotate(decal.orientation[1],0.0f,1.0f,0.0f);
		window.rotate(decal.orientation[0],1.0f,0.0f,0.0f);
		
		// half the edge length of the mark
		int size = decal.level;
		
		window.begin(GL.GL_TRIANGLES);

		window.texCoord(0,0); window.vertex(-size, -size,0);
		window.texCoord(1,0); window.vertex(size,-size,0);
		window.texCoord(0,1); window.vertex(-size,size,0 );
		
		window.texCoord(1,0); window.vertex(size,-size,0);
		window.texCoord(1,1); window.vertex(size,size,0);
		window.texCoord(0,1); window.vertex(-size,size,0); 
		
		window.end();
		window.popMatrix(); 
    }
    
    /**
     * Draws a colored laser beam along the z axis as two crossed planes,
     * repeating the texture every 128 units.
     * */

    private void drawLaserBeam(int textureBindNumber, int displaySize, float[] beamColor, int beamWidth) {
   
        // The texture repeats every 128 units, so a 320-unit beam shows it 2.5 times.
        float beamSegments = displaySize/128f;
        
        window.disable(GL.GL_CULL_FACE);
        window.enable(GL.GL_BLEND);
        window.blendFunc(GL.GL_ONE, GL.GL_ONE);
        
        // colorize the beam for the given color, then reset the color
        window.color(beamColor[0], beamColor[1], beamColor[2]);
        
        window.bindTexture(GL.GL_TEXTURE_2D, textureBindNumber);
        
        window.begin(GL.GL_TRIANGLES);
        
        window.texCoord(0,0); window.vertex(0, -beamWidth, 0);
        window.texCoord(beamSegments,0); window.vertex(0, -beamWidth, displaySize);
        window.texCoord(0,1); window.vertex(0, beamWidth, 0);
        
        window.texCoord(beamSegments,0); window.vertex(0, -beamWidth, displaySize);
        window.texCoord(beamSegments,1); window.vertex(0, beamWidth, displaySize);
        window.texCoord(0,1); window.vertex(0, beamWidth, 0);
        
        
        // draw horizontal transverse plane...
        window.texCoord(0,0); window.vertex(beamWidth, 0, 0);
        window.texCoord(beamSegments,0); window.vertex(beamWidth, 0, displaySize);
        window.texCoord(beamSegments,1); window.vertex(-beamWidth, 0, displaySize);
        
        window.texCoord(0,0); window.vertex(beamWidth, 0, 0);
        window.texCoord(beamSegments,1); window.vertex(-beamWidth, 0, displaySize);
        window.texCoord(0,1); window.vertex(-beamWidth, 0, 0);
        
        window.end();
        // Only the RGB of beamColor is used. The color is reset to white for later drawing.
        window.color(1f, 1f, 1f);
        window.disable(GL.GL_BLEND);
        window.blendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        window.enable(GL.GL_CULL_FACE);
        
    }
    
    
    /**
     * Set the visibility of the wizard indicators.
     */
    void setShowWizardNames( boolean isShowing ) {
    	this.showWizardNames = isShowing;
    }
    
    
    /**
     * Draws the spinning indicator pyramid above the wizard entity.
     */
    private void drawWizardIndicator(Entity wizard) {
        if(wizard.getSkin() == null) return;
        
        window.pushMatrix();

        // The indicator circles at radius 20, 20 units above eye level. At a spin angle of pi/2 it
        // sits at x=20, z=0.
        int wizardHeadHeight = 20+wizard.getEyeLevel(true);
        int handleSize = 20;    
        
        // circle above the wizard's head
        int xTrans = (int)Math.round(handleSize*Math.sin(spinAngle));
        int zTrans = (int)Math.round(handleSize*Math.cos(spinAngle));
        window.translate(xTrans, wizardHeadHeight, zTrans);

        window.rotate(spinAngles[0],1,0,0);
        window.rotate(spinAngles[2],0,0,1);
        
        drawPyramid();

        window.popMatrix();
    }

    
    /**
     * Draws the small pyramid used as the wizard indicator.
     */
    private final void drawPyramid() {
    		// draw a glowing blue pyramid
        int tex = TextureManager.getWhiteTextureId();
        window.bindTexture(GL.GL_TEXTURE_2D, tex);  
        
        window.begin(GL.GL_TRIANGLES);
        
        // The white texture lets the vertex color show through, fading from blue at glow 0 to
        // white at glow 1.
        window.color(glowPhase, glowPhase, 1f);
        
        // sides
        window.vertex( 0, 3, 0);
        window.vertex( 3, -3, -3);
        window.vertex(-3, -3, -3);
        
        window.vertex( 0, 3, 0);
        window.vertex(-3, -3, 3);
        window.vertex( 3, -3, 3);
        
        window.vertex( 0, 3, 0);
        window.vertex( 3, -3, 3);
        window.vertex( 3, -3, -3);
        
        window.vertex( 0, 3, 0);
        window.vertex(-3, -3, -3);
        window.vertex(-3, -3, 3);
        
        // bottom
        window.vertex(-3, -3, -3);
        window.vertex( 3, -3, 3);
        window.vertex(-3, -3, 3);
        
        window.vertex(-3, -3, -3);
        window.vertex( 3, -3, -3);
        window.vertex( 3, -3, 3);

        window.end();
        window.color(1f,1f,1f);
    }
    
    
    /**
     * Draw the health bar at the current, already rotated position.
     */
    private final void drawHealthBar(float healthFraction) {
    	
			// bar dimensions and offset from the current origin
			int size_x = 6; 
			// The bar is 6 by 22 units, centered on the origin by the -3 and -11 offsets. At 0.25,
			// green fills y from -11 to -5.5 and red fills the rest up to 11.
			int size_y = 22; 		
			int deltaX = -3; 
			int deltaY = -11; 
			float z = 0.1f;

   		window.enable(GL.GL_BLEND);
        window.bindTexture(GL.GL_TEXTURE_2D, healthBarTexture);
        		
 		if (healthFraction > 0) {
    			// draw the remaining health in green
			window.color(0.2f, 1f, 0.2f, 0.8f);
			
			window.begin(GL.GL_TRIANGLES);
			
			window.texCoord(0, healthFraction);window.vertex( deltaX, deltaY+(size_y*healthFraction) );
			
			window.texCoord(0,0); window.vertex( deltaX,deltaY);
			window.texCoord(1, healthFraction); window.vertex( deltaX+size_x,deltaY+(size_y*healthFraction) );
	
			window.texCoord(0,0); window.vertex( deltaX,deltaY);
			window.texCoord(1,0); window.vertex( deltaX+size_x,deltaY);
			window.texCoord(1, healthFraction); window.vertex( deltaX+size_x,deltaY+(size_y*healthFraction) );
	
			window.end();
		}
		
		if (healthFraction < 1) {
			// draw the missing health in red
			window.begin(GL.GL_TRIANGLES);
			
			window.color(1f, 0f, 0f, 0.8f);
		    			
			window.texCoord(0, 1);window.vertex( deltaX, deltaY+size_y);
			window.texCoord(0, healthFraction);window.vertex( deltaX, deltaY+(size_y*healthFraction) );
			
			window.texCoord(1, 1);window.vertex( deltaX+size_x,deltaY+size_y);
			window.texCoord(0, healthFraction);window.vertex( deltaX,deltaY+(size_y*healthFraction) );
    			window.texCoord(1, healthFraction);window.vertex( deltaX+size_x,deltaY+(size_y*healthFraction) );
    			window.texCoord(1, 1);window.vertex( deltaX+size_x,deltaY+size_y);
    					 
    			window.end();
		}
		
		// draw the frame over the health bar
		window.color(1f, 1f, 1f, 1f);
        window.bindTexture(GL.GL_TEXTURE_2D, healthFrameTexture);
 		window.begin(GL.GL_TRIANGLES);
        
        // The frame sits 0.1 in front of the bar so it covers it.
        window.texCoord(0, 1); window.vertex( deltaX,deltaY+size_y, z);
        window.texCoord(0, 0); window.vertex( deltaX,deltaY, z);
        window.texCoord(1, 1); window.vertex( deltaX+size_x,deltaY+size_y, z);
    
        window.texCoord(0, 0); window.vertex( deltaX,deltaY, z);
        window.texCoord(1, 0); window.vertex( deltaX+size_x,deltaY, z);
        window.texCoord(1, 1); window.vertex( deltaX+size_x,deltaY+size_y, z);
        
		window.end();
		
        window.disable(GL.GL_BLEND);
    }
}
