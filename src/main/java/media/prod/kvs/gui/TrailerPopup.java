package media.prod.kvs.gui;

import java.io.File;

import muse.client.ClientController;
import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.entity.UIListener;
import muse.texture.RenderApi;
import muse.util.Color2;
import muse.util.Point4;
import muse.util.PropertiesManager;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;
import muse.util.dmgl.DmglSimpleText;
import muse.util.dmgl.DmglText;
import muse.util.dmgl.DmglWidget;

/**
*
* Lightweight popup used by trailers. Besides the usual buttons it offers
* scrolling button animations, ripple images, a progress bar and a sound.
*
**/
public class TrailerPopup extends DmglFrame {
  
  /* A message that is using small font has this scale factor */
  private static final float messageFontScale = 0.25f;
  
  /* The simple text label when used as a progress indicator uses this value */
  private static final String ellipsis = "...";
  
  private static final int noneIndex = 0;
  private static final int firstIndex = 1;
  
  /* Related client components */
  private PanelManager popupManager;          /* Opens and closes panels */
  private ClientController clientContext;           /* Looks up the popup texts */
  private DmglFrame activeFrame;                     /* Current enclosing frame */
  private UIListener listener;                    /* Panel's interface listener */
  private int requestId;                          /* Identifier for the request */
  
  /* DMGL interface labels: */
  private DmglLabel valueLabel;                      /* Title label */
  private DmglLabel percentLabel;                    /* % while in progress bar */
  private DmglLabel progressHintLabel;               /* Progress hint */
  private DmglText textLabel;
  private DmglButton yesButton;                   /* Yes  */
  private DmglButton noButton;                    /* No */
  private DmglButton altOkButton;                 /* Default Ok */
  private DmglButton altCancelButton;             /* Default Cancel */
  private DmglButton okButton;                    /* Ok button */
  private DmglButton cancelButton;                /* Cancel button */
  private DmglImage okScrollImageFirst;            /* Ok Arrow Image First */
  private DmglImage okScrollImageSecond;           /* Ok Arrow Image Second  */
  private DmglImage cancelScrollImageFirst;        /* Cancel Arrow Image First */
  private DmglImage cancelScrollImageSecond;       /* Cancel Arrow Image Second */
  private DmglImage okStaticImage;                 /* Ok Static Image */
  private DmglImage cancelStaticImage;             /* Cancel Static Image */
  private DmglLabel okLabel;                   /* Ok text label */
  private DmglLabel cancelLabel;               /* Cancel text label */
  private DmglLabel yesLabel;                  /* Yes text label */
  private DmglLabel noLabel;                   /* No text label */
  private DmglImage backgroundImage;               /* Popup background image */
  private DmglSimpleText messageText;                 /* Message part of the popup */
  private DmglImage ripupImage = null;             /* Ripples on top */
  private DmglImage ripdownImage = null;           /* Ripples at bottom */
  private DmglImage spareImageFirst = null;
  private DmglImage spareImageSecond = null;
  private DmglLabel progressLabel = null;      /* Progress bar location */
  private int defaultDotCount = 3;                   /* Number of dots in the ellipsis */ 

  /* Popup kinds */

  /**
  * Default popup kind: uses yes, no buttons.
   */
  public static final int YES_NO = 0;
  /**
   * Ask to confirm something.
   * @see #OK_ONLY
   */
  public static final int OK_CANCEL = 1;
  /**
   * Inform but do nothing else.
   * @see #OK_CANCEL
   */
  public static final int OK_ONLY = 2;
  /**
   * Only allows a cancel option
   * @see #OK_ONLY
   */
  public static final int CANCEL_ONLY = 3;
  /**
   * Shows no buttons and ignores keys
   */
  public static final int AUTO_HIDE = 4;

  /* Action values: */

