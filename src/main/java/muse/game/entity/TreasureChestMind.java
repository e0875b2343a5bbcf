/*
 * Server-side logic of a treasure chest that decides what the chest holds and how it looks.
 * initPropertyInfo declares the chest's properties with defaults. Callbacks on chestType,
 * powerupType and availableTypes then turn their values into skin, texture and quantity settings
 * on the same entity. A RANDOM chest type is replaced by token or powerup, and a RANDOM powerup by
 * one drawn from the types enabled in the availableTypes bitmask. powerupType is hooked in
 * coreInitialize, chestType and availableTypes in initialize, and only chestType is forced at
 * start.
 */
package muse.game.entity;

import java.util.ArrayList;
import java.util.List;

import muse.entity.AnimatedMind;
import muse.entity.InvalidPropertyValueException;
import muse.entity.Locale;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * AnimatedMind for TreasureChest.
 */
public final class TreasureChestMind extends AnimatedMind 
{
	/**
	 * Names enabled by availableTypes; only appended to, so setting the same mask twice doubles
	 * each entry and its odds in the random pick.
	 */
	List 					availablePowerups = new ArrayList();

	private static final String[] chestTypes = new String[]
	{
		"RANDOM",
		"POWERUP",
		"TOKEN",
		"COURSE_PIECE"
	};


	/**
	 * Index order matters: bit i of availableTypes selects entry i, and index 0 (RANDOM) has no
	 * bit.
	 */
	public static final String[] powerupTypes = new String[]
	{
		"RANDOM",
		"BLINDFOLD",
		"BLOWER",
		"CLOUD",
		"DUST",
		"FREEZE_RAY",
		"HIDEYHOLE",
		"PUMPKIN",
		"SHINY_SHIELD",
		"SNEEZY",
		"SWITCHEROO",
		"TIME_WARP",
		"WAND"
	};

	

	public final void coreInitialize(Locale theLocale) 
	{
		super.coreInitialize(theLocale);
		getProperty("powerupType").setCallback(this);
		enableSound();
	}

	public final void initialize() 
	{
		super.initialize();

		getProperty("chestType").setCallback(this);
		getProperty("chestType").forceCallback();
		getProperty("availableTypes").setCallback(this);

	}

