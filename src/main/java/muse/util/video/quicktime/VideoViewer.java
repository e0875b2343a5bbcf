/*
 * Plays one video file in a Swing window from the command line. It opens a QuickTime session, has
 * VideoPlayer load the movie, then gives the player's QTImageProducer both to a FrameView image
 * and back to the VideoPlayer so that drawn frames reach the window. Playback runs until a byte
 * arrives on standard input, and then the video and the session are closed.
 */
package muse.util.video.quicktime;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import muse.util.KeyCodes;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.image.QTImageProducer;
import quicktime.app.players.MoviePlayer;
import quicktime.std.movies.Movie;

public class VideoViewer extends JFrame implements KeyCodes {

	public static String videoDir;

	// Quicktime stuff
	VideoPlayer vp;
	private QTImageProducer imageProducer;
	private FrameView frameView;
	private Movie movie;
	private MoviePlayer player;

	VideoViewer(String movieName) {
		play(movieName);
	}

	public void play(String movieName) {
		System.out.println("Instanciating video player for movie " + movieName);

		try {
			// Open a QuickTime Session
			QTSession.open();
		} catch (QTException ex) {

		}

		vp = new VideoPlayer(movieName);

		int error = vp.openVideo();

		// -10 is VideoPlayer's success code, so any other result (-1, -5 or -8) ends the process.
		if (error != -10) {
			System.out.println("Error opening video. Error number is: " + error + " for " + vp.getVideoName());
			System.exit(-1);
		}

		//Movie dimension
		System.out.println("Movie Dimension: " + vp.getMovieWidth() + "x" + vp.getMovieHeight());

		// This is the size openVideo already fitted to the 256x256 default, so a 720x576 movie
		// gives 256x204, since 576*256/720 = 204.8 truncates.
		Dimension dimension = new Dimension(vp.getMovieWidth(), vp.getMovieHeight());
		// If the producer cannot be built the process ends with status -1.
		try {
			imageProducer = new QTImageProducer(vp.getPlayer(), dimension);
		} catch (Exception e) {
			System.out.println("Error creating image producer: " + e + " for " + vp.getVideoName());
			System.exit(-1);
		}

		JPanel c = new JPanel(new BorderLayout());
		getContentPane().add("Center", c);
		frameView = new FrameView(this, dimension, imageProducer);
		c.add("Center", frameView);
		pack();
		show();
		// Once the producer is set, VideoPlayer.execute calls updateConsumers on every drawn
		// frame, which refreshes the FrameView image.
		vp.setImageProducer(imageProducer);

		vp.muteSound(false);
		vp.setLevel(1f);
		vp.setVideoVisible(true);

//Play video
		System.out.println("Playing video");
		vp.playVideo();

		System.out.println("Hit ENTER in DOS window to stop the video");

		// This blocks until input arrives, and a read failure falls straight through to shutdown.
		try {
			System.in.read();
		} catch (Exception ex) {
		}

		System.out.println("Stopping video");
		// closeVideo still uses the player and movie, so it must run before QTSession.close.
		vp.stopVideo();
		vp.silenceSound(false);
		vp.closeVideo();

		QTSession.close();
		System.out.println("Exiting");
		System.exit(0);

	}

	public static final void main(String s[]) {
		if (s.length < 1) {
			System.out.println("Usage:  VideoPlayer <videoFile>");
			System.exit(-1);
		}

		new VideoViewer(s[0]);
	}
	public static class FrameView extends JComponent {
		private final VideoViewer owner;
		private Image image;
		private PixelGrabber grabber;
		private byte[] pixels;
		private Dimension size;
		public int width, height;

		FrameView(VideoViewer o, Dimension d, QTImageProducer p) {
			owner = o;
			pixels = null;
			size = d;
			image = createImage((ImageProducer) p);
			// Image.getWidth and getHeight return -1 until the size is known, and prepareImage
			// starts that loading.
			width = image.getWidth(this);
			height = image.getHeight(this);
			prepareImage(image, this);
		}

		public Dimension getPreferredSize() {
			return size;
		}

		public void paint(Graphics g) {
			g.drawImage(image, 0, 0, size.width, size.height, this);
		}

		/**
		 * Calling paint directly skips the background clear that the default update performs.
		 */
		public void update(Graphics g) {
			paint(g);
		}
	}
}