  /**
   * The value in the popup has been typed in
   */
  public static final int ACTION_VALUE = 1;
  /**
   * The button labeled "Ok" has been clicked
   */
  public static final int ACTION_OK = 2;
  /**
   * The button labeled "Cancel" has been clicked.
   */
  public static final int ACTION_CANCEL = 3;
  /**
   * The button labeled "Yes" has been clicked.
   */
  public static final int ACTION_YES = 4;
  /**
   * The button labeled "No" has been clicked.
   */
  public static final int ACTION_NO = 5;

  /**
  * Popup kind, one of YES_NO, OK_CANCEL, OK_ONLY, CANCEL_ONLY or AUTO_HIDE.
   */
  private int popupKind;

  /* Placement and appearance */

  /**
  * Background color
   */
  private static Color2 backgroundColor = new Color2(1.0F, 1.0F, 1.0F, 1.0F);

  /**
  * Border color of the displayed progress bar
   */
  private static Color2 borderColor = new Color2(1.0F, 1.0F, 1.0F, 1.0F);

  /**
  * Foreground color of the progress bar itself
   */
  private static Color2 progressBarColor = new Color2(1.0F, 1.0F, 1.0F, 1.0F);

  /**
  * Default title text for the popup.
   */
  private static final String defaultTitle = "Application Popup";

  private int contentWidth;

  private int contentPadding;

  /**
   * Left margin of the laid-out components.
   */
  private int leftMargin;

  /**
   * Right edge of the laid-out components
   */
  private int rightEdge;

  /**
   * Topmost edge of any vertically layed-out component
   */
  private int contentTop;

  /**
   * Bottommost edge of any vertically layed-out component
   */
  private int contentBottom;

  /**
   * Left edge of progress bar
   */
  private int progressX;

  /**
   * Top edge of progress bar
   */
  private int progressY;

  /**
   * The variable X-coordinate for the progress bar
   */
  private int progressEndX;

  /**
   * Full width of the progress bar itself
   */
  private int progressMaxWidth;

  /**
   * Draw height of the progress bar
   */
  private int progressHeight;

  /**
   * Current progress fraction
   * @see #progressMaxWidth
   */
  private float progressFraction;

  private String defaultMessage;

  /* Vertical layout lengths */

  /**
   * Base height of the popup without its content
   */
  private int baseHeight;

  /**
   * Size of the dead space at the bottom of the user interface.
   */
  private int bottomPadding;

  /* Horizontal layout control values */

  /**
   * Horizontal offset added to the left margin
   */
  private int leftOffset;

  /**
   * Offset subtracted from the right edge
   * @see #rightEdge
   */
  private int rightOffset;

  /**
   * Vertical spacing used between components
   */
  private int lineSpacing;

  private int extraSpacing;

  /**
   * Gap between the progress bar and its percent label
   */
  private int labelGap;

  private int defaultGap = 5;

  private int defaultMargin = 10;

  private int spareLayoutValue;
  /* Height of the area the popup is centered in */
  private int areaHeight;
  private String replyText;
  private int popupTimeout;

  /**
   * Does the popup display a title label?
   */
  private boolean hasTitle;

  /**
   * Is any body copy to be displayed?
   */
  private boolean hasMessage;

  /**
   * Whether extra lines of text are laid out
   */
  private boolean hasSecondLines;

  /**
  * Controls whether to hide the label used for progress text
   */
  private boolean hideLabelOnUpdate;

  /**
   * Controls whether we should draw a progress bar
   */
  private boolean hasProgressBar;

  /**
   * Should we draw any manner of button at all?
   */
  private boolean hasButtons;

  /* Computed high-level lengths */

  /**
  * Pixel height needed for drawing the popup title
   */
  private int titleHeight = 0;

  /**
  * Pixel height needed for drawing the popup message
   */
  private int messageHeight = 0;

  /**
  * Number of lines in the first text block
   */
  private int lineCountFirst = 0;

  /**
  * Number of lines in the second text block
   * @see #lineCountFirst
   */
  private int lineCountSecond = 0;

