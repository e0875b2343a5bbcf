/*
 * Plays a video on the entity's skin texture. Property callbacks and message events mostly just
 * set fields and dirty flags. update applies them each frame in a fixed order: texture swap, then
 * reopening the source, then start or stop; an alignment-driven texture refresh waits until no
 * texture swap is pending. A channel list parsed from the pipe-separated "videoURLs" and
 * "videoTitles" lets next/previous or controlVideo choose the URL. videoHandle is -7 while no
 * video is open, and the guards treat any negative handle as none. calcVideoOffsets positions the
 * movie inside the texture from the two alignment codes.
 */
package muse.entity;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.entity.event.MessageEvent;
import muse.util.MediaInitializer;
import muse.util.character.Skin;
import muse.util.video.VideoPlayer;

public class VideoBody extends EntityBody implements MediaInitializer {

    private boolean playing;
    private boolean looping;
	// Create a byte value for video placement.
	// 0 is Top, 1 is middle, 
	// 2 is Bottom
    private byte verticalAlignment = 1;
    // 3 is left, 1 is center
    // 4 is right for horizontal alignment.
    private byte horizontalAlignment = 1;

    /**
     * -7 means no open video. stopVideoHandle resets to it, and checks use >= 0 to tell an open
     * handle.
     */
    private int videoHandle = -7;
    /**
     * Stays -2 until a texture is bound; refreshTexture is only called for values >= 0.
     */
    private int textureBindNumber = -2;
    /**
     * Texture width and height, filled by getTextureSize and passed to initVideo.
     */
    private int[] videoSize = new int[2];
    private String currentTexture = "misc\\default_video.jpg";
    private int horizontalOffset = 0;
    private int verticalOffset = 0;
    private String currentUrl = new String();

    private int movieWidth = 0;
    private int movieHeight = 0;

    /**
     * The four dirty flags are consumed in update; processPropertyChange and other callers only
     * set them.
     */
    private boolean textureDirty = false;
    private boolean sourceDirty = false;
    private boolean alignmentDirty = false;
    private boolean playbackDirty = false;
    /**
     * Titles and URLs are paired by index, and controlVideo relies on matching positions.
     */
    Vector videoTitles = new Vector();
    Vector videoURLs = new Vector();
    String currentChannel = new String("");
    /**
     * Position in videoURLs used by next/previous; it wraps at both ends.
     */
    private int channelIndex;

    protected void reset() {
        super.reset();
        // The channel index is reset only when a URL list exists.
        if (videoURLs.size() > 0) {
            channelIndex = 0;
        }
    }

    public void setIsRendered(boolean visible) {
        super.setIsRendered(visible);
        if (videoHandle >= 0) {
            getVideoPlayer().setVideoVisible(visible);
        }
    }

    public void initialize() {
        super.initialize();
        getProperty("texture").setCallback(this);
        getProperty("horizontal_alignment").setCallback(this);
        // Each forceCallback follows its setCallback. "texture", "pause" and "media_url" get only
        // the callback.
        getProperty("horizontal_alignment").forceCallback();
        getProperty("vertical_alignment").setCallback(this);
        getProperty("vertical_alignment").forceCallback();
        getProperty("loop").setCallback(this);
        getProperty("loop").forceCallback();
        getProperty("play").setCallback(this);
        getProperty("play").forceCallback();
        getProperty("pause").setCallback(this);
        getProperty("visibilityRadius").setCallback(this);
        getProperty("visibilityRadius").forceCallback();
        getProperty("videoURLs").setCallback(this);
        getProperty("videoURLs").forceCallback();
        getProperty("videoTitles").setCallback(this);
        getProperty("videoTitles").forceCallback();

        getProperty("media_url").setCallback(this);
    }

    public void skinBound(Skin skin) {
        super.skinBound(skin);
        // A new skin starts with the default video texture, so the next swap targets that name.
        // textureDirty makes the next update perform it.
        currentTexture = "misc\\default_video.jpg";
        textureDirty = true;
        skin.enableLOD(false);
    }

    public void update(long frameTimeMS) {
        super.update(frameTimeMS);
        // Alignment refresh waits until any texture swap is done and a texture is bound.
        if (alignmentDirty && !textureDirty && textureBindNumber >= 0) {
            theLocale.refreshTexture(textureBindNumber);
            alignmentDirty = false;
        }
        if (textureDirty) {
            String newTexture = getPropertyString("texture").trim();
            Skin skin = getSkin();
            // Bind number, current name and size change only if the swap succeeds. Either way the
            // flag clears and the source is marked for reopening.
            if (skin != null && skin.swapMaterialTexture(currentTexture, newTexture)) {
                if (textureBindNumber >= 0) {
                    theLocale.refreshTexture(textureBindNumber);
                }
                textureBindNumber = theLocale.getBoundTexture(newTexture, 49);
                currentTexture = newTexture;
                theLocale.getTextureSize(textureBindNumber, videoSize);
            }
            textureDirty = false;
            // A texture change always reopens the video, since its size feeds initVideo.
            sourceDirty = true;
        }
        if (sourceDirty && !textureDirty) {
            // Closes the old handle before opening, so at most one video is held.
            stopVideoHandle(); // close the previous video
            openVideo(currentUrl);
            if (videoHandle >= 0) {
                // Playback is re-applied only if the open succeeded. An empty URL leaves the
                // handle at -7.
                playbackDirty = true;
            }
            sourceDirty = false;
        }
        if (playbackDirty) {
            if (playing) {
                startVideo();
            } else {
                stopVideo();
            }
            playbackDirty = false;
        }
    }

