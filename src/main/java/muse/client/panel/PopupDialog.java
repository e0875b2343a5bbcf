package muse.client.panel;

import java.io.File;
import java.util.Vector;

import muse.client.ClientController;
import muse.entity.UIListener;
import muse.renderer.FontRenderer;
import muse.renderer.Renderer3;
import muse.texture.RenderApi;
import muse.util.Color2;
import muse.util.DebugLog;
import muse.util.Log;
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
 * Modal dialog for popups that require some kind of user interaction
 */
public class PopupDialog extends DmglFrame
{
	// The font scale factor we want
	private static final float TEXT_SCALE_FACTOR = 0.25f;

	private static final String ELLIPSIS = "...";

	private static final int DEFAULT_TYPE = 0;
	private static final int DEFAULT_PRIORITY = 1;

	// Vector to hold parties interested in popup actions
	private Vector popupListeners = new Vector();

	// Reference to the panel manager
	private PanelManager popupManager;

	// The client's context
	private ClientController clientController;

	// Frame this popup has been attached to
	private DmglFrame parentFrame;

	// Listener that receives the popup replies
	private UIListener replyListener;

	// ID of the requested popup
	private int requestId;

	// The popup dialog's main text elements
	private DmglLabel titleLabel, progressLabel, updateLabel;
	private DmglText contentText;

	// The popup dialog's push buttons
	private DmglButton okButton, cancelButton, yesButton, noButton, xmlOkButton, xmlCancelButton;
	private DmglImage okScrollImage1, okScrollImage2, cancelScrollImage1, cancelScrollImage2;
	private DmglImage okStaticImage, cancelStaticImage;
	private DmglLabel yesLabel, noLabel, okLabel, cancelLabel;

	// Button font scales as loaded, before any per-popup scaling
	private float okFontScale, cancelFontScale, yesFontScale, noFontScale;

	private DmglImage backgroundImage;
	private DmglSimpleText messageText;

	private DmglImage ripupImage = null;
	private DmglImage ripdownImage = null;
	private DmglImage okExtraImage = null;
	private DmglImage cancelExtraImage = null;


	private DmglLabel progressBarLabel = null;

	// Constants ////////////////////////////////////////////////////////

	/**
	 * The number of content lines visible at any one time in the panel.
	 */
	private int visibleLineCount = 3;

	/**
	 * The popup dialog accepts a yes or no response
	 */
	public static final int TYPE_YES_NO = 0;

	/**
	 * The popup dialog accepts an ok or cancel response
	 */
	public static final int TYPE_OK_CANCEL = 1;

	/**
	 * The popup dialog accepts an ok response
	 */
	public static final int TYPE_OK = 2;

	/**
	 * The popup dialog accepts a cancel response
	 */
	public static final int TYPE_CANCEL = 3;

	/**
	 * The popup dialog accepts no response
	 */
	public static final int TYPE_NONE = 4;

	// Content types
	public static final int TYPE_INPUT = 1;

	/**
	 * The content-type values share numbers with the button types: TYPE_INPUT equals
	 * TYPE_OK_CANCEL, TYPE_CONFIRM equals TYPE_OK, TYPE_LIST equals TYPE_CANCEL and TYPE_BUSY
	 * equals TYPE_NONE. show, confirm and cancel compare buttonType against both sets, so changing
	 * any of these values changes which buttons appear and which reply is sent.
	 */
	public static final int TYPE_CONFIRM = 2;

	public static final int TYPE_LIST = 3;

	public static final int TYPE_BUSY = 4;

	public static final int TYPE_PROGRESS = 5;

	/**
	 * Button layout of the current popup, one of the button TYPE_ constants
	 */
	private int buttonType;

	// State Info ///////////////////////////////////////////////////////

	// Colors
	private static Color2 borderColor = new Color2(1f, 1f, 1f, 1f);
	/**
	 * The colors are static, so setting one on any PopupDialog changes it for all of them.
	 */
	private static Color2 outlineColor = new Color2(1f, 1f, 1f, 1f);
	private static Color2 backgroundColor = new Color2(1f, 1f, 1f, 1f);

	// Name of frame
	private static final String DEFAULT_NAME = "Application Popup";

	// Size of the dialog box in screen coordinates
	private int dialogWidth, dialogHeight;
	private int dialogLeft, dialogRight, dialogTop, dialogBottom;


	// Position of the progress bar rectangle in screen coordinates
	private int barX, barY, barFillRight;

	// Size of the progress bar in screen coordinates
	private int barWidth, barHeight;

	// Progress between 0 and 1
	private float progress;

	// Message to display in progress message label
	private String progressMessage;

	// Text to display while loading
	private String loadingText;

	// Sizes in screen coordinates of margins, spacing, and other layout data
	private int topMargin, bottomMargin, leftMargin, rightMargin,
			lineSpacing, barGap, buttonGap, borderSize = 5,
			cornerRadius = 10;

	// Size of the screen in canonical units
	private int canvasWidth, canvasHeight;

	// Data required for callbacks
	private String inputText = "";
	private int extraData;

	private boolean hasTitle, hasMessage, hasExtra, hasUpdate, hasProgressBar, hasButtons;

	private int titleHeight = 0;
	private int messageHeight = 0;
	private int extraHeightA = 0;
	private int extraHeightB = 0;
	private int progressHeight = 0;
	private int buttonHeight = 0;
	private int contentHeight = 0;

	// Number of lines of extra information
	private int extraRowHeight;

	// ID returned by the queueText method
	private int pendingTextId;

	private boolean needsRelayout = false;
	private boolean wasShown = false;
	private boolean usesXmlLayout = false;

