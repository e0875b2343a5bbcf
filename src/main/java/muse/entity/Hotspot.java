package muse.entity;

import muse.util.DebugLog;

/**
 * Holds the name, sound, image and focus info of one hotspot. Setters take values as given, with
 * no null checks.
 */
public class Hotspot {
    private String name;
    private String sound;
    /**
     * Stays -7 until setSoundBindNumber is called. The constructor doesn't set it.
     */
    private int soundBindNumber = -7;
    private String image;
    private String focusInfo;
    
    /**
     * Null values are accepted and stored unchanged.
     */
    public Hotspot(String name, String sound, String image, String focusInfo){
        this.name = name;
        this.sound = sound;
        this.image = image;
        this.focusInfo = focusInfo;
    }
    
    /**
     * Gets the value of name
     *
     * @return the value of name
     */
    
    public String getName(){
        return this.name;
    }
    
    /**
     * Sets the value of name
     *
     * @param argName Value to assign to this.name
     */
    
    public void setName(String argName){
        this.name = argName;
    }
    
    /**
     * Gets the value of sound
     *
     * @return the value of sound
     */
    
    public String getSound(){
        return this.sound;
    }
    
    /**
     * Sets the value of sound
     *
     * @param argSound Value to assign to this.sound
     */
    
    public void setSound(String argSound){
        this.sound = argSound;
    }
    
    /**
     * Gets the value of soundBindNumber
     *
     * @return the value of soundBindNumber
     */
    
    public int getSoundBindNumber(){
        return this.soundBindNumber;
    }
    
    /**
     * Sets the value of soundBindNumber
     *
     * @param argSoundBindNumber Value to assign to this.soundBindNumber
     */
    
    public void setSoundBindNumber(int argSoundBindNumber){
        this.soundBindNumber = argSoundBindNumber;
    }
    
    /**
     * Gets the value of image
     *
     * @return the value of image
     */
    
    public String getImage(){
        return this.image;
    }
    
    /**
     * Sets the value of image
     *
     * @param argImage Value to assign to this.image
     */
    
    public void setImage(String argImage){
        this.image = argImage;
    }
    
    /**
     * Gets the value of focusInfo
     *
     * @return the value of focusInfo
     */
    
    public String getFocusInfo(){
        return this.focusInfo;
    }
    
    /**
     * Sets the value of focusInfo
     *
     * @param argFocusInfo Value to assign to this.focusInfo
     */
    
    public void setFocusInfo(String argFocusInfo){
        this.focusInfo = argFocusInfo;
    }
    /**
     * Prints four fields but not soundBindNumber. A null field prints as "null".
     */
    public void print(){
        DebugLog.debugPrint("Name " + name);
        DebugLog.debugPrint("Sound " + sound);
        DebugLog.debugPrint("Image " + image);
        DebugLog.debugPrint("Focus Info " + focusInfo);
    }
}
