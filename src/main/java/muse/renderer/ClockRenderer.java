package muse.renderer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import muse.entity.ClockBody;
import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;

/********************************************************************************************************************
 * This class is used for rendering digital and analog clocks.
 *
 ********************************************************************************************************************/
public class ClockRenderer
{
	//--------------------
	private final static float glyphAspect=0.7f;

	/** All openGL functions come from DmglWindow. */
	private   DmglWindow window;
	
	/** Used to render the digital time if it is needed. */
	private   FontRenderer textRenderer;
	
	/** The angle to draw the hour clock hand */
	private   float hourAngle=0;
	
	/** The angle to draw the minute clock hand */
	private   float minuteAngle=0;
	
	/** The angle to draw the second clock hand */
	private   float secondAngle=0;
	
	/** Calendar to get time for if displaying real time */
	private   GregorianCalendar calendar;
	
	/**
	 * Reused on every update together with calendar, so converting a clock time allocates no new
	 * objects.
	 */
	private   Date date=new Date();
	
	/** The seconds to draw for the current time. */
	private   int seconds;

	/** The minutes to draw for the current time. */
	private   int minutes;

	/** The hours to draw for the current time. */
	private   int hours;

	private   ClockBody clockBody;
	private   int chimeDelay=0;
	private   int lastMinutes=0;
	
	/** The clock mode indicates which hands or time fields to draw. */
	private   byte clockMode;
	
	/** A scratch <code>StringBuffer</code> used to generate the digital clock time text. */
	private   StringBuffer timeText=new StringBuffer();

	//--------------------
	/**
	 * Constructor which takes an <code>DmglWindow</code> which can render openGL to the screen and a text renderer for rendering text.
	 * @param w the window used to render openGL.
	 * @param textRender the <code>FontRenderer</code> used to render text.
	 */
	public ClockRenderer(DmglWindow w, FontRenderer textRender)
	{
		window=w;
		textRenderer=textRender;
		calendar = new GregorianCalendar();
	}

	/**
	 * This should be called once per update to a new clock body.
	 *
	 * @param body the next <code>ClockBody</code> that this clock renderer should use.
	 */
	public final void update(ClockBody body)
	{
		long time;
		
		clockBody=body;

		clockMode=clockBody.getMode();

		// Timers are split straight from milliseconds. Clock times go through the calendar, and
		// only clock times can chime.
		if(clockBody.isTimer())
		{
			time=clockBody.getTimerValue();

			// display 0 is the analog clock
			if(clockBody.getClockDisplay()==0)
			{
				// The analog timer wraps at 12 hours. 3,725,000 ms gives 5 seconds, 2 minutes and
				// 1 hour.
				seconds=(int)((time%(1000*60))/1000);
				minutes=(int)((time%(1000*60*60))/(1000*60));
				hours=(int)((time%(1000*60*60*12))/(1000*60*60));

				drawHands();
			}
			else
			{
				seconds=(int)((time%(1000*60))/1000);
				minutes=(int)((time%(1000*60*60))/(1000*60));
				// The digital timer wraps at 24 hours instead, so 90,000,000 ms (25 hours) shows
				// hour 1 and minute 0.
				hours=(int)((time%(1000*60*60*24))/(1000*60*60));

				drawDigitalTime();
			}

		}
		else
		{
			date.setTime(clockBody.getClockTime());
			calendar.setTime(date);

			if(clockBody.getClockDisplay()==0)
			{
				seconds=calendar.get(Calendar.SECOND);
				minutes=calendar.get(Calendar.MINUTE);
				// HOUR runs 0 to 11 to match the 30 degrees per hour of the analog face. The
				// digital face below uses HOUR_OF_DAY, 0 to 23.
				hours=calendar.get(Calendar.HOUR);

				drawHands();
			}
			else
			{
				seconds=calendar.get(Calendar.SECOND);
				minutes=calendar.get(Calendar.MINUTE);
				hours=calendar.get(Calendar.HOUR_OF_DAY);

				drawDigitalTime();
			}
			
			chimeDelay=clockBody.getChimeDelay();
			
			// A delay of 0 turns chiming off. Comparing with lastMinutes makes a chime play only
			// once per matching minute, although update runs many times within that minute. A
			// delay of 15 chimes at 0, 15, 30 and 45.
			if(chimeDelay!=0)
			{
				if(chimeDelay==60 && minutes==0)
				{
					// for 60 we chime hourly
					if(minutes!=lastMinutes)
						clockBody.playChimeSound();
				}
				else if(minutes%chimeDelay==0 && minutes!=lastMinutes)
					clockBody.playChimeSound();
			}
			
			// This must stay after the chime checks. Because lastMinutes starts at 0, a clock
			// first updated at minute 0 does not chime then.
			lastMinutes=minutes;
		}
	}
	