	// Animations
	private static final long NO_TIME = -1L;
	private static final long ANIMATION_PERIOD_MS = 10000L;
	private long animationStart = NO_TIME;
	private int buttonScaledWidth;
	private float textureU0, textureU1;
	private float[] textureCoords = new float[4];

	public PopupDialog( Renderer3 render3 )
	{
		super(render3, render3.getFontRenderer(), render3.mediaManager);

		// Environment reference
		popupManager = PanelManager.getInstance();
		clientController = popupManager.getClientContext();
	}

	public void initLayout( WidgetLoader wl )
	{
		// Widget initializations ///////////////////////////////////////////////

		canvasWidth = window.getCanvasWidth();
		canvasHeight = window.getCanvasHeight();

		new WidgetLoader();
		String defFile = "media/prod/" +
				PropertiesManager.getStringProperty("client", "metaworld") +
				"/gui/PopupPanel.xml";

		// Get the widget structure we need to build the frame
		if (new File(defFile).exists())
		{
			wl.loadFrame( this, "/gui/PopupPanel.xml" );
			usesXmlLayout = true;
		}

		// Setup text boxes
		titleLabel = new DmglLabel( this, "Popup Title" );
		contentText = new DmglText( this, "Popup Content" );

		// Setup buttons
		okButton = new DmglButton( this, "Popup Ok Button" );
		cancelButton = new DmglButton( this, "Popup Cancel Button" );
		yesButton = new DmglButton( this, "Popup Yes Button" );
		noButton = new DmglButton( this, "Popup No Button" );

		// Setup update labels
		updateLabel = new DmglLabel( this, "Popup Update String" );
		progressLabel = new DmglLabel( this, "Popup Progress Number" );


		// Styles are loaded after the widgets above exist. The loop below covers every widget in
		// the frame, XML ones included.
		try
		{
			// Load XML stuff
			wl.loadProgressBar( this );
		}
		catch (Exception e)
		{
			Log.logFatalException( "Popup: Error with the XML loading.", e );
		}

		// Load in the font elements.
		for ( int i = 0; i < widgets.size(); i++ )
		{
			DmglWidget w = (DmglWidget)widgets.elementAt( i );
			try
			{
				if ( w instanceof DmglButton )
				{
					// Every button routes its actions to this frame's processAction.
					wl.loadButton( (DmglButton)w );
					w.setMouseMotion( true );
					w.setMouseSelection( true );
					w.setActionHandler( this );
				}
				else if ( w instanceof DmglLabel )
				{
					wl.loadLabel( (DmglLabel)w );
				}
				else if ( w instanceof DmglText )
				{
					DmglText t = (DmglText)w;
					wl.loadText( t );
					t.setMargins( 0, 0, 0, 0 );
				}
			}
			catch (Exception e)
			{
				Log.logFatalException( "Popup: Error with the XML loading of widgets.", e );
			}
		}

		// Load text for buttons; try to load from language pack
		okButton.setLabel( clientController.getGui().getMessage( "POPUP_OK" ));
		cancelButton.setLabel( clientController.getGui().getMessage( "POPUP_CANCEL" ));
		yesButton.setLabel( clientController.getGui().getMessage( "POPUP_YES" ));
		noButton.setLabel( clientController.getGui().getMessage( "POPUP_NO" ));

		okFontScale = okButton.getFontScale();
		cancelFontScale = cancelButton.getFontScale();
		yesFontScale = yesButton.getFontScale();
		noFontScale = noButton.getFontScale();

		if ( usesXmlLayout )
		{
			// These lookups are cast and used without null checks, so the XML must define each of
			// these names. Only Ripup, Ripdown and Label ProgressBar are optional.
			yesLabel = (DmglLabel) getWidget("Label Yes");
			noLabel = (DmglLabel) getWidget("Label No");
			okLabel = (DmglLabel) getWidget("Label Ok");
			cancelLabel = (DmglLabel) getWidget("Label Cancel");

			yesLabel.setText( clientController.getGui().getMessage( "POPUP_YES" ));
			noLabel.setText( clientController.getGui().getMessage( "POPUP_NO" ));
			okLabel.setText( clientController.getGui().getMessage( "POPUP_OK" ));
			cancelLabel.setText( clientController.getGui().getMessage( "POPUP_CANCEL" ));

			messageText = (DmglSimpleText) getWidget("Message");

			xmlOkButton = (DmglButton) getWidget("button_Ok");
			xmlCancelButton = (DmglButton) getWidget("button_Cancel");

			okScrollImage1 = (DmglImage) getWidget("button_ok_scroll_01");
			okScrollImage2 = (DmglImage) getWidget("button_ok_scroll_02");
			cancelScrollImage1 = (DmglImage) getWidget("button_cancel_scroll_01");
			cancelScrollImage2 = (DmglImage) getWidget("button_cancel_scroll_02");

			okStaticImage = (DmglImage) getWidget("button_ok_static");
			cancelStaticImage = (DmglImage) getWidget("button_cancel_static");

			backgroundImage = (DmglImage) getWidget( "Background" );

			if ( getWidget("Ripup") != null )
			{
				ripupImage = (DmglImage) getWidget( "Ripup" );
			}
			if ( getWidget("Ripdown") != null )
			{
				ripdownImage = (DmglImage) getWidget( "Ripdown" );
			}

			if ( getWidget( "Label ProgressBar" ) != null )
			{
				progressBarLabel = (DmglLabel) getWidget( "Label ProgressBar" );
			}

			// Ends in the three-character ELLIPSIS that draw trims for the animation.
			loadingText = clientController.getGui().getMessage("POPUP_LOADING") + ELLIPSIS;

			setDefaultAlignment( okScrollImage1 );
			setDefaultAlignment( okScrollImage2 );
			setDefaultAlignment( cancelScrollImage1 );
			setDefaultAlignment( cancelScrollImage2 );

			buttonScaledWidth = okScrollImage1.getScaledWidth();
			okScrollImage1.getTextureCoordinates( textureCoords );
			textureU0 = textureCoords[0];
			textureU1 = textureCoords[2];
		}
	}

