/*
 * Gives scripts a single facade over the world they run in. Each entity call resolves a name or ID
 * against the current locale through systemInterface. It then delegates to systemInterface, to the
 * entity itself or to the effect renderer; when the lookup fails it logs a warning and returns a
 * neutral value. Script lookup and control go to scriptManager, timed tasks go to the clock
 * captured at construction, and shader toggling goes through the injected ShaderProvider. Typed
 * read and write wrappers over the streams fetched in initialize turn IOExceptions into logged
 * warnings with default results.
 */
package muse.util.script;

import java.io.IOException;
import java.util.Vector;

import muse.client.ClientInterface;
import muse.client.ClientUiController;
import muse.entity.Entity;
import muse.entity.Locale;
import muse.entity.LocaleMind;
import muse.entity.SystemInterface;
import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.renderer.EffectRenderer;
import muse.renderer.Shader;
import muse.renderer.ShaderProvider;
import muse.util.Clock;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.ScheduledTask;
import muse.util.TimeKeeper;
import muse.util.pool.EntityEventFactory;
import muse.util.serial.ReflectiveDataInput;
import muse.util.serial.ReflectiveDataOutput;
import muse.util.serial.StreamSerializable;

/**
 * Subclasses implement isServerSide. This class assigns only taskScheduler, shaderManager (via
 * setShaderManager) and the two streams (via initialize). scriptManager, locale and
 * systemInterface must therefore be in place before any method that uses them runs.
 */
public abstract class ScriptController
{
    /**
     * Supplies scripts, script data and script control, and hands initialize the input and output
     * streams.
     */
    protected ScriptManager scriptManager;
    protected ClientUiController controller;
    public ClientInterface uiController;
    private Clock taskScheduler;
    /**
     * Scope of every name and ID lookup below. The freeze, inventory and rename calls cast it to
     * Entity and LocaleMind, so at runtime the object must be of those types or those calls throw
     * ClassCastException.
     */
    protected Locale locale;
    protected SystemInterface systemInterface;
    /**
     * Null until initialize runs; every read wrapper goes through it, as every write wrapper goes
     * through oos.
     */
    protected ReflectiveDataInput ois;
    protected ReflectiveDataOutput oos;
    protected ShaderProvider shaderManager;

    /**
     * Binds the scheduler to the clock TimeKeeper.getWorldTimer returns at construction time; both
     * schedule overloads use this one reference.
     */
    public ScriptController() {
        this.taskScheduler = TimeKeeper.getWorldTimer();
    }

    /**
     * Must run after scriptManager is assigned. Until then ois and oos stay null and every
     * read/write wrapper would fail on them. Calling it again rebinds both streams to whatever
     * scriptManager returns at that moment.
     */
    public void initialize() {
        this.ois = this.scriptManager.getObjectInputStream();
        this.oos = this.scriptManager.getObjectOutputStream();
    }

    /**
     * Lets each subclass report whether it runs on the server side.
     */
    protected abstract boolean isServerSide();

    public void setShaderManager(final ShaderProvider rm) {
        this.shaderManager = rm;
    }

    /**
     * Requires setShaderManager to have been called first. An unknown shaderName is only logged as
     * a warning, and nothing is toggled.
     */
    public void enableShader(final String shaderName, final boolean enable) {
        final Shader tempShader = this.shaderManager.getShader(shaderName);
        if (tempShader != null) {
            tempShader.enable(enable);
        } else {
            Log.logWarning(new StringBuffer().append("ScriptController: enableShader error - There is NO shader by that name: ").append(shaderName).toString());
        }
    }

    public Script getScript(final String scriptName) {
        return this.scriptManager.getScript(scriptName);
    }

    public void controlScript(final String scriptName, final int controlFlags) {
        this.scriptManager.controlScript(scriptName, controlFlags);
    }

    /**
     * Protected counterpart of controlScript routed to scriptManager's remote variant, so only
     * subclasses and package code reach it.
     */
    protected void controlRemoteScript(final String scriptName, final int controlFlags) {
        this.scriptManager.controlRemoteScript(scriptName, controlFlags);
    }

    public ScriptData getScriptData(final String scriptName) {
        return this.scriptManager.getScriptData(scriptName);
    }