  private int buttonRowOffset = 0;

  private int buttonOffset = 0;

  /**
  * Total height for the popup
   */
  private int totalHeight = 0;

  private int lineHeight;                  /* Height of one text line */

  /**
  * Handle of the popup's sound
   */
  private int soundHandle;

  private boolean unusedFlagFirst = false;

  private boolean unusedFlagSecond = false;

  /**
  * Whether the ripple images are drawn
   */
  private boolean showRipples = false;

  private static final long noTimeValue = -1;
  /**
  * Update period for the scrolling buttons
   */
  private static final long scrollPeriodMs = 10000;
  /**
   * -1 means the scroll cycle has not started. Only animate assigns it, so the cycle keeps its
   * phase across popups.
   */
  private long animationStart = noTimeValue;
  private int scrollWidth;
  private float scrollTexStart;
  private float scrollTexWidth;
  /**
   * Scratch buffer shared by initialize and setScrollProgress.
   */
  private float[] texCoords = new float[4];

  /**
   * Takes the shared panel manager and its client context, which supplies every localized string
   * the popup shows.
   */
  public TrailerPopup() {
    popupManager = PanelManager.getInstance();
    clientContext = popupManager.getClientContext();
  }

  /**
   * Must run before setPopup or draw. The layout must supply every widget fetched here without a
   * null check, with the cast types shown; only Ripup, Ripdown and Label ProgressBar are optional.
   */
  public void initialize(WidgetLoader widgetLoader) {
    WidgetLoader loader = new WidgetLoader();
    /**
    * Path of the popup layout file
     */
    final String WINDOW_EXTENSION = new StringBuffer()
      .append("media/prod/")
      .append(PropertiesManager.getStringProperty("client", "metaworld"))
      .append("/gui/PopupPanel.xml")
      .toString();
    File t = new File(WINDOW_EXTENSION);
    widgetLoader.loadFrame(this, "/gui/PopupPanel.xml");

    yesLabel = (DmglLabel)getWidget("Label Yes");
    noLabel = (DmglLabel)getWidget("Label No");
    okLabel = (DmglLabel)getWidget("Label Ok");
    cancelLabel = (DmglLabel)getWidget("Label Cancel");
    messageText = (DmglSimpleText)getWidget("Message");
    messageText.setFontScale(0.25f);
    messageText.setMaximumCharactersPerLine(50);
    okButton = (DmglButton)getWidget("button_Ok");
    cancelButton = (DmglButton)getWidget("button_Cancel");
    okScrollImageFirst = (DmglImage)getWidget("button_ok_scroll_01");
    okScrollImageSecond = (DmglImage)getWidget("button_ok_scroll_02");
    cancelScrollImageFirst = (DmglImage)getWidget("button_cancel_scroll_01");
    cancelScrollImageSecond = (DmglImage)getWidget("button_cancel_scroll_02");
    okStaticImage = (DmglImage)getWidget("button_ok_static");
    cancelStaticImage = (DmglImage)getWidget("button_cancel_static");
    backgroundImage = (DmglImage)getWidget("Background");

    /* Localized texts for the buttons: */
    yesLabel.setText(clientContext.getGui().getMessage("POPUP_YES"));
    noLabel.setText(clientContext.getGui().getMessage("POPUP_NO"));
    okLabel.setText(clientContext.getGui().getMessage("POPUP_OK"));
    cancelLabel.setText(clientContext.getGui().getMessage("POPUP_CANCEL"));
    
    /* Optional stuff: */

    /* Optional rippling background: */
    if (getWidget("Ripup") != null) {
      // Stays null when the layout lacks it, so showRipples may only be true when both ripple
      // widgets exist.
      ripupImage = (DmglImage)getWidget("Ripup");
    }
    if (getWidget("Ripdown") != null) {
      ripdownImage = (DmglImage)getWidget("Ripdown");
    }
    /* Optional progress bar: */
    if (getWidget("Label ProgressBar") != null) {
      // Stays null without this widget, and setPopup reads it whenever a progress bar is
      // requested.
      progressLabel = (DmglLabel)getWidget("Label ProgressBar");
    }

    // Captured once, before any scrolling resizes the image or changes its texture coordinates;
    // setScrollProgress always works from these original values. The cancel scroll images reuse
    // them, so they are expected to match the ok image in width and texture range.
    scrollWidth = okScrollImageFirst.getScaledWidth();
    okScrollImageFirst.getTextureCoordinates(texCoords);
    // texCoords[0] is read as the texture start and texCoords[2] as its width, matching the
    // argument order of setTextureCoordinates.
    scrollTexStart = texCoords[0];
    scrollTexWidth = texCoords[2];

    setCenterAlignment(okScrollImageFirst);
    setCenterAlignment(okScrollImageSecond);
    setCenterAlignment(cancelScrollImageFirst);
    setCenterAlignment(cancelScrollImageSecond);
  }