	/** Draws the analog clock hands. */
	private final void drawHands()
	{
		window.enable(GL.GL_BLEND);

		float[] location=clockBody.getOffset();
		// This translation is inside a push/pop pair, so it is removed from the current matrix
		// before drawHands returns.
		window.pushMatrix();
		window.translate(location[0],location[1],location[2]);

		float scale=clockBody.getClockHandSize();

		window.bindTexture(GL.GL_TEXTURE_2D,clockBody.getClockHandTexture());

		switch(clockMode)
		{
			case 0:		// hours, minutes and seconds
				// The hour hand moves 30 degrees per hour plus half a degree per minute, in
				// integer arithmetic: 3:25 gives 90 + 150/12 = 90 + 12 = 102 degrees.
				hourAngle=(hours)*30;
				hourAngle+=(minutes*6)/12;
				window.pushMatrix();
				// The angle is negated so the hand turns clockwise, since a positive rotation
				// about z is counterclockwise.
				window.rotate(-hourAngle,0,0,1);
				// The hour hand is drawn at 70 percent of the full length.
				drawHand(scale,scale*0.7f);
				window.popMatrix();

				minuteAngle=minutes*6;
				window.pushMatrix();
				// The z offsets stack the hands: hour at 0, minute at 0.5, second at 1.
				window.translate(0,0,0.5f);
				window.rotate(-minuteAngle,0,0,1);
				drawHand(scale,scale);
				window.popMatrix();

				secondAngle=seconds*6;
				window.pushMatrix();
				window.translate(0,0,1);
				window.rotate(-secondAngle,0,0,1);
				drawHand(scale,scale);
				window.popMatrix();
			break;
			
			case 1:		// hours and minutes
				hourAngle=(hours)*30;
				hourAngle+=(minutes*6)/12;
				window.pushMatrix();
				window.rotate(-hourAngle,0,0,1);
				drawHand(scale,scale*0.7f);
				window.popMatrix();
				
				minuteAngle=minutes*6;
				window.pushMatrix();
				window.translate(0,0,0.5f);
				window.rotate(-minuteAngle,0,0,1);
				drawHand(scale,scale);
				window.popMatrix();
			break;

			case 2:		// minutes and seconds
				minuteAngle=minutes*6;
				window.pushMatrix();
				window.translate(0,0,0.5f);
				window.rotate(-minuteAngle,0,0,1);
				drawHand(scale,scale);
				window.popMatrix();

				secondAngle=seconds*6;
				window.pushMatrix();
				window.translate(0,0,1);
				window.rotate(-secondAngle,0,0,1);
				drawHand(scale,scale);
				window.popMatrix();
			break;

			case 3:		// seconds
				secondAngle=seconds*6;
				window.pushMatrix();
				window.translate(0,0,1);
				window.rotate(-secondAngle,0,0,1);
				drawHand(scale,scale);
				window.popMatrix();
			break;

			// Any other mode draws no hands.
			default:
			break;
		}

		window.popMatrix();
		window.disable(GL.GL_BLEND);
	}

	/**
	 * Draws an analog clock hand with the specified scaling.
	 * @param scale the clock hand width
	 * @param length the clock hand length
	 */
	private final void drawHand(float scale,float length)
	{
		float scaleOver2=scale/2;
		// Two triangles form a quad from the base at the origin up to length on +y, so the
		// rotation pivots at the base of the hand.
		window.begin(GL.GL_TRIANGLES);
		window.texCoord(0,-1);window.vertex(-scaleOver2,0,0);
		window.texCoord(1,-1);window.vertex( scaleOver2,0,0);
		window.texCoord(0,0);window.vertex(-scaleOver2,length,0);
		window.texCoord(1,-1);window.vertex( scaleOver2,0,0);
		window.texCoord(1,0);window.vertex( scaleOver2,length,0);
		window.texCoord(0,0);window.vertex(-scaleOver2,length,0);
		window.end();
	}

	/** Draws the digital clock face text. */
	private final void drawDigitalTime()
	{
		// Clears the scratch buffer so text from the previous update is not kept.
		timeText.setLength(0);

		textRenderer.setFontScale(clockBody.getFontScale());
		textRenderer.setFont(clockBody.getFontName());
		window.pushMatrix();

		float[] location=clockBody.getOffset();
		window.translate(location[0],location[1],location[2]);

		switch(clockMode)
		{
			case 0:		// hours, minutes and seconds
				timeText.append(padTwoDigits(hours));
				timeText.append(":");
				timeText.append(padTwoDigits(minutes));
				timeText.append(":");
				timeText.append(padTwoDigits(seconds));

				// The left shift is half the character count times getTextWidth(). "hh:mm:ss" has
				// 8 characters, giving 4; the five-character forms use 2.5 and two digits use 1.
				// The text is also lowered by half a character height and moved 8 along z.
				window.translate(-textRenderer.getTextWidth()*4,-textRenderer.getCharHeight()/2,8);
			break;

			case 1:		// hours and minutes
				timeText.append(padTwoDigits(hours));
				timeText.append(":");
				timeText.append(padTwoDigits(minutes));

				window.translate(-textRenderer.getTextWidth()*2.5f,-textRenderer.getCharHeight()/2,8);
			break;

			case 2:		// minutes and seconds
				timeText.append(padTwoDigits(minutes));
				timeText.append(":");
				timeText.append(padTwoDigits(seconds));

				window.translate(-textRenderer.getTextWidth()*2.5f,-textRenderer.getCharHeight()/2,8);
			break;

			case 3:		// seconds
				timeText.append(padTwoDigits(seconds));

				window.translate(-textRenderer.getTextWidth(),-textRenderer.getCharHeight()/2,8);
			break;

			// Any other mode draws an empty string.
			default:
			break;
		}

		textRenderer.drawStyledString(0,0,timeText.toString(),clockBody.getFontColor());

		window.popMatrix();
		// Font scale goes back to 1 so later text is not drawn at the clock's scale.
		textRenderer.setFontScale(1);
	}

	/**
	 * Pads 2 digits if needed.
	 *
	 * @param value the value to pad
	 *
	 * @return the String value without modification unless it is less than 10, then it is padded.
	 *
	 */
	private final String padTwoDigits(int value)
	{
		// Any value below 10, negatives included, gets a leading "0".
		if(value<10)
			return new StringBuffer().append("0").append(Integer.toString(value)).toString();

		return Integer.toString(value);
	}
}