	public void initPropertyInfo() 
	{
		super.initPropertyInfo();

		PropertyInfo prop;

		try 
		{

			prop = new PropertyInfo("opened", false);
			addPropertyInfo(prop, 1, 1, 16);

			prop = new PropertyInfo("emitter", 0, Integer.MAX_VALUE, "minigolf/sparkle.dpe");
			addPropertyInfo(prop, 1, 1, 0);

			prop = new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "minigolf/globalSfx/treasure_chest_opens.wav");
			addPropertyInfo(prop, 1, 1, 0);

			prop = new PropertyInfo("quantity", 0, Integer.MAX_VALUE, 1);
			addPropertyInfo(prop, 1, 1, 16);

			prop = new PropertyInfo("chestType", chestTypes, "RANDOM");
			addPropertyInfo(prop, 1, 1, 0);

			prop = new PropertyInfo("powerupType", powerupTypes, "RANDOM");
			addPropertyInfo(prop, 1, 1, 0);

			prop = new PropertyInfo("availableTypes", 0, Integer.MAX_VALUE, 0);
			addPropertyInfo(prop, 1, 1, 16);

			prop = new PropertyInfo("texture", 0, Integer.MAX_VALUE, "misc/white.jpg");
			addPropertyInfo(prop, 1, 1, 0);

			prop = new PropertyInfo("animation", 0, Integer.MAX_VALUE, "NEUTRAL");
			addPropertyInfo(prop, 1, 258, 16);

			prop = new PropertyInfo("doFx", false);
			addPropertyInfo(prop, 1, 1, 16);

			// Chests are unmovable and have no general
			// info.

			getPropertyInfo("skin").setDefault("mg_treasure_day_coin");
			getPropertyInfo("immobile").setDefault(new Boolean(true));
			getPropertyInfo("generalInfo").setNotUsed();

		} 
		catch (InvalidPropertyValueException e) 
		{
			DebugLog.warnWithException("Invalid property information specified for entity "	+ getEntityName(), e);
			return;
		}

	}

	// not called for quantity property
	protected void processPropertyChange(Property prop, String oldValue)
	{
		String propName = prop.getName();
		// select chest type
		if (propName.equals("chestType")) 
		{
			// chestType changes before the entity has a locale are ignored.
			if (theLocale != null) 
			{
				String chestType = prop.getString(this).toLowerCase();
				applyChestType(chestType);
			}
		} 
		else if(propName.equals("powerupType")) 
		{

			String powerupType = prop.getString(this).toLowerCase();
			
			applyPowerupType(powerupType);

		}
		else if(propName.equals("availableTypes"))
		{
			addAvailablePowerups(prop.getInt(this));
			// Reapplies the current powerup so a chest still set to random can draw from the newly
			// enabled types.
			applyPowerupType(getPropertyString("powerupType").toLowerCase());
		}
	 
		super.processPropertyChange(prop, oldValue);
	}

	// each set bit i of the mask enables powerupTypes[i]
	private void addAvailablePowerups(int powerupInt)
	{
		// Starts at 1 so RANDOM is never added; a mask of 6 (bits 1 and 2) adds BLINDFOLD and
		// BLOWER.
		for(int i = 1; i < powerupTypes.length; i++)
		{			
			if(((powerupInt >> i) & 1) != 0)
			{
				availablePowerups.add(powerupTypes[i]);
			}
		}
	}
	
	private void pickRandomPowerup()
	{
		// Only a chest still set to random draws; with no enabled types it stays random and its
		// texture is left as is.
		if(getPropertyString("powerupType").equalsIgnoreCase("random"))
		{
			if(availablePowerups.size() != 0)
			{
				int choice = (int)((float)Math.random()*availablePowerups.size());
				// Stores the uppercase name from powerupTypes; applyPowerupType lowercases before
				// matching.
				setProperty("powerupType", (String)availablePowerups.get(choice));
			}
		}
	}
	
	private void applyPowerupType(String powerupType)
	{
		// Unknown names fall through every branch and leave the texture unchanged.
		if (powerupType.equals("random"))
		{
			pickRandomPowerup();
		}
		else if (powerupType.equals("blindfold")) 
		{
			setProperty("texture", "minigolf/powerups/powerup_blindfold.jpg");
		}
		else if (powerupType.equals("blower")) 
		{
			setProperty("texture", "minigolf/powerups/powerup_magic_blower.jpg");
		}
		else if (powerupType.equals("cloud"))
		{
			setProperty("texture", "minigolf/powerups/powerup_magic_cloud.jpg");
		}
		else if (powerupType.equals("dust")) 
		{
			setProperty("texture", "minigolf/powerups/powerup_dust_of_illusion.jpg");
		}
		else if (powerupType.equals("freeze_ray"))
		{
			setProperty("texture", "minigolf/powerups/powerup_freeze_ray.jpg");
		}
		else if (powerupType.equals("hideyhole"))
		{
			setProperty("texture", "minigolf/powerups/powerup_hidey_hole.jpg");
		}
		else if (powerupType.equals("pumpkin"))
		{
			setProperty("texture", "minigolf/powerups/powerup_jack_o_lantern.jpg");	
		}
		else if (powerupType.equals("shiny_shield"))
		{
			setProperty("texture", "minigolf/powerups/powerup_shiny_shield.jpg");
		}
		else if (powerupType.equals("sneezy")) 
		{
			setProperty("texture", "minigolf/powerups/powerup_sneezy_ball.jpg");
		}
		else if (powerupType.equals("switcheroo"))
		{
			setProperty("texture", "minigolf/powerups/powerup_switcheroo.jpg");
		}
		else if (powerupType.equals("time_warp"))
		{
			setProperty("texture", "minigolf/powerups/powerup_time_warp.jpg");
		}
		else if (powerupType.equals("wand"))
		{
			setProperty("texture", "minigolf/powerups/powerup_magic_wand.jpg");
		}
	}
	
	private void applyChestType(String chestType)
	{
		if (chestType.equals("random"))
		{
			// tokens are less common than powerups
			if ((float)Math.random() <= 0.15f)
			{
				setProperty("chestType", "token");
				DebugLog.debugPrint("\t\tTreasureChestMind - random chest now set to token.");
			}
			else
			{
				DebugLog.debugPrint("\t\tTreasureChestMind - random chest now set to powerup.");
				setProperty("chestType", "powerup");
			}
			// Nothing more is applied for the random value itself; the concrete type set above
			// carries the skin choice.
			return;
		} 
		else if (chestType.equals("powerup")) 
		{
			setProperty("skin", "mg_treasure_day_powerup");
			applyPowerupType(getPropertyString("powerupType").toLowerCase());
		} 
		else if (chestType.equals("token")) 
		{
			// Math.random is below 1, so the quantity is 0 to 4; 0.9 gives 4.
			setProperty("quantity", (int)((float)Math.random() * 5f));
			setProperty("skin", "mg_treasure_day_coin");
		} 
		else if (chestType.equals("course_piece")) 
		{
			setProperty("skin", "mg_treasure_day_course");
		} 
		else 
		{
			// Any name other than the four handled here stops the program.
			Log.logFatalAndExit("TreasureChestMind : Invalid chestType specified, " + chestType + ", for " + getEntityName() );
		}
		
		
	}
}