  /**
   * Sets the popup's background color.
   * @param color new background color
   * @see #setProgressBarColor
   */
  public void setBackgroundColor(Color2 color) {
    // The colors are static, so this changes the color for every TrailerPopup, not just this one.
    backgroundColor = color;
  }

  /**
   * Sets the color of the progress bar's outline. Default is fullbright White
   * @param color new border color
   * @see #setProgressBarColor
   */
  public void setBorderColor(Color2 color) {
    // Static as well, so shared by all popups.
    borderColor = color;
  }

  /**
   * Sets the popup's progress bar color. Default is fullbright White
   * @param color new progress bar color
   */
  public void setProgressBarColor(Color2 color) {
    // Static as well; setPopup overwrites it from the progress label whenever a progress bar is
    // requested.
    progressBarColor = color;
  }

  /**
   * Sets the popup progress bar's layout.
   * @param progressWidth width of progress bar
   * @param progressHeight height of progress bar
   * @see #updateProgressBar
   */
  public void setProgressBar(float progressWidth,
      float progressHeight) {
    // Fractional sizes are truncated toward zero.
    this.progressMaxWidth = (int)progressWidth;
    this.progressHeight = (int)progressHeight;
  }

  /**
   * If newFraction < 1 then updates the progress bar to newFraction and the
   * percent label to "newFraction x 100%", otherwise calls accept().
   * @param newFraction new value
   * @param formatter ignored string
   * @see #accept
   */
  public void updateProgressBar(float newFraction,
      String formatter) {
    // A fraction of 1 or more closes the popup with a positive reply instead of drawing a full
    // bar.
    if (newFraction >= 1.0f) {
      accept();

      return;
    }

    progressFraction = newFraction;

    if (hideLabelOnUpdate && progressHintLabel != null) {
      progressHintLabel.setVisible(false);
    }

    // The percent is truncated, so 0.999 shows "99%".
    if (percentLabel != null) {
      percentLabel.setText(new StringBuffer()
        .append((int)(newFraction*100))
        .append("%")
        .toString());
    }

    // For progressX 100, progressMaxWidth 200 and newFraction 0.5 the filled part ends at 200.
    progressEndX = progressX + (int)(newFraction*progressMaxWidth);
  }