	/*
	 * Add a listener to this dialog.
	 * @param popupListener Listener to control confirmations, etc.
	 */
	public void addPopupListener( PopupListener popupListener )
	{
		popupListeners.add( popupListener );
	}

	/*
	 * Remove a listener from this list.
	 * @param popupListener Listener to remove
	 */
	public void removePopupListener( PopupListener popupListener )
	{
		popupListeners.remove( popupListener );
	}


	public String getName()
	{
		return DEFAULT_NAME;
	}

	/**
	 * Set Color of border
	 */
	public void setBorderColor( Color2 color )
	{
		borderColor = color;
	}

	/**
	 * Set Color of outline
	 */
	public void setOutlineColor( Color2 color )
	{
		outlineColor = color;
	}

	/**
	 * Set Color of Background
	 */
	public void setBackgroundColor( Color2 color )
	{
		backgroundColor = color;
	}

	/**
	 * Set the desired width of the dialog box with respect to the
	 * display width.
	 * @param factor desired size ratio of output display
	 */
	public void setWidthFraction( float factor )
	{
		// Uses canvasWidth, which is 0 until initLayout runs. Example: a canvas 800 wide with
		// factor 0.5 gives width 400, left 200 and right 600, centering the dialog horizontally.
		dialogWidth = (int)( factor * ( canvasWidth ));
		dialogLeft = (int) ( ( canvasWidth - dialogWidth ) / 2f );
		dialogRight = dialogLeft + dialogWidth;
	}

	/**
	 * Set the ratios of the spacing between currently existing elements
	 * and this panel to the size of the output display.
	 *
	 * @param buttonGapFactor Gap between buttons normalized by DisplayWidth
	 * @param barGapFactor Gap between progress bar and margin normalized by DisplayHeight
	 * @param lineSpacingFactor Gap between content lines normalized by DisplayHeight
	 */
	public void setSpacing( float buttonGapFactor, float barGapFactor, float lineSpacingFactor )
	{
		// Like the other size setters, this depends on the canvas sizes read in initLayout. Before
		// that call they are 0, and every gap comes out as 0.
		buttonGap = (int) (buttonGapFactor * ( canvasWidth ));
		barGap = (int) (barGapFactor * ( canvasHeight ));
		lineSpacing = (int) (lineSpacingFactor * ( canvasHeight ));
	}

	/**
	 * Set the ratios of the various margins to the display window.
	 *
	 * @param topMarginFactor Gap between top of the panel and first element normalized by DisplayHeight
	 * @param bottomMarginFactor Gap between bottom of the panel and last element normalized by DisplayHeight
	 * @param leftMarginFactor Gap between left side of toolbar panel and contents normalized by DisplayWidth
	 * @param rightMarginFactor Gap between right side of toolbar panel and contents normalized by DisplayWidth
	 */
	public void setMarginFractions( float topMarginFactor, float bottomMarginFactor, float leftMarginFactor, float rightMarginFactor )
	{
		topMargin = (int) (topMarginFactor * (canvasHeight));
		bottomMargin = (int) (bottomMarginFactor * (canvasHeight));
		leftMargin = (int) (leftMarginFactor * (canvasWidth));
		rightMargin = (int) (rightMarginFactor * (canvasWidth));
	}

	/**
	 * Set the progress bar size.
	 * @param widthFactor desired width with respect to display
	 * @param heightFactor desired height with respect to display
	 */
	public void setProgressBarSize( float widthFactor, float heightFactor )
	{
		if ( !usesXmlLayout )
		{
			barWidth = (int)(widthFactor * canvasWidth );
			barHeight = (int)(heightFactor * canvasHeight );
		}
		else
		{
			// In XML mode the arguments are already pixel sizes, as show passes the progress bar
			// label's width and height, not fractions of the canvas.
			barWidth = (int)(widthFactor);
			barHeight = (int)(heightFactor);
		}
	}

	/**
	 * Set the progress of this progress bar
	 * @param progress progress of current progress
	 * @param goalName name of current goal being met
	 */
	public void setProgress( float progress, String goalName )
	{
		// When completely done, dismiss and return.
		if ( progress >= 1f )
		{
			// A value of 1 or more closes the popup through confirm and returns before any label
			// is touched. The reply then depends on buttonType.
			confirm();
			return;
		}

		// Process new progress value
		if ( progress > this.progress )
		{
			// Progress only moves forward, and a smaller value leaves the bar where it is. show
			// zeroes progress first, so each new popup starts empty.
			this.progress = progress;
		}

		if ( hasUpdate )
		{
			if ( !usesXmlLayout )
			{
				this.progressMessage = goalName;
				// A null goalName keeps the previous label text.
				if ( goalName != null ) updateLabel.setText( goalName );
			}
			else
			{
				// XML mode hides updateLabel instead of showing the goal name.
				updateLabel.setVisible( false );// clear out the text
			}
		}
		// Example: with barX 100, barWidth 200 and progress 0.42, the label reads "42%" and the
		// fill ends at x 184.
		progressLabel.setText( (int)(this.progress * 100f ) + "%" );
		barFillRight = barX + (int)(this.progress * barWidth );
	}

