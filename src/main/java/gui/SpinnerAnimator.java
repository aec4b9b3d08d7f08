package gui;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * The animator class to animate and fade in or out the spinner of a SpinnerPanel.
 */
final class SpinnerAnimator implements Runnable {
	private SpinnerPanel p;
	private boolean fadeIn = true;
	
	/**
	 * fadeIn true fades to full alpha and then keeps spinning. fadeIn false fades to 0 and stops.
	 */
	protected SpinnerAnimator(SpinnerPanel p, boolean fadeIn)
	{
		this.p = p;
		this.fadeIn = fadeIn;
	}
	
	@Override
	public final void run() {
		// Each frame turns every spoke one step of 2π/spokeCount about the panel centre.
		Point2D.Double centre = new Point2D.Double((double)p.getWidth() / 2, (double)p.getHeight() / 2);
		double fixedIncrement = 2.0 * Math.PI / p.spokeCount;
        AffineTransform toWheelOrigin = AffineTransform.getRotateInstance(fixedIncrement, centre.getX(), centre.getY());
        long start = System.currentTimeMillis();
        // This jump keeps the alpha formulas below from dividing by a zero fadeMillis.
        if (p.fadeMillis == 0) {
            p.alpha = this.fadeIn ? 255 : 0; //If fade is quick, jump straight to the last, fading position
        }
        p.spinning = true;
        // While this is true, the spokes do not turn and frames are 10 ms apart. It becomes false
        // once alpha reaches 255. It starts false during a fade-out, or when alpha is already 255.
        boolean passedFadeIn = fadeIn && p.alpha < 255;

        while (! Thread.interrupted()) 
        {
            if (! passedFadeIn) 
            {
                for (Area spoke : p.spokes) 
                {
                    spoke.transform(toWheelOrigin); //Turn the wheel
                }
            }
            p.repaint();
            if (fadeIn) 
            {
            	//Fade in
                if (p.alpha < 255)
                {
                    // Alpha rises linearly: 150 ms into a 300 ms fade gives 127.
                    p.alpha = (int)(255 * (System.currentTimeMillis() - start) / p.fadeMillis);
                    if (p.alpha >= 255) 
                    {
                        p.alpha = 255;
                        passedFadeIn = false;
                    }
                }
            }
            else
            {
            	//Fade out
                if (p.alpha > 0)
                {
                    // Alpha falls linearly: 150 ms into a 300 ms fade gives 128. The loop ends
                    // when alpha reaches 0.
                    p.alpha = (int)(255 - 255 * (System.currentTimeMillis() - start) / p.fadeMillis);
                    if (p.alpha <= 0)
                    {
                        p.alpha = 0;
                        break; //Egress faster
                    }
                }
                else
                {
                    break; //Already faded out
                }
            }
            
            try { //Delay thread duration before moving onto the next frame
                // At 15 frames per second this is 1000 / 15 = 66 ms.
                Thread.sleep(passedFadeIn ? 10 : (int) (1000 / p.frameRate));
            } catch (InterruptedException ex) {
                // An interrupt while sleeping ends the loop. Thread.interrupted also clears the
                // flag when it is checked.
                break;
            }
            Thread.yield(); //Be courteous and give back control
        }
        // Only a fade-out clears spinning, so an interrupted fade-in leaves it true for the
        // following fade-out.
        if (!fadeIn) {
            // We faded out - clean up
            p.spinning = false;

            //Final repaint, Disables mouse, and terminate
            p.repaint();
            p.removeMouseListener(p);
        }
    }
}
