/*
 * Shows progress through a counted set of items in a small Swing window, or as a rewritten line on
 * standard output when the window cannot be built. The constructor records the start time and sets
 * up the bar. Each update(i) call refreshes the value and an estimate of the seconds left, and
 * close() hides the window or ends the text line.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

class CJProgressBar {

	private boolean text = false;           // Give text progress on the command line instead of a graphical display.
	private long time_start = System.currentTimeMillis();    // Start time in msec.
	private int numItems = 0;		// Number of items we're tracking.

	JFrame jf = null;
	JProgressBar progressBar = null;

	public CJProgressBar (String title, int numItems) {
		this.numItems = numItems;
		time_start = System.currentTimeMillis();

		try {
			jf = new JFrame(title);
			jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

			progressBar = new JProgressBar(0, numItems);
			progressBar.setValue(0);
			progressBar.setMinimum(0);
			progressBar.setMaximum(numItems);
			progressBar.setStringPainted(true);
			progressBar.setFont(new Font(null, Font.PLAIN, 10));
			jf.getContentPane().add(progressBar);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			jf.setSize(200, 60);
			jf.setLocation(screenSize.width/2-100, screenSize.height/2 - 15);
			jf.setVisible(true);
		} catch (Exception e) {
			// Couldn't open JFrame; do text progress on command line instead
			text = true;
		}
	}

	public void update (int i) {
		// Average time per item so far, times the items left, in seconds: 10,000 ms elapsed at i=4
		// of 100 gives 10000/5*96/1000 = 192.
		int remaining_sec = (int)(((System.currentTimeMillis() - time_start) / (float)(i+1) * (numItems - i) / 1000.0f));
		if (!text) {
			progressBar.setValue(i);
			progressBar.setString ("Approx time remaining " + remaining_sec + " seconds");
		} else {
			System.out.print("\r " + i + "/" + numItems + ": Approx time remaining " + remaining_sec + " seconds");
		}
	}

	public void close() {
		if (!text) {
			jf.setVisible(false);
		} else {
			System.out.println("Done");
		}
	}

}