	/**
	 * Open up a popup dialog box used to obtain a response
	 * from the user.
	 *
	 * @param listener listener that receives the reply
	 * @param requestId ID of requested popup
	 * @param title Title of popup
	 * @param updateText Message text presented to the user
	 * @param updateFractionText not used
	 * @param buttonType Type of buttons. Are response options yes/no or ok/cancel
	 * @param hasProgressBar flag to signify progress bar to indicate percent complete
	 * @param hasUpdate flag to signify there is text to display as update
	 * @param extraData data associated with this popup
	 */
	public void show( UIListener listener, int requestId, String title, String updateText, String updateFractionText, int buttonType, boolean hasProgressBar, boolean hasUpdate, int extraData )
	{
		// Clear out the draw properties.
		titleHeight = 0;
		messageHeight = 0;
		extraHeightA = 0;
		extraHeightB = 0;
		progressHeight = 0;
		buttonHeight = 0;
		contentHeight = 0;
		// Must be zeroed here because setProgress never lowers progress.
		progress = 0;

		// All buttons start hidden and inactive so a reused dialog keeps nothing from the previous
		// popup. Only the branch matching buttonType turns some back on.
		okButton.setVisible( false );
		okButton.setActive( false );
		cancelButton.setVisible( false );
		cancelButton.setActive( false );

		yesButton.setVisible( false );
		yesButton.setActive( false );
		noButton.setVisible( false );
		noButton.setActive( false );

		if ( usesXmlLayout )
		{
			yesLabel.setVisible( false );
			noLabel.setVisible( false );
			okLabel.setVisible( false );
			cancelLabel.setVisible( false );

			okScrollImage1.setVisible( false );
			okScrollImage2.setVisible( false );
			okStaticImage.setVisible( false );

			cancelScrollImage1.setVisible( false );
			cancelScrollImage2.setVisible( false );
			cancelStaticImage.setVisible( false );

			xmlOkButton.setActive( false );
			xmlOkButton.setVisible( false );

			xmlCancelButton.setActive( false );
			xmlCancelButton.setVisible( false );

			messageText.setVisible( false );

			if ( okExtraImage != null && cancelExtraImage != null )
			{
				okExtraImage.setVisible( false );
				cancelExtraImage.setVisible( false );
			}
		}

		// Reset defaults
		this.replyListener = listener;
		this.requestId = requestId;

		// Feed in the parameters from arguments
		this.hasTitle = ( title != null );
		this.hasMessage = updateText != null;
		// Any value other than TYPE_NONE counts as having buttons. buttonHeight below always comes
		// from okButton, whatever buttons are shown.
		this.hasButtons = buttonType != TYPE_NONE;
		this.hasProgressBar = hasProgressBar;
		this.hasUpdate = hasUpdate;
		this.extraData = extraData;
		this.buttonType = buttonType;

		// Set a title if one item was given
		if ( hasTitle )
		{
			titleLabel.setText( title );
			titleHeight = titleLabel.getHeight();
		}

		// Single line message
		if ( hasMessage )
		{
			if ( !usesXmlLayout )
			{
				// The width is fixed to the space between the margins before the text is set.
				// resizeToText then supplies the height used as messageHeight.
				contentText.setSize( dialogWidth -rightMargin - leftMargin, canvasHeight );
				contentText.setFontScaleWithCanvas( 1.0f );
				contentText.setText( updateText );
				contentText.resizeToText();
				contentText.setVisible( true );
				// When the current font is not a texture font, TEXT_SCALE_FACTOR (0.25) is
				// multiplied onto the scale the widget already has.
				if ( !FontRenderer.isTextureFont( fontRenderer.getFontName() ))
					contentText.setFontScale( contentText.getFontScale() * TEXT_SCALE_FACTOR);
				messageHeight = contentText.getHeight();
			}
			else
			{
				messageText.setText( updateText );
				messageText.setVisible( true );
			}
		}

		// Initialize and determine contents's buttons
		if ( buttonType == TYPE_CONFIRM )
		{
			if ( !usesXmlLayout )
			{
				okButton.setActive( true );
				okButton.setVisible( true );

				if ( !FontRenderer.isTextureFont( fontRenderer.getFontName() ))
					okButton.setFontScale( okFontScale * TEXT_SCALE_FACTOR);
			}
			else
			{
				xmlOkButton.setActive( true );
				xmlOkButton.setVisible( true );
				okStaticImage.setVisible( true );
				okLabel.setVisible( true );
				if ( okExtraImage != null )
				{
					okExtraImage.setVisible( true );
				}
			}

		}
		else if ( buttonType == TYPE_CANCEL )
		{
			if ( !usesXmlLayout )
			{
				cancelButton.setActive( true );
				cancelButton.setVisible( true );

				if ( !FontRenderer.isTextureFont( fontRenderer.getFontName() ))
					cancelButton.setFontScale( cancelFontScale * TEXT_SCALE_FACTOR);
			}
			else
			{
				xmlCancelButton.setActive( true );
				xmlCancelButton.setVisible( true );
				cancelStaticImage.setVisible( true );
				cancelLabel.setVisible( true );

				if ( cancelExtraImage != null )
				{
					cancelExtraImage.setVisible( true );
				}
			}
		}
		else if ( buttonType == TYPE_INPUT )
		{
			if ( !usesXmlLayout )
			{
				okButton.setActive( true );
				okButton.setVisible( true );
				cancelButton.setActive( true );
				cancelButton.setVisible( true );

				if ( !FontRenderer.isTextureFont( fontRenderer.getFontName() ))
				{
					okButton.setFontScale( okFontScale * TEXT_SCALE_FACTOR);
					cancelButton.setFontScale( cancelFontScale * TEXT_SCALE_FACTOR);
				}
			}
			else
			{
				xmlOkButton.setActive( true );
				xmlOkButton.setVisible( true );
				okStaticImage.setVisible( true );
				okLabel.setVisible( true );

				xmlCancelButton.setActive( true );
				xmlCancelButton.setVisible( true );
				cancelStaticImage.setVisible( true );
				cancelLabel.setVisible( true );

				if ( okExtraImage != null && cancelExtraImage != null )
				{
					okExtraImage.setVisible( true );
					cancelExtraImage.setVisible( true );
				}
			}
		}
		else if ( buttonType == TYPE_YES_NO )
		{
			if ( !usesXmlLayout )
			{
				yesButton.setActive( true );
				yesButton.setVisible( true );
				noButton.setActive( true );
				noButton.setVisible( true );

				// Scale the button font size if an OS font is being used.
				if ( fontRenderer.getFontName().indexOf( "." ) > -1)
				{
					yesButton.setFontScale( yesFontScale * TEXT_SCALE_FACTOR);
					noButton.setFontScale( noFontScale * TEXT_SCALE_FACTOR);
				}
			}
			else
			{
				xmlOkButton.setActive( true );
				xmlOkButton.setVisible( true );
				okStaticImage.setVisible( true );
				yesLabel.setVisible( true );

				xmlCancelButton.setActive( true );
				xmlCancelButton.setVisible( true );
				cancelStaticImage.setVisible( true );
				noLabel.setVisible( true );

				if ( okExtraImage != null && cancelExtraImage != null )
				{
					okExtraImage.setVisible( true );
					cancelExtraImage.setVisible( true );
				}
			}
		}

		// Count the number of rows we are going to need
		contentHeight = topMargin;
		int rowCount = 0;

		if ( hasTitle )
		{
			contentHeight += titleHeight;
			rowCount ++;
		}

		if ( hasMessage )
		{
			contentHeight += messageHeight;
			rowCount ++;
		}

		if ( hasExtra )
		{
			contentHeight += extraRowHeight * ( extraHeightA + extraHeightB );
			rowCount += extraRowHeight;
		}

		if ( hasProgressBar )
		{
			if ( !usesXmlLayout )
			{
				contentHeight += barHeight;
				if ( hasUpdate )
				{
					contentHeight += ( progressHeight + barGap );
				}
				rowCount ++;

			}
			else
			{
				// Requires the "Label ProgressBar" widget. initLayout treats it as optional, but
				// this line dereferences it.
				setProgressBarSize( progressBarLabel.getWidth(), progressBarLabel.getHeight() );
				// These setters write the static colors, so the label's colors carry over to every
				// PopupDialog and to later non-XML draws.
				setBackgroundColor( progressBarLabel.getTextColor() ); // inside of progress bar.
				setOutlineColor( progressBarLabel.getBackground() ); // outline of progress bar.
				// While the bar is shown, draw replaces this text with the animated loading text
				// every frame, so a message passed to show is not what appears.
				messageText.setVisible( true );
			}
			// Resets the percent label to "0%". progress was zeroed above, so the forward-only
			// check in setProgress starts from 0.
			setProgress( 0, "" );
		}

		if ( hasButtons )
		{
			buttonHeight = okButton.getHeight();
			contentHeight += buttonHeight;
			rowCount ++;
		}

		// There are rowCount - 1 gaps between rows. Example: topMargin 10, title 20, message 40,
		// buttons 30, lineSpacing 5 and bottomMargin 10 give 10+20+40+30+2*5+10 = 110. With no
		// rows this term is -lineSpacing.
		contentHeight += ( rowCount - 1 ) * lineSpacing;
		contentHeight += bottomMargin;

		// Compute the right, left, top, and bottom of the dialog box
		dialogTop = ( canvasHeight - contentHeight ) / 2;
		dialogBottom = dialogTop + contentHeight;

		int columnLeft = dialogLeft + leftMargin;
		int columnRight = dialogRight - rightMargin;
		int row = dialogBottom - topMargin;

		// Start placing things from top to bottom
		if ( hasTitle )
		{
			row -= titleHeight;
			titleLabel.setLocation( columnLeft, row );
		}

		if ( hasMessage )
		{
			if ( hasTitle )
			{
				row -= lineSpacing;
			}
			row -= contentText.getHeight();
			contentText.setLocation( columnLeft, row );
		}

		// The buttons are weird since they are aligned on the right edge
		row = dialogTop + bottomMargin;

		if ( hasButtons )
		{
			if ( buttonType == TYPE_CONFIRM )
			{
				int column = columnRight - okButton.getWidth();
				okButton.setLocation( column, row );
			}
			else if ( buttonType == TYPE_CANCEL )
			{
				int column = columnRight - cancelButton.getWidth();
				cancelButton.setLocation( column, row );
			}
			else if ( buttonType == TYPE_INPUT )
			{
				// The cancel or no button is flush with the right column edge. The ok or yes
				// button sits buttonGap further left.
				int column = columnRight - cancelButton.getWidth();
				cancelButton.setLocation( column, row );
				column -=  ( buttonGap + okButton.getWidth() );
				okButton.setLocation( column, row );
			}
			else if ( buttonType == TYPE_YES_NO )
			{
				int column = columnRight - noButton.getWidth();
				noButton.setLocation( column, row );
				column -= ( buttonGap + yesButton.getWidth() );
				yesButton.setLocation( column, row );
			}
			row += buttonHeight;
		}

		if ( hasProgressBar )
		{
			if ( !usesXmlLayout )
			{
				if ( hasButtons )
				{
					row += lineSpacing;
				}

				// The bar sits one lineSpacing above the buttons. The percent label is placed
				// buttonGap right of the bar and one line height below barY.
				barX = dialogLeft + leftMargin;
				barY = row;
				progressLabel.setLocation( barX + barWidth + buttonGap,
						barY - fontRenderer.getLineHeight());

				if ( hasUpdate )
				{
					row += barHeight;
					row += barGap;
					updateLabel.setLocation( columnLeft, row );
				}
			}
			else
			{
				// we're using the xml layout for the progress bar.
				barX = progressBarLabel.getLocX();
				barY = progressBarLabel.getLocY();

				progressLabel.setLocation( barX + barWidth + buttonGap, barY );
			}
			barFillRight = barX + (int)( progress * barWidth );
		}
		// Opened only after every position has been set.
		popupManager.openPanel( this );
	}