  /**
   * Sets up a predefined popup when {@link #initialize} has
   * completed and opens it.
   * @param client listener receiving the reply
   * @param requestId popup request number
   * @param showRipples true to draw the ripple images
   * @param messageText key of the popup message text
   * @param hintText second popup text
   * @param kind popup kind
   * @param wantsProgress true when asking for progress bar
   * @param hideLabel true to hide the progress hint label on updates
   * @param timeout popup timeout
   */
  public void setPopup(UIListener client,
      int requestId,
      boolean showRipples,
      String messageText,
      String hintText,
      int kind,
      boolean wantsProgress,
      boolean hideLabel, int timeout) {
    // The same instance serves each popup, so per-popup heights and every button widget are reset
    // before the new kind shows its own.
    titleHeight = 0;
    messageHeight = 0;
    lineCountFirst = 0;
    lineCountSecond = 0;
    buttonRowOffset = 0;
    buttonOffset = 0;
    totalHeight = 0;
    yesLabel.setVisible(false);
    noLabel.setVisible(false);
    okLabel.setVisible(false);
    cancelLabel.setVisible(false);
    okScrollImageFirst.setVisible(false);
    okScrollImageSecond.setVisible(false);
    okStaticImage.setVisible(false);
    cancelScrollImageFirst.setVisible(false);
    cancelScrollImageSecond.setVisible(false);
    cancelStaticImage.setVisible(false);
    okButton.setActive(false);
    okButton.setVisible(false);
    cancelButton.setActive(false);
    cancelButton.setVisible(false);
    this.messageText.setVisible(false);
    this.showRipples = showRipples;
    this.listener = client;
    this.requestId = requestId;
    this.hasTitle = false;
    // A null message means no body text; otherwise it is a key looked up in the GUI string table.
    this.hasMessage = messageText != null;
    this.hasButtons = kind != AUTO_HIDE;
    this.hasProgressBar = wantsProgress;
    this.hideLabelOnUpdate = hideLabel;
    this.popupTimeout = timeout;
    this.popupKind = kind;

    if (hasMessage) {
      // 0.25 × 0.75 gives 0.1875; the quit message below raises this to 0.25 × 1.25 = 0.3125.
      this.messageText.setFontScale((float)(messageFontScale*0.75f));
      this.messageText.setMaximumCharactersPerLine(65);
      this.messageText.setText(clientContext.getGui().getMessage(messageText));
      this.messageText.setVisible(true);
      if (messageText.equals(clientContext.formatName("POPUP_QUIT_YES_NO"))) {
        this.messageText.setFontScale((float) (messageFontScale * 1.25f));
      }
    }

    if (kind == OK_ONLY) {
      okButton.setActive(true);
      okButton.setVisible(true);
      okStaticImage.setVisible(true);
      okLabel.setVisible(true);
    } else if (kind == CANCEL_ONLY) {
      cancelButton.setActive(true);
      cancelButton.setVisible(true);
      cancelStaticImage.setVisible(true);
      cancelLabel.setVisible(true);
    } else if (kind == OK_CANCEL) {
      okButton.setActive(true);
      okButton.setVisible(true);
      okStaticImage.setVisible(true);
      okLabel.setVisible(true);
      cancelButton.setActive(true);
      cancelButton.setVisible(true);
      cancelStaticImage.setVisible(true);
      cancelLabel.setVisible(true);
    } else if (kind == YES_NO) {
      okButton.setActive(true);
      okButton.setVisible(true);
      okStaticImage.setVisible(true);
      yesLabel.setVisible(true);
      cancelButton.setActive(true);
      cancelButton.setVisible(true);
      cancelStaticImage.setVisible(true);
      noLabel.setVisible(true);
    }
    
    totalHeight = baseHeight;
    int count = 0;

    if (hasTitle) {
      totalHeight += titleHeight;
      count++;
    }

    if (hasMessage) {
      totalHeight += messageHeight;
      count++;
    }

    if (hasSecondLines) {
      totalHeight += (lineHeight*(lineCountFirst + lineCountSecond));
      count += lineHeight;
    }

    if (hasProgressBar) {
      // The bar takes its size and colors from the progress label widget, so restyling that widget
      // in the layout restyles the bar.
      setProgressBar((float)progressLabel.getWidth(),
        (float)progressLabel.getHeight());
      setProgressBarColor(progressLabel.getTextColor());
      setBorderColor(progressLabel.getBackground());
      this.messageText.setVisible(true);
      updateProgressBar(0,""); 
    }

    if (hasButtons) {}

    // One spacing goes between each pair of counted parts. With a title and a message, count is 2
    // and one spacing is added.
    totalHeight += ((count - 1)*lineSpacing);
    totalHeight += bottomPadding;
    // Centers the popup vertically: with areaHeight 600 and totalHeight 200 the content spans 200
    // to 400.
    contentTop = (areaHeight - totalHeight)/2;
    contentBottom = contentTop + totalHeight;

    int x = leftMargin + leftOffset;
    int w = rightEdge - rightOffset;
    // Layout runs upward from the bottom edge, above the base area.
    int y = contentBottom - baseHeight;

    if (hasTitle) {
      y -= (titleHeight);
      valueLabel.setLocation(x, y);
    }

    if (hasProgressBar) {
      progressX = progressLabel.getLocX();
      progressY = progressLabel.getLocY();
      progressEndX = progressX + (int)(progressFraction*progressMaxWidth);
      if (percentLabel != null) {
        percentLabel.setLocation(progressX + progressMaxWidth + labelGap,
          progressY);
      }
    }

    popupManager.openPanel(this);
  }