    /**
     * Package-private one-shot scheduling. Any exception from the clock, such as one for a
     * negative delay as the log text notes, is logged and swallowed, so the caller never learns
     * the task was not scheduled.
     */
    void schedule(final ScheduledTask st, final long delay) {
        try {
            this.taskScheduler.schedule(st, delay);
        }
        catch (Exception e) {
            DebugLog.warnWithException(new StringBuffer().append("ScriptController: cannot schedule task with delay ").append(delay).append(". Note that delay cannot be negative.").toString(), e);
        }
    }

    /**
     * Repeating variant with the same swallow-and-log handling; the log text states delay must be
     * non-negative and period above zero.
     */
    void schedule(final ScheduledTask st, final long delay, final long period) {
        try {
            this.taskScheduler.schedule(st, delay, period);
        }
        catch (Exception e) {
            DebugLog.warnWithException(new StringBuffer().append("ScriptController: cannot schedule task with delay ").append(delay).append(" and period ").append(period).append(". Note that delay cannot be negative and period greater than 0.").toString(), e);
        }
    }

    /**
     * Pattern shared by the entity accessors below: resolve the name in locale, delegate when
     * found, otherwise log a warning and return a neutral value, here null.
     */
    public String getPropertyString(final String entityName, final String propName) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, entityName);
        if (theEntity != null) {
            return this.systemInterface.getPropertyString(theEntity, propName);
        }
        Log.logWarning(new StringBuffer().append("ScriptController: getProperty error - no such entity: ").append(entityName).toString());
        return null;
    }

    /**
     * A missing entity yields 0, the same as a property whose value is 0, so the return value
     * alone cannot tell the two cases apart.
     */
    public int getPropertyInt(final String entityName, final String propName) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, entityName);
        if (theEntity != null) {
            return this.systemInterface.getPropertyInt(theEntity, propName);
        }
        Log.logWarning(new StringBuffer().append("ScriptController: getProperty error - no such entity: ").append(entityName).toString());
        return 0;
    }

    /**
     * A missing entity yields 0.0f after the warning.
     */
    public float getPropertyFloat(final String entityName, final String propName) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, entityName);
        if (theEntity != null) {
            return this.systemInterface.getPropertyFloat(theEntity, propName);
        }
        Log.logWarning(new StringBuffer().append("ScriptController: getProperty error - no such entity: ").append(entityName).toString());
        return 0.0f;
    }

    /**
     * returnValue is a caller-supplied buffer handed on to getFloatArray. When the entity is
     * missing it comes back untouched, so callers should preset it. The object from getProperty is
     * dereferenced directly, so the named property must exist on the entity.
     */
    public float[] getPropertyFloatArray(final String entityName, final String propName, final float[] returnValue) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, entityName);
        if (theEntity != null) {
            return this.systemInterface.getProperty(theEntity, propName).getFloatArray(theEntity, returnValue);
        }
        Log.logWarning(new StringBuffer().append("ScriptController: getProperty error - no such entity: ").append(entityName).toString());
        return returnValue;
    }

    /**
     * Same contract as the float array accessor, using an int buffer.
     */
    public int[] getPropertyIntArray(final String entityName, final String propName, final int[] returnValue) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, entityName);
        if (theEntity != null) {
            return this.systemInterface.getProperty(theEntity, propName).getIntArray(theEntity, returnValue);
        }
        Log.logWarning(new StringBuffer().append("ScriptController: getProperty error - no such entity: ").append(entityName).toString());
        return returnValue;
    }

    /**
     * A missing entity yields false, indistinguishable from a property that is false.
     */
    public boolean getPropertyBool(final String entityName, final String propName) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, entityName);
        if (theEntity != null) {
            return this.systemInterface.getPropertyBool(theEntity, propName);
        }
        Log.logWarning(new StringBuffer().append("ClientScriptController: getProperty error - no such entity: ").append(entityName).toString());
        return false;
    }

    /**
     * Returns false both for a missing entity and for an entity not of typeID.
     */
    public boolean isType(final String entityName, final int typeID) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, entityName);
        if (theEntity != null) {
            return theEntity.isType(typeID);
        }
        Log.logWarning(new StringBuffer().append("ScriptController: isType error - no such entity: ").append(entityName).toString());
        return false;
    }

    /**
     * Reads straight from locale, so locale must already be set.
     */
    public long getWorldTime() {
        return this.locale.getWorldTime();
    }

    public String getMediaDir() {
        return MediaLocation.getMediaDir();
    }

    /**
     * Each typed reader turns an IOException into a warning, logged with a fresh Throwable for the
     * stack, and a zero-like default: false, '\0', 0, 0L, 0.0f or 0.0. Reads must follow the
     * writer's order and types exactly; a short or mismatched stream shows up only as these
     * defaults.
     */
    public boolean readBoolean() {
        try {
            return this.ois.readBoolean();
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error reading a boolean in CDU: ").append(e).toString(), new Throwable());
            return false;
        }
    }

    public char readChar() {
        try {
            return this.ois.readChar();
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error reading a char in CDU: ").append(e).toString(), new Throwable());
            return '\0';
        }
    }

    public byte readByte() {
        try {
            return this.ois.readByte();
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error reading a byte in CDU: ").append(e).toString(), new Throwable());
            return 0;
        }
    }

    public short readShort() {
        try {
            return this.ois.readShort();
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error reading a short in CDU: ").append(e).toString(), new Throwable());
            return 0;
        }
    }

    public int readInt() {
        try {
            return this.ois.readInt();
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error reading an int in CDU: ").append(e).toString(), new Throwable());
            return 0;
        }
    }

    public long readLong() {
        try {
            return this.ois.readLong();
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error reading a long in CDU: ").append(e).toString(), new Throwable());
            return 0L;
        }
    }

    public float readFloat() {
        try {
            return this.ois.readFloat();
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error reading a float in CDU: ").append(e).toString(), new Throwable());
            return 0.0f;
        }
    }

    public double readDouble() {
        try {
            return this.ois.readDouble();
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error reading a double in CDU: ").append(e).toString(), new Throwable());
            return 0.0;
        }
    }

    /**
     * Fills the fields of an existing object in place. Unlike the primitive readers, this and the
     * next two methods have no try/catch, so whatever ois throws reaches the script.
     */
    public void readInstance(final Object o) {
        this.ois.readFields(o);
    }

    /**
     * Passes the target vector and className unchanged to ois.readVector.
     */
    public void readVector(final Vector v, final String className) {
        this.ois.readVector(v, className);
    }

    public String readString() {
        return this.ois.readString();
    }

    /**
     * Each typed writer logs and drops an IOException. A failed write therefore leaves the stream
     * with fewer values than a reader of the same sequence expects. None of these primitive
     * writers flushes.
     */
    public void writeBoolean(final boolean aBoolean) {
        try {
            this.oos.writeBoolean(aBoolean);
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error writing a boolean in CDU: ").append(e).toString(), new Throwable());
        }
    }

    public void writeChar(final char aChar) {
        try {
            this.oos.writeChar(aChar);
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error writing a char in CDU: ").append(e).toString(), new Throwable());
        }
    }

    public void writeByte(final byte aByte) {
        try {
            this.oos.writeByte(aByte);
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error writing a byte in CDU: ").append(e).toString(), new Throwable());
        }
    }

    public void writeShort(final short aShort) {
        try {
            this.oos.writeShort(aShort);
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error writing a short in CDU: ").append(e).toString(), new Throwable());
        }
    }

    public void writeInt(final int value) {
        try {
            this.oos.writeInt(value);
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error writing an int in CDU: ").append(e).toString(), new Throwable());
        }
    }

    public void writeLong(final long aLong) {
        try {
            this.oos.writeLong(aLong);
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error writing a long in CDU: ").append(e).toString(), new Throwable());
        }
    }

    public void writeFloat(final float aFloat) {
        try {
            this.oos.writeFloat(aFloat);
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error writing a float in CDU: ").append(e).toString(), new Throwable());
        }
    }

    public void writeDouble(final double aDouble) {
        try {
            this.oos.writeDouble(aDouble);
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error writing a double in CDU: ").append(e).toString(), new Throwable());
        }
    }

    public void writeString(final String string) {
        try {
            this.oos.writeString(string);
        }
        catch (IOException e) {
            DebugLog.warnWithException(new StringBuffer().append("Error writing a string in CDU: ").append(e).toString(), new Throwable());
        }
    }

    /**
     * Catches any Exception, not only IOException, as writeVector does below.
     */
    public void writeInstance(final Object o) {
        try {
            this.oos.writeFields(o);
        }
        catch (Exception e) {
            DebugLog.warnWithException(new StringBuffer().append("Error writing an Instance in CDU: ").append(e).toString(), new Throwable());
        }
    }

    /**
     * Lets the object write itself to oos, then flushes; no other writer here flushes. The failure
     * is logged with the caught exception itself rather than a new Throwable.
     */
    public void writeCustomSerialized(final StreamSerializable cs) {
        try {
            cs.writeTo(this.oos);
            this.oos.flush();
        }
        catch (IOException e) {
            DebugLog.warnWithException("Error writing CustomSerialized", e);
        }
    }

    /**
     * Reading counterpart: the object pulls its own fields from ois in the order its writeTo
     * produced them.
     */
    public void readCustomSerialized(final StreamSerializable cs) {
        try {
            cs.readFrom(this.ois);
        }
        catch (IOException e) {
            DebugLog.warnWithException("Error reading CustomSerialized", e);
        }
    }

    public void writeVector(final Vector v) {
        try {
            this.oos.writeVector(v);
        }
        catch (Exception e) {
            DebugLog.warnWithException(new StringBuffer().append("Error writing a Vector in CDU: ").append(e).toString(), new Throwable());
        }
    }

    /**
     * The locale, cast to Entity, is passed alongside the target entity to
     * systemInterface.setFrozen.
     */
    public void setFrozen(final String entityName, final boolean isFrozen) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, entityName);
        if (theEntity != null) {
            this.systemInterface.setFrozen((Entity)this.locale, theEntity, isFrozen);
        }
        else {
            Log.logWarning(new StringBuffer().append("ScriptController: setFrozen error - no such entity: ").append(entityName).toString());
        }
    }

    /**
     * The pooled ControlEvent is requested with type 4 and given primary 4.
     */
    public void reset(final String entityName) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, entityName);
        if (theEntity != null) {
            ControlEvent evt = (ControlEvent)EntityEventFactory.getEvent(Event.CONTROL);
            evt.setPrimary((short)4);
            // The event goes straight to the entity's processEntityEvent rather than through
            // systemInterface.
            theEntity.processEntityEvent(evt);
        }
        else {
            Log.logWarning(new StringBuffer().append("ScriptController: reset error - no such entity: ").append(entityName).toString());
        }
    }

    /**
     * Looks up by numeric ID through getEntity instead of by name; an unknown ID logs a warning
     * and yields null.
     */
    public String getEntityName(final int entityID) {
        final Entity theEntity = this.systemInterface.getEntity(this.locale, entityID);
        if (theEntity != null) {
            return theEntity.getEntityName();
        }
        Log.logWarning(new StringBuffer().append("ScriptController: getEntityName error - no such entity: ").append(entityID).toString());
        return null;
    }

    /**
     * All seven floats are passed unchanged and in order to the EffectRenderer singleton's
     * addWaveFull for the resolved entity.
     */
    public void startPulsatingEntity(final String entityName, final float grow, final float instantIntensity, final float recoveryRate, final float minIntensity, final float maxIntensity, final float pulseRate, final float falloutRate) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, entityName);
        if (theEntity != null) {
            EffectRenderer.getInstance().addWaveFull(theEntity, grow, instantIntensity, recoveryRate, minIntensity, maxIntensity, pulseRate, falloutRate);
        }
        else {
            Log.logWarning(new StringBuffer().append("ScriptController: startPulsatingEntity error - no such entity: ").append(entityName).toString());
        }
    }

    /**
     * Only the name lookup is checked here; removing a wave is left entirely to the EffectRenderer
     * singleton.
     */
    public void stopPulsatingEntity(final String entityName) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, entityName);
        if (theEntity != null) {
            EffectRenderer.getInstance().removeWave(theEntity);
        }
        else {
            Log.logWarning(new StringBuffer().append("ScriptController: stopPulsatingEntity error - no such entity: ").append(entityName).toString());
        }
    }

    /**
     * Appends the player's inventory entries, the Entity objects themselves, to itemNames and
     * keeps its existing contents. The loop is bounded by getInventoryCount, not by the array
     * length.
     */
    public void getPlayerInventoryList(final String playerName, final Vector itemNames) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, playerName);
        if (theEntity == null) {
            Log.logWarning(new StringBuffer().append("ScriptController: getPlayerInventoryList error - no such entity: ").append(playerName).toString());
            return;
        }
        final Entity[] inventory = this.systemInterface.getInventoryList(theEntity);
        final int inventorySize = this.systemInterface.getInventoryCount(theEntity);
        for (int i = 0; i < inventorySize; ++i) {
            itemNames.add(inventory[i]);
        }
    }

    /**
     * Prefix match in inventory order: returns the first entry whose name starts with itemName and
     * logs one warning for each further match. For example, with inventory "keyA", "keyB" and
     * itemName "key", keyA is returned and one warning is logged. No match returns null without a
     * warning.
     */
    public Entity getInventoryItem(final String playerName, final String itemName) {
        Entity itemEntity = null;
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, playerName);
        if (theEntity == null) {
            Log.logWarning(new StringBuffer().append("ScriptController: getInventoryItem error - no such entity: ").append(playerName).toString());
            return null;
        }
        final Entity[] inventory = this.systemInterface.getInventoryList(theEntity);
        final int inventorySize = this.systemInterface.getInventoryCount(theEntity);
        for (int i = 0; i < inventorySize; ++i) {
            final Entity anEntity = inventory[i];
            if (anEntity.getEntityName().startsWith(itemName)) {
                if (itemEntity == null) {
                    itemEntity = anEntity;
                }
                else {
                    Log.logWarning(new StringBuffer().append("ScriptController: getInventoryItem warning - more than one item starts with the same name in the player inventory. Item name: ").append(itemName).toString());
                }
            }
        }
        return itemEntity;
    }

    /**
     * Unlike getInventoryItem, both names are resolved by exact name across the locale, not by
     * prefix within the inventory. Either lookup failing produces one combined warning.
     */
    public void removeInventoryItem(final String playerName, final String itemName) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, playerName);
        final Entity theItem = this.systemInterface.getEntityByName(this.locale, itemName);
        if (theEntity != null && theItem != null) {
            this.systemInterface.removeInventoryItem(theEntity, theItem);
        }
        else {
            Log.logWarning(new StringBuffer().append("ScriptController: removeInventoryItem error - player or item does not exist: player name is: ").append(playerName).append(" item name is: ").append(itemName).toString());
        }
    }

    /**
     * Runs the same prefix search as getInventoryItem, with the same warning text, then sends a
     * control event to the first match. When nothing matches, it returns silently.
     */
    public void resetInventoryItem(final String playerName, final String itemName) {
        Entity itemEntity = null;
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, playerName);
        if (theEntity == null) {
            Log.logWarning(new StringBuffer().append("ScriptController: resetInventoryItem error - no such entity: ").append(playerName).toString());
            return;
        }
        final Entity[] inventory = this.systemInterface.getInventoryList(theEntity);
        final int inventorySize = this.systemInterface.getInventoryCount(theEntity);
        for (int i = 0; i < inventorySize; ++i) {
            final Entity anEntity = inventory[i];
            if (anEntity.getEntityName().startsWith(itemName)) {
                if (itemEntity == null) {
                    itemEntity = anEntity;
                }
                else {
                    Log.logWarning(new StringBuffer().append("ScriptController: getInventoryItem warning - more than one item starts with the same name in the player inventory. Item name: ").append(itemName).toString());
                }
            }
        }
        if (itemEntity != null) {
            // Same pooled event path as reset, but with primary 5 and the matched item as target.
            ControlEvent evt = (ControlEvent)EntityEventFactory.getEvent(Event.CONTROL);
            evt.setPrimary((short)5);
            itemEntity.processEntityEvent(evt);
        }
    }

    /**
     * Both entities are resolved by exact name; the locale, cast to Entity, is passed as the third
     * argument to systemInterface.addInventoryItem.
     */
    public void addInventoryItem(final String playerName, final String itemName) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, playerName);
        final Entity theItem = this.systemInterface.getEntityByName(this.locale, itemName);
        if (theEntity != null && theItem != null) {
            this.systemInterface.addInventoryItem(theEntity, theItem, (Entity)this.locale);
        }
        else {
            Log.logWarning(new StringBuffer().append("ScriptController: addInventoryItem error - player or item does not exist: player name is: ").append(playerName).append(" item name is: ").append(itemName).toString());
        }
    }

    /**
     * All three names must resolve exactly. quantity is passed through unchecked, and the locale
     * is cast to LocaleMind for the transfer.
     */
    public void giveInventoryItem(final String sellerName, final String buyerName, final String itemName, final int quantity) {
        final Entity seller = this.systemInterface.getEntityByName(this.locale, sellerName);
        final Entity buyer = this.systemInterface.getEntityByName(this.locale, buyerName);
        final Entity item = this.systemInterface.getEntityByName(this.locale, itemName);
        if (seller != null && buyer != null && item != null) {
            this.systemInterface.giveInventoryItem(seller, buyer, item, quantity, (LocaleMind)this.locale);
        }
        else {
            Log.logWarning(new StringBuffer().append("ScriptController[giveInventoryItem]: error - player, item or seller does not exist. seller: ").append(sellerName).append("  buyer: ").append(buyerName).append("  item: ").append(itemName).toString());
        }
    }

    /**
     * Returns null when the player is missing; otherwise it returns whatever systemInterface
     * reports.
     */
    public Entity getCurrentItem(final String playerName) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, playerName);
        if (theEntity != null) {
            return this.systemInterface.getCurrentItem(theEntity);
        }
        Log.logWarning(new StringBuffer().append("ScriptController.getCurrentItem: player does not exist: ").append(playerName).toString());
        return null;
    }

    /**
     * A null itemName skips the item lookup and hands null to systemInterface.setCurrentItem. A
     * non-null name that resolves to nothing aborts with a warning. A missing player is reported
     * through DebugLog.warn rather than Log.logWarning.
     */
    public void setCurrentItem(final String playerName, final String itemName) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, playerName);
        if (theEntity == null) {
            DebugLog.warn(new StringBuffer().append("ScriptController: setCurrentItem error - player does not exist: player name is: ").append(playerName).toString());
            return;
        }
        Entity theItem = null;
        if (itemName != null) {
            theItem = this.systemInterface.getEntityByName(this.locale, itemName);
            if (theItem == null) {
                Log.logWarning(new StringBuffer().append("ScriptController: setCurrentItem error - item does not exist: item name is: ").append(itemName).toString());
                return;
            }
        }
        this.systemInterface.setCurrentItem(theEntity, theItem);
    }

    public void setAvailable(final String entityName, final boolean isAvailable) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, entityName);
        if (theEntity != null) {
            this.systemInterface.setAvailable(theEntity, isAvailable);
        }
        else {
            Log.logWarning(new StringBuffer().append("ScriptController.setAvailable: error - no such entity: ").append(entityName).toString());
        }
    }

    /**
     * Declared final, as are stopRotation and getFloorShader, so subclasses cannot change them;
     * the locale is passed along with the entity.
     */
    public final void moveStop(final String entityName, final boolean stop) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, entityName);
        if (theEntity != null) {
            this.systemInterface.moveStop(this.locale, theEntity, stop);
        }
        else {
            Log.logWarning(new StringBuffer().append("ScriptController.moveStop: error - no such entity: ").append(entityName).toString());
        }
    }

    public final void stopRotation(final String entityName) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, entityName);
        if (theEntity != null) {
            this.systemInterface.stopRotation(this.locale, theEntity);
        }
        else {
            Log.logWarning(new StringBuffer().append("ScriptController.stopRotation: error - no such entity: ").append(entityName).toString());
        }
    }

    /**
     * The shader comes from the entity itself, not from shaderManager.
     */
    public final Shader getFloorShader(final String entityName) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, entityName);
        if (theEntity != null) {
            return theEntity.getFloorShader();
        }
        Log.logWarning(new StringBuffer().append("ScriptController.getFloorShader: error - no such entity: ").append(entityName).toString());
        return null;
    }

    /**
     * Checks locale for null and returns 0 when it is absent.
     */
    public int getLocaleEID() {
        if (this.locale != null) {
            return this.locale.getEntityID();
        }
        return 0;
    }

    /**
     * Renames by setting the "name" property through systemInterface, with the locale cast to
     * Entity; oldName must match an entity exactly.
     */
    public void setEntityName(final String oldName, final String newName) {
        final Entity theEntity = this.systemInterface.getEntityByName(this.locale, oldName);
        if (theEntity != null) {
            this.systemInterface.setProperty((Entity)this.locale, theEntity, "name", newName);
        }
        else {
            Log.logWarning(new StringBuffer().append("ScriptController.setEntityName: error - no such entity: ").append(oldName).toString());
        }
    }
}