	/**
	 * Set the parent frame of this popup.
	 * @param parent Frame this popup belongs to
	 */
	public void setParentFrame( DmglFrame parent )
	{
		parentFrame = parent;
	}

	/**
	 * Draw this frame on the current render window.
	 */
	public void draw(long time)
	{
		// A suspended frame draws nothing.
		if (isSuspended())
		{
			return;
		}

		// Load up the OpenGL state we're working with.
		window.enable( 3042 ); // GL_BLEND


		if ( !usesXmlLayout )
		{

			// Draw a drop shadow.
			window.bindTexture( 3553, parentFrame.whiteBind ); // GL_TEXTURE_2D
			window.begin( 4 ); // GL_TRIANGLES
			window.color( 0f, 0f, 0f, 0.2f);

			// The shadow is the border rectangle shifted cornerRadius toward larger x and smaller
			// y, in 20% black. It is drawn first, so the border covers all of it but the offset
			// strip.
			window.vertex( dialogLeft - borderSize + cornerRadius, dialogBottom + borderSize - cornerRadius );
			window.vertex( dialogLeft - borderSize + cornerRadius, dialogTop - borderSize - cornerRadius );
			window.vertex( dialogRight + borderSize + cornerRadius, dialogBottom + borderSize - cornerRadius );

			window.vertex( dialogLeft - borderSize + cornerRadius, dialogTop - borderSize - cornerRadius );
			window.vertex( dialogRight + borderSize + cornerRadius, dialogTop - borderSize - cornerRadius );
			window.vertex( dialogRight + borderSize + cornerRadius, dialogBottom + borderSize - cornerRadius );

			window.end();

			// Draw the border.
			window.begin( 4 ); // GL_TRIANGLES
			window.color( borderColor.red, borderColor.green, borderColor.blue, borderColor.alpha );

			// A filled rectangle borderSize larger than the dialog on every side.
			window.vertex( dialogLeft - borderSize, dialogBottom + borderSize  );
			window.vertex( dialogLeft - borderSize, dialogTop - borderSize  );
			window.vertex( dialogRight + borderSize, dialogBottom + borderSize  );

			window.vertex( dialogLeft - borderSize, dialogTop - borderSize );
			window.vertex( dialogRight + borderSize, dialogTop - borderSize  );
			window.vertex( dialogRight + borderSize, dialogBottom + borderSize  );

			window.end();

			window.begin( 1 ); // GL_LINES
			// Surround dialog box with outline rectangle
			window.color( outlineColor.red, outlineColor.green, outlineColor.blue, outlineColor.alpha );
			// GL_LINES takes vertex pairs, so each corner appears twice to close the four edges.
			window.vertex( dialogLeft, dialogTop );
			window.vertex( dialogRight, dialogTop );
			window.vertex( dialogRight, dialogTop );
			window.vertex( dialogRight, dialogBottom );
			window.vertex( dialogRight, dialogBottom );
			window.vertex( dialogLeft, dialogBottom );
			window.vertex( dialogLeft, dialogBottom );
			window.vertex( dialogLeft, dialogTop );
			window.end();

		}
		else
		{
			backgroundImage.draw();
			if (ripupImage != null && ripdownImage != null) {
				ripupImage.draw();
				ripdownImage.draw();
			}
		}

		if ( hasProgressBar )
		{
			window.enable( 3042 ); // GL_BLEND
			window.bindTexture( 3553, parentFrame.whiteBind ); // GL_TEXTURE_2D
			window.begin( 4 ); // GL_TRIANGLES

			// Fill the progress bar with a solid color
			window.color( backgroundColor.red, backgroundColor.green, backgroundColor.blue, backgroundColor.alpha );

			// Two triangles fill from barX to barFillRight. The outline below always spans the
			// full barWidth.
			window.vertex( barX, barY + barHeight );
			window.vertex( barX, barY );
			window.vertex( barFillRight, barY + barHeight );

			window.vertex( barX, barY );
			window.vertex( barFillRight, barY );
			window.vertex( barFillRight, barY + barHeight );

			window.end();

			window.begin( 1 ); // GL_LINES
			// Surround progress bar with outline rectangle
			window.color( outlineColor.red, outlineColor.green, outlineColor.blue, outlineColor.alpha );
			window.vertex( barX, barY );
			window.vertex( barX + barWidth, barY );
			window.vertex( barX + barWidth, barY );
			window.vertex( barX + barWidth, barY + barHeight );
			window.vertex( barX + barWidth, barY + barHeight );
			window.vertex( barX, barY + barHeight );
			window.vertex( barX, barY + barHeight );
			window.vertex( barX, barY );
			window.end();
		}

		if ( hasTitle && !usesXmlLayout )
		{
			titleLabel.draw();
		}

		if ( hasMessage )
		{
			if ( !usesXmlLayout )
			{
				contentText.draw();

			} else {
				messageText.draw();
			}
		}

		if ( hasExtra )
		{
			// Not yet implemented
		}

		if ( hasProgressBar )
		{
			// In XML mode the message is rewritten every frame. (int)(time%2000)/500 steps 0 to 3
			// each half second, and 3 minus that step characters are cut from the end. At
			// time%2000 = 1200 the step is 2, so one dot is cut; from 0 to 499 all three dots are
			// cut. This relies on loadingText ending in the three-character ELLIPSIS.
			if ( !usesXmlLayout )
			{
				updateLabel.draw();
				progressLabel.draw();
			} else {
				// draw the loading text with animated ellipsis.
				messageText.setText(loadingText.substring(0, loadingText.length() -
						(3 - (int)(time%2000)/500)));
				messageText.draw();
			}
		}

		if ( hasButtons )
		{
			if ( !usesXmlLayout )
			{
				okButton.draw();
				cancelButton.draw();
				yesButton.draw();
				noButton.draw();

			} else {
				animateButtons(time);
				xmlOkButton.draw();
				xmlCancelButton.draw();
				
				okScrollImage1.draw();
				okScrollImage2.draw();
				okStaticImage.draw();

				cancelScrollImage1.draw();
				cancelScrollImage2.draw();
				cancelStaticImage.draw();

				okLabel.draw();
				cancelLabel.draw();
				yesLabel.draw();
				noLabel.draw();

				if ( okExtraImage != null && cancelExtraImage != null )
				{
					okExtraImage.draw();
					cancelExtraImage.draw();
				}
			}
		}
	}