  /**
   * Sets the active frame for this popup
   * @param frame new frame
   */
  public void setActiveFrame(DmglFrame frame) {
    activeFrame = frame;
  }

  public void draw(long timeStamp) {
    if (isSuspended()) {
      return;
    }

    window.enable(3042);
    backgroundImage.draw();
    if (showRipples) {
      ripupImage.draw();
      ripdownImage.draw();
    }

    if (hasProgressBar) {
      window.enable(3042);
      window.bindTexture(3553,
        DmglFrame.whiteBind);
      // Six vertices fill the rectangle from progressX to progressEndX, so the filled part grows
      // with the fraction.
      window.begin(4);
      window.color(progressBarColor.red, progressBarColor.green,
        progressBarColor.blue, progressBarColor.alpha);
      window.vertex(progressX, progressY + progressHeight);
      window.vertex(progressX, progressY);        
      window.vertex(progressEndX, progressY + progressHeight);
      window.vertex(progressX, progressY);
      window.vertex(progressEndX, progressY);
      window.vertex(progressEndX, progressY + progressHeight);
      window.end();
      window.begin(1);
      window.color(borderColor.red,
        borderColor.green, borderColor.blue, borderColor.alpha);
      /* Outline as four line segments: */
      /* Top edge: */
      window.vertex(progressX, progressY);
      window.vertex(progressX + progressMaxWidth, progressY);
      /* Right edge: */
      window.vertex(progressX + progressMaxWidth, progressY);
      window.vertex(progressX + progressMaxWidth,
        progressY + progressHeight);
      /* Bottom edge: */
      window.vertex(progressX + progressMaxWidth,
        progressY + progressHeight);
      window.vertex(progressX, progressY + progressHeight);
      /* Left edge: */
      window.vertex(progressX, progressY + progressHeight);
      window.vertex(progressX, progressY);
      window.end();
    }

    if (hasTitle) {
      valueLabel.draw();
    }
    if (hasMessage) {
      messageText.draw();
    }

    // (int)(timeStamp % 2000)/500 runs from 0 to 3, and the substring keeps that many dots: at
    // timeStamp 1250 it is 2, giving "..". This relies on defaultDotCount equaling the ellipsis
    // length; a larger count gives a negative end index.
    if (hasProgressBar) {
      /*
      * Animated ellipsis, one more dot every 500 ms:
       */ 
      messageText.setText(ellipsis.substring(0,
        ellipsis.length() - (defaultDotCount - (int)(timeStamp % 2000)/500)));
      messageText.draw();
    }

    if (hasButtons) {
      // Updates the scroll images before they are drawn; this runs only while buttons are shown.
      animate(timeStamp);
      okButton.draw();
      cancelButton.draw();
      okScrollImageFirst.draw();
      okScrollImageSecond.draw();
      okStaticImage.draw();
      cancelScrollImageFirst.draw();
      cancelScrollImageSecond.draw();
      cancelStaticImage.draw();

      
      okLabel.draw();
      cancelLabel.draw();
      yesLabel.draw();
      noLabel.draw();
    }
  }