    protected void processPropertyChange(Property property, String messageName) {
        String propName = property.getName();
        if (propName.equals("media_url")) {
            currentUrl = property.getString(this).trim();
            sourceDirty = true;
        } else if (propName.equals("play")) {
            playing = property.getBoolean(this);
            playbackDirty = true;
        } else if (propName.equals("pause")) {
            // Pause bypasses the dirty flags and goes straight to the locale with the current
            // handle.
            theLocale.pauseVideo(videoHandle);
        } else if (propName.equals("loop")) {
            looping = property.getBoolean(this);
            // A loop change sets playing false, so the next update stops the video. A later "play"
            // true restarts it in the new mode.
            playing = false;
            playbackDirty = true;
        } else if (propName.equals("next")) {
            // "next" and "previous" can arrive through message events, which call this method
            // directly.
            changeChannel(+1);
        } else if (propName.equals("previous")) {
            changeChannel(-1);
        } else if (propName.equals("texture")) {
            textureDirty = true;
        } else if (propName.equals("horizontal_alignment")) {
            String texPropValue = property.getString(this).trim().toLowerCase();

            if (texPropValue.equals("left")) {
                horizontalAlignment = 3;
            } else if (texPropValue.equals("center") || texPropValue.equals("centre")) {
                horizontalAlignment = 1;
            } else if (texPropValue.equals("right")) {
                horizontalAlignment = 4;
            } else {
                // Unrecognized values fall back to centered. The codes 3/1/4 and 0/1/2 are the
                // ones calcVideoOffsets tests.
                horizontalAlignment = 1;
            }
            alignmentDirty = true;
            calcVideoOffsets();
        } else if (propName.equals("vertical_alignment")) {
            String texPropValue = property.getString(this).trim().toLowerCase();

            if (texPropValue.equals("top")) {
                verticalAlignment = 0;
            } else if (texPropValue.equals("center") || texPropValue.equals("centre")) {
                verticalAlignment = 1;
            } else if (texPropValue.equals("bottom")) {
                verticalAlignment = 2;
            } else {
                verticalAlignment = 1;
            }
            alignmentDirty = true;
            calcVideoOffsets();
        } else if (propName.equals("visibilityRadius")) {
            setVisibilityRadius(property.getInt(this));
        } else if (propName.equals("videoURLs")) {
            loadVideoUrls();
        } else if (propName.equals("videoTitles")) {
            loadVideoTitles();
        }
        super.processPropertyChange(property, messageName);
    }

    public void processEntityEvent(Event ev) {
        switch (ev.type) {
        // Control events with primary 2 re-apply playback, and those with 16 hide the video. Each
        // case returns after a single super call, so the call at the end is not repeated.
        case (4):
            switch (((ControlEvent) ev).primary) {
            case (2):
                playbackDirty = true;
                super.processEntityEvent(ev);
                return;
            case (16):
                if (videoHandle >= 0) {
                    getVideoPlayer().setVideoVisible(false);
                }
                super.processEntityEvent(ev);
                return;
            }
            super.processEntityEvent(ev);
            return;
        case (8):
            MessageEvent messageEvent = (MessageEvent) ev;
            // The message text names the property and secondText is its new value. The value is
            // set and processed directly, then break reaches the super call once.
            Property property = this.getProperty(messageEvent.text);
            property.setValue(this, messageEvent.secondText);
            processPropertyChange(property, getEntityName());
            break;
        }
        super.processEntityEvent(ev);
    }

    public final int getTextureBindNumber() {
        return textureBindNumber;
    }

    /**
     * Runs only with an open video. For example, texture 512x256 and movie 320x240 centered give
     * horizontal (512-320)/2 = 96 and vertical (256-240)/2 = 8. Right alignment gives 192; top
     * gives vertical 16 and bottom 0. A movie larger than the texture gives negative offsets.
     */
    public final void calcVideoOffsets() {
        if (videoHandle >= 0) {
            if (horizontalAlignment == 3) {
                horizontalOffset = 0;
            } else if (horizontalAlignment == 1) {
                horizontalOffset = (videoSize[0] - movieWidth) / 2;
            } else if (horizontalAlignment == 4) {
                horizontalOffset = videoSize[0] - movieWidth;
            }

            if (verticalAlignment == 0) {
                verticalOffset = videoSize[1] - movieHeight;
            } else if (verticalAlignment == 1) {
                verticalOffset = (videoSize[1] - movieHeight) / 2;
            } else if (verticalAlignment == 2) {
                verticalOffset = 0;
            }
        }
    }

    public final int getHorizontalOffset() {
        return horizontalOffset;
    }