	// All callback functions below this line ////////////////////////////////////////

	/**
	 * Push OK ... close the popup and send the positive reply
	 */
	private void confirm()
	{
		// The panel is closed before any reply goes out. The reply listener is told first, then
		// each popup listener in the order it was added.
		popupManager.closePanel( this );

		// Send off reply to the listener
		if ( replyListener != null )
		{
			switch ( buttonType )
			{
			case TYPE_YES_NO:
				replyListener.replyYesNo( requestId, true );
				break;

			case TYPE_INPUT:
				replyListener.replyString( requestId, true, inputText );
				inputText = "";
				break;

			case TYPE_CONFIRM:
				replyListener.replyOk( requestId );
				break;

			// TYPE_CANCEL, TYPE_NONE and any other value send no reply on confirm, but popup
			// listeners are still told doPopupOk. setProgress reaching 1 also takes this path.
			default:
				break;
			}
		}

		// Notify the popup listeners.
		DebugLog.debugPrint( "doOK : " + popupListeners.size() );
		for ( int i = 0; i < popupListeners.size(); i++ )
		{
			( (PopupListener) popupListeners.get( i )).doPopupOk();
		}
	}

	/**
	 * Push Cancel ... close the popup and send the negative reply
	 */
	private void cancel()
	{
		inputText = "";

		popupManager.closePanel( this );

		// Send off reply to the listener
		if ( replyListener != null )
		{
			switch ( buttonType )
			{
			case TYPE_YES_NO:
				replyListener.replyYesNo( requestId, false );
				break;

			// TYPE_OK_CANCEL has the value of TYPE_INPUT, so cancelling an input popup lands here
			// and sends a false string reply.
			case TYPE_OK_CANCEL:
			case TYPE_CANCEL:
				replyListener.replyString( requestId, false, inputText );
				break;

			default:
				break;
			}
		}

		// Notify the popup listeners.
		for ( int i = 0; i < popupListeners.size(); i++ )
		{
			( (PopupListener) popupListeners.get( i )).doPopupCancel();
		}
	}