  /* Closes the popup and sends a positive reply to the listener */
  private void accept() {
    // Only YES_NO, OK_CANCEL and OK_ONLY get a reply here; CANCEL_ONLY and AUTO_HIDE close without
    // one. OK_CANCEL sends the empty reply text.
    replyText = "";

    popupManager.closePanel(this);

    // A null listener still closes the popup.
    if (listener != null) {
      switch (popupKind) {
      case YES_NO:
        listener.replyYesNo(requestId, true);
        break;

      case OK_CANCEL:
        listener.replyString(requestId, true, replyText);
        break;

      case OK_ONLY:
        listener.replyOk(requestId);
      }
    }
  }

  /* Closes the popup and sends a negative reply to the listener */
  private void decline() {
    // Only YES_NO, CANCEL_ONLY and OK_CANCEL get a reply here; OK_ONLY and AUTO_HIDE close without
    // one.
    replyText = "";

    popupManager.closePanel(this);

    if (listener != null) {
      switch (popupKind) {
      case YES_NO:
        listener.replyYesNo(requestId, false);
        break;

      case CANCEL_ONLY:
      case OK_CANCEL:
        listener.replyString(requestId, false, replyText);
        break;

      default:
        break;
      }
    }
  }

  public void processAction(int kind, Object source) {
    if (source instanceof DmglButton) {
      // Kind 0 confirms or declines through the pressed button. Kind 3 hides the static image so
      // the scrolling pair can show. Kind 2 puts the static image back and hides the scrolling
      // pair.
      if (kind == 0) {
        if ((source == altOkButton) || (source == okButton)) {
          accept();
        } else if ((source == altCancelButton) ||
            (source == cancelButton)) {
          decline();
        }
      } else if (kind == 3) {
        hideStaticImage((DmglButton)source);
      } else if (kind == 2) {
        resetScrollImages((DmglButton)source);
      }
    }
  }

  public void processKey(int keysym) {
    // AUTO_HIDE popups ignore every key.
    if (popupKind == AUTO_HIDE) {
      return;
    }

    if (keysym < 0) {
      return;
    }

    /* Ignore key releases */
    if ((keysym & 0x40000000) != 0) {
      return;
    }

    switch (keysym) {
    // Key 13 answers positively except on CANCEL_ONLY, and key 27 answers negatively except on
    // OK_ONLY, so a single-button popup gives its one answer for either key.
    case 13:

      if (popupKind == CANCEL_ONLY) {
        decline();
      } else {
        accept();
      }

      break;

    case 27:

      if (popupKind == OK_ONLY) {
        accept();
      } else {
        decline();
      }

      break;

    default:

      if (popupKind == OK_CANCEL) {
      }
    }
  }

  /**
   * Sets the sound used when this popup appears.
   * @param key sound name
   */
  public void setSound(String key) {
    // Loads the sound once; playSound replays it by handle.
    soundHandle = popupManager.getClientContext().getRenderSettings().loadSoundWithType(key, (byte)(1), true);
  }

  /**
   * Manually causes the intended sound event to play
   */
  public void playSound() {
    // A handle of -1 is skipped.
    if (soundHandle != -1) {
      forwardAction(soundHandle);
    }
  }

  private void hideStaticImage(DmglButton button) {
    if (button == okButton) {
      okStaticImage.setVisible(false);
    } else if (button == cancelButton) {
      cancelStaticImage.setVisible(false);
    }
  }