    public final int getVerticalOffset() {
        return verticalOffset;
    }

    public VideoPlayer getVideoPlayer() {
        return theLocale.getVideoPlayer(videoHandle);
    }

    private void loadVideoUrls() {
        // Rebuilds the list from scratch. StringTokenizer skips empty segments, so "a.mpg||b.mpg"
        // yields two URLs.
        videoURLs.clear();
        StringTokenizer tokenChopper = new StringTokenizer(getPropertyString("videoURLs"),"|");

        while (tokenChopper.hasMoreTokens()) {
          videoURLs.addElement(tokenChopper.nextToken().trim());
        }
        // The first URL becomes current and reopens on the next update. An empty property leaves
        // currentUrl untouched.
        if (videoURLs.size() > 0) {
        	currentUrl = (String) videoURLs.firstElement();
        	sourceDirty = true;
        }
    }

    private void loadVideoTitles() {
        // Titles only change the menu list; no source is reopened.
        videoTitles.clear();
        StringTokenizer tokenChopper;
        tokenChopper = new StringTokenizer(getPropertyString("videoTitles"),"|");

        while (tokenChopper.hasMoreTokens()) {
           videoTitles.addElement(tokenChopper.nextToken().trim());
        }
    }

    public Enumeration getVideoChannels () {
        return videoTitles.elements();
    }

    public boolean isMultiChannel() {
    	if ( videoURLs.size() > 1 ) {
    		return true;
    	}
    	return false;
    }

    public void controlVideo (String videoTitle) {
        // Only start video if a new URL is selected from the menu
    	if ( !videoTitle.equals( currentChannel ) ) {
    		currentChannel = videoTitle;
            int index = videoTitles.indexOf(videoTitle);
            String videoSource =
                (String) videoURLs.get(index);
            
            // The source is reopened and set to play only when the URL actually differs.
            // currentChannel is updated either way.
            if (!videoSource.equals(currentUrl)) {
                currentUrl = videoSource;
                sourceDirty = true;
                playing = true;
            }
    	} else {
			// if the same channel is clicked, stop the existing video
			String emptyVideoSource = "";
			stopVideo ();
		}
    }

    private void openVideo(String url) {
        // An empty URL opens nothing. On success, the movie size drives the offsets, and
        // visibility and mute follow isVisibleByPlayer.
        if (!url.equals("")) {
            videoHandle = theLocale.initVideo(url, videoSize, this);
            if (videoHandle >= 0) {
                VideoPlayer p = theLocale.getVideoPlayer(videoHandle);
                movieWidth = p.getMovieWidth();
                movieHeight = p.getMovieHeight();
                calcVideoOffsets();
                getVideoPlayer().setVideoVisible(isVisibleByPlayer());
                setSoundMute(!isVisibleByPlayer());
                alignmentDirty = true;
            }
        }
    }

    private void startVideo() { //start video
        if (videoHandle >= 0) {
            // Stops first so each start begins from a stopped state. looping then chooses between
            // looped and single play.
            theLocale.stopVideo(videoHandle); // start with stopped video
            if (looping) {
                theLocale.playVideoLoop(videoHandle, true);
            } else {
                theLocale.playVideo(videoHandle);
            }
        }
    }

    private void changeChannel(int direction) { //step through the channel list
        if (videoURLs.size() > 0) {
            // Wraps around. With 3 URLs, index 2 +1 gives 0 and index 0 -1 gives 2. Only the
            // source is flagged; update flags playback after a successful open.
            channelIndex += direction;
            if (channelIndex >= videoURLs.size()) {
                channelIndex = 0;
            } else if (channelIndex < 0) {
                channelIndex = videoURLs.size() - 1;
            }

            currentUrl = (String) videoURLs.get(channelIndex);
            sourceDirty = true;
        }
    }

    private void stopVideo() { //stop video
        theLocale.stopVideo(videoHandle);
    }

    private void stopVideoHandle() { //close the video
        if (theLocale != null) {
            // Skips the close when theLocale is null, but the handle is reset either way.
            theLocale.closeVideo(videoHandle);
        }
        videoHandle = -7;
    }

    public final void setSoundVolume(float volume) {
        // Scales by the entity's own sound volume; for example, 0.5 with a volume of 0.8 sends
        // 0.4.
        theLocale.setVideoVolume(videoHandle, volume * getSoundVolume());
    }

    public final void setSoundBalance(float balance) {
        theLocale.setVideoBalance(videoHandle, balance);
    }

    public final void setSoundMute(boolean mute) {
        super.setSoundMute(mute);
        // Mutes both the entity's sound and the video stream.
        theLocale.muteVideo(videoHandle, mute);
    }

    public void destroyed() {
        stopVideoHandle();
        super.destroyed();
    }

    public void initializeMedia() {
        // Makes the next update reopen the current URL.
        sourceDirty = true;
    }

    /**
     * The value printed as the video bind number is videoHandle, not textureBindNumber.
     */
    public String toString() {
        return super.toString() +
          "\nVideo Bind Number: " +
          videoHandle;
    }

}