	/**
	 * Handles actions fired by the buttons of this frame.
	 *
	 * @param actionType action type
	 * @param specialObj widget that fired the action
	 */
	public void processAction( int actionType, Object specialObj )
	{
		if ( specialObj instanceof DmglButton )
		{
			// Action type 0 sends the reply, while 2 and 3 only swap the XML button images. Plain
			// and XML buttons end in the same confirm or cancel.
			if ( actionType == 0 )
			{
				if ( specialObj == okButton ||
						specialObj == yesButton ||
						specialObj == xmlOkButton )
				{
					confirm();
				}
				else if ( specialObj == cancelButton ||
						specialObj == noButton ||
						specialObj == xmlCancelButton)
				{
					cancel();
				}
			}
			else if ( actionType == 3 )
			{
				onButtonRelease(( DmglButton) specialObj);
			}
			else if ( actionType == 2 )
			{
				onButtonPress(( DmglButton) specialObj);
			}
		}
	}

	/**
	 * User requested a key input
	 *
	 * @param keyCode keyPressed
	 */
	public void processKey( int keyCode )
	{
		// Quick return for non-interactive panels
		if ( buttonType == TYPE_NONE )
		{
			return;
		}

		// Quick return for system events
		if ( keyCode < 0 )
		{
			return;
		}

		// Key codes carrying the 0x40000000 flag are typed characters: they build the reply of an
		// input popup and are otherwise ignored.
		if ( ( keyCode & 0x40000000 ) != 0 )
		{
			char typed = (char) ( keyCode & 0xbfffffff );
			if ( buttonType == TYPE_INPUT && Character.getType( typed ) != Character.CONTROL )
			{
				inputText += typed;
			}
			return;
		}

		// Take action based on particular key pressed
		switch ( keyCode )
		{
		// Escape key
		case 27:
			// Escape confirms a popup whose only button is OK; every other type cancels.
			if ( buttonType == TYPE_CONFIRM )
			{
				confirm();
			}
			else
			{
				cancel();
			}
			break;

			// Enter key
		case 13:
			// Enter cancels a cancel-only popup and confirms every other type.
			if ( buttonType == TYPE_CANCEL )
			{
				cancel();
			}
			else
			{
				confirm();
			}
			break;

		default:
			if ( buttonType == TYPE_INPUT )
			{
			}
			break;
		}
	}