  private void resetScrollImages(DmglButton button) {
    if (button == okButton) {
      okStaticImage.setVisible(true);
      okScrollImageFirst.setVisible(false);
      okScrollImageSecond.setVisible(false);
    } else if (button == cancelButton) {
      cancelStaticImage.setVisible(true);
      cancelScrollImageFirst.setVisible(false);
      cancelScrollImageSecond.setVisible(false);
    }
  }

  private void animate(long timeStamp) {
    // The first animated frame starts the cycle.
    if (animationStart == noTimeValue) {
      animationStart = timeStamp;
    }

    // Advances the start by whole periods so progress stays within 0 to 1. With the start at 0 and
    // timeStamp 25000 the start moves to 20000 and progress is 0.5. An elapsed time of exactly one
    // period gives 1.0.
    while (timeStamp - animationStart > scrollPeriodMs) {
      animationStart += scrollPeriodMs;
    }

    float progress = (float)(timeStamp - animationStart)/scrollPeriodMs;

    // Only a focused, active button scrolls, and ok wins when both qualify.
    if (okButton.isFocused() && okButton.isActive()) {
      setScrollProgress(0, progress);
    } else if (cancelButton.isFocused() && cancelButton.isActive()) {
      setScrollProgress(1, progress);
    }
  }

  /**
   * which is 0 for the ok pair and 1 for the cancel pair; anything else throws.
   */
  private void setScrollProgress(int which, float progress) {
    DmglImage first;
    DmglImage second;

    switch (which) {
    case 0:
      first = okScrollImageFirst;
      second = okScrollImageSecond;

      break;

    case 1:
      first = cancelScrollImageFirst;
      second = cancelScrollImageSecond;

      break;

    default:
      throw new IllegalStateException("Unknown button");
    }

    int width = scrollWidth;
    int height = first.getScaledHeight();
    // With scrollWidth 100 and progress 0.25, first is 25 wide and second 75, so the pair always
    // adds up to the original width.
    int rightWidth = Math.round(width*progress);
    int leftWidth = width - rightWidth;
    first.setVisible(true);
    second.setVisible(true);
    first.setForeground(1.0F, 1.0F, 1.0F, 1.0F);
    first.setBackground(1.0F, 1.0F, 1.0F, 1.0F);
    second.setForeground(1.0F, 1.0F, 1.0F, 1.0F);
    second.setBackground(1.0F, 1.0F, 1.0F, 1.0F);

    // first shows the rightmost rightTCWidth of the texture and second its leftmost leftTCWidth,
    // placed after first, so the picture scrolls and wraps around as progress grows.
    float rightTCWidth = scrollTexWidth*progress;
    float leftTCWidth = scrollTexWidth - rightTCWidth;

    int color;
    if (RenderApi.supportsApi(1)) {
      color = 0;
    } else {
      color = 1;
    }

    first.setSize(rightWidth, height);
    // second is one pixel shorter and starts one pixel left of first's right edge, so the two
    // overlap by a pixel.
    second.setSize(leftWidth, height - 1);
    /**
    * Adjust position for the new width
     */
    second.setLocation(first.getLocX() + rightWidth - 1,
      first.getLocY(), first.getLocZ());

    /**
    * Adjust texture coordinates to get new size
     */
    first.getTextureCoordinates(texCoords);
    first.setTextureCoordinates(scrollTexStart + leftTCWidth,
      texCoords[1], rightTCWidth, texCoords[3]);
    second.getTextureCoordinates(texCoords);
    second.setTextureCoordinates(texCoords[0], texCoords[1],
      leftTCWidth, texCoords[3]);
  }

  private void setCenterAlignment(DmglWidget textLabel) {
    // Widgets whose alignment is already non-zero are left untouched; otherwise the location is
    // set again after the alignment change.
    if (textLabel.getAlignment() == 0) {
      textLabel.setAlignment((byte) 1);
      Point4 location = textLabel.getLocation();
      textLabel.setLocation(location.x, location.y, location.z);
    }
  }
}