	/**
	 * Load the named resource and remember its id for applyQueuedText
	 * @param resourceName resource name
	 */
	public void queueText( String resourceName )
	{
		pendingTextId =
				mediaManager.loadSoundWithType( resourceName, (byte) 1, true );

	}

	/**
	 * Send out a pending message
	 */
	public void applyQueuedText()
	{
		// -1 means nothing is queued.
		if ( pendingTextId != -1 )
		{
			forwardAction( pendingTextId );
		}
	}

	/**
	 * @param dmglButton button released triggers react
	 */
	private void onButtonRelease( DmglButton dmglButton )
	{
		if (dmglButton == xmlOkButton) {
			okStaticImage.setVisible( false );
		} else if (dmglButton == xmlCancelButton) {
			cancelStaticImage.setVisible( false );
		}
	}

	/**
	 * @param dmglButton button pushed triggers reaction
	 */
	private void onButtonPress( DmglButton dmglButton )
	{
		// Pressing shows the static image and hides the scrolling pair. Releasing hides the static
		// image again.
		if (dmglButton == xmlOkButton) {

			okStaticImage.setVisible( true );
			okScrollImage1.setVisible( false );
			okScrollImage2.setVisible( false );
		} else if (dmglButton == xmlCancelButton) {
			cancelStaticImage.setVisible( true );
			cancelScrollImage1.setVisible( false );
			cancelScrollImage2.setVisible( false );
		}
	}

	private void animateButtons(long time)
	{

		if ( animationStart == NO_TIME )
			animationStart = time;
		// Catches up in whole periods after a pause, so fraction stays within 0 to 1. Example:
		// start 0 and time 23500 move the start to 20000 and give fraction 0.35. A difference of
		// exactly one period is kept and gives 1.
		while ( time - animationStart > ANIMATION_PERIOD_MS )
		{
			animationStart += ANIMATION_PERIOD_MS;
		}
		float fraction = ((float)(time - animationStart))/ANIMATION_PERIOD_MS;

		// Only the focused, active button scrolls, and ok wins if both qualify.
		if ( xmlOkButton.isFocused() && xmlOkButton.isActive() )
		{
			animateButton(0, fraction);
		}
		else if ( xmlCancelButton.isFocused() && xmlCancelButton.isActive() )
		{
			animateButton(1, fraction);
		}
		// Note: nothing happens if neither button is active/focused.
	}

	/**
	 * Animate one of the two buttons.
	 * @param buttonIdx indicates which button
	 * @param fraction of the desired offset we wish to move the texture.
	 * @precondition buttonIdx is legal; fraction in [0,1]
	 */
	private void animateButton(int buttonIdx, float fraction)
	{
		DmglImage backImage;
		DmglImage foreImage;

		switch ( buttonIdx )
		{
		case 0:
			backImage = okScrollImage1;
			foreImage = okScrollImage2;
			break;
		case 1:
			backImage = cancelScrollImage1;
			foreImage = cancelScrollImage2;
			break;
		default :
			// Only 0 (ok) and 1 (cancel) are valid.
			throw new IllegalStateException("Unknown button");
		}

		// The width and u range come from okScrollImage1 as read in initLayout. The cancel images
		// use the same values.
		int W = buttonScaledWidth;

		int h = backImage.getScaledHeight();
		// The two images share the button width. With W 100 and fraction 0.35, the back image is
		// 35 wide and the fore image 65, placed at back x + 34 so they overlap by one pixel.
		// rshift is 0.35*U1 and texShift 0.65*U1, so the texture appears shifted by that fraction
		// of its width.
		int backWidth = Math.round(W*fraction);
		int foreWidth = W-backWidth;
		// both must be visible to be seen...
		backImage.setVisible( true );
		foreImage.setVisible( true );

		backImage.setForeground( 1.0f, 1.0f, 1.0f, 1.0f );
		backImage.setBackground( 1.0f, 1.0f, 1.0f, 1.0f );

		foreImage.setForeground( 1.0f, 1.0f, 1.0f, 1.0f );
		foreImage.setBackground( 1.0f, 1.0f, 1.0f, 1.0f );
		float rshift = fraction * textureU1;
		float texShift = textureU1- rshift;
		int pixelOffset;
		if(RenderApi.supportsApi(RenderApi.API_OPENGL))
		{
			pixelOffset = 0;
		}
		else
		{
			pixelOffset = 1;
		}
		backImage.setSize(backWidth,h);
		foreImage.setSize(foreWidth, h-1);
		foreImage.setLocation( backImage.getLocX() + backWidth - 1 , backImage.getLocY(), backImage.getLocZ() );

		backImage.getTextureCoordinates(textureCoords);
		backImage.setTextureCoordinates(textureU0 + texShift, textureCoords[1], rshift, textureCoords[3]);
		foreImage.getTextureCoordinates(textureCoords);
		foreImage.setTextureCoordinates(textureCoords[0], textureCoords[1], texShift, textureCoords[3]);
	}

	// Switches an unaligned widget to alignment 1 and reapplies its location
	private void setDefaultAlignment(DmglWidget image)
	{
		// Only alignment 0 is changed. The location is then set again with the same coordinates so
		// it is recomputed under the new alignment.
		if (image.getAlignment() == 0)
		{
			image.setAlignment((byte) 1);

			Point4 location = image.getLocation();
			image.setLocation(location.x, location.y, location.z);
		}
	}
}
