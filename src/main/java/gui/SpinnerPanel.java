package gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * The panel that holds an Image and draws a spinner with text over it that fades in and out.
 */
public final class SpinnerPanel extends JPanel implements MouseListener {
	/**
	 * spokes is built by start and rotated in place by SpinnerAnimator. alpha and spinning are
	 * written by the animator thread and read in paintComponent.
	 */
	protected Area[] spokes = null;
    private Thread animator = null;
    protected boolean spinning = false;
    protected int alpha = 0;
    protected int fadeMillis = 300;
    private float backgroundOpacity = 0.7f;
    private String text = "";
    protected int spokeCount = 14;
    protected float frameRate = 15;
    
    //Rendering quality, antialiasing and fractional metrics hints
    private RenderingHints renderingHints = null; 
    
    private BufferedImage image;

    /**
     * The public constructor always ends with text "", 14 spokes, opacity 0.7, 15 frames per
     * second and a 300 ms fade. paintComponent needs image to be non-null.
     */
    public SpinnerPanel(BufferedImage image)
    {
    	this("");
    	this.image = image;
    }
    
    /**
     * Constructor that sets parameters to defaults, aside from the spinning text.
     * @param text
     */
	private SpinnerPanel(final String text) {
        // Always forwards 14 as the spoke count.
        this(text, 14);
    }
	
	/**
	 * Constructor that sets parameters to defaults, aside from the text for this spinner.
	 * @param text
	 * @param spokeCount
	 */
	private SpinnerPanel(final String text, final int spokeCount) {
        this(text, 14, 0.7f);
    }

	/**
	 * Constructor that sets parameters to defaults, aside from the text for this spinner and the number of segments it spins with.
	 * @param text
	 * @param spokeCount
	 * @param backgroundOpacity
	 */
    private SpinnerPanel(final String text, final int spokeCount, final float backgroundOpacity) {
        this(text, spokeCount, 0.7f, 15);
    }
    
    /**
     * Constructor that sets parameters to defaults, aside from the text for this spinner, the number of segments it spins with and the opacity
     * aura above the picture.
     * @param text
     * @param spokeCount
     * @param backgroundOpacity
     * @param frameRate
     */
    private SpinnerPanel(final String text, final int spokeCount, final float backgroundOpacity, final float frameRate) {
        this(text, spokeCount, backgroundOpacity, 15, 300);
    }
    
    /**
     * Constructor that sets the text for this spinner, the number of segments it spins with, the opacity
     * aura above the picture and the frames per second this spinner runs at. The fade time is always 300 milliseconds.
     * @param text
     * @param spokeCount
     * @param backgroundOpacity
     * @param frameRate
     * @param fadeMillis
     */
    private SpinnerPanel(final String text, final int spokeCount, final float backgroundOpacity, final float frameRate, final int fadeMillis) {
        // Negative opacity becomes 0, a non-positive frame rate becomes 15, and a non-positive
        // spoke count becomes 14. Opacity must not exceed 1, since alpha × opacity is used as a
        // Color alpha of at most 255.
        this.text = text;
        this.fadeMillis = 300;
        this.backgroundOpacity = (backgroundOpacity >= 0.0f ? backgroundOpacity : 0.0f);
        this.frameRate = (frameRate > 0 ? frameRate : 15);
        this.spokeCount = (spokeCount > 0 ? spokeCount : 14);

        renderingHints = new RenderingHints(null);
        renderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        renderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        renderingHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }
	
    
	/** 
	 * Updates the spinner Text with the given newText.
	 * @param newText
	*/
    public final void setText(final String newText) 
    { 
    	text = newText;  
    }

    /**
     * Starts the Spinning animation by instantiating the Image-Spinning Polygons and starting a new Thread with a SpinnerAnimation.
     */
    public final void start() 
    {
    	// The spoke geometry uses the current size, so the panel must be laid out before start. It
    	// is not rebuilt on resize.
    	addMouseListener(this);
		setVisible(true);
        final Area[] spokes = new Area[spokeCount];
        
        Point2D.Double centre = new Point2D.Double((double)getWidth() / 2, (double)getHeight() / 2);
        // With 14 spokes the step is 2π/14, about 0.449 radians (25.7°).
        double fixedAngle = 2.0 * Math.PI / spokeCount;
        
        for (double inc = 0.0; inc < spokeCount; inc += 1.0) {
            // The rectangle plus two 6×6 circles forms a rounded bar 21 wide and 6 high.
            Area segment = new Area(new Rectangle2D.Double(3, 0, 15, 6));

            Ellipse2D.Double circle = new Ellipse2D.Double(0, 0, 6, 6);
            segment.add(new Area(circle));

            circle = new Ellipse2D.Double(15, 0, 6, 6);
            segment.add(new Area(circle));
            
            // The net offset is (centre x + 20, centre y − 3). The bar starts 20 px right of the
            // centre and is vertically centred on it, then is turned about the centre by spoke
            // index × step.
            AffineTransform toCenter = AffineTransform.getTranslateInstance(centre.getX(), centre.getY());
            AffineTransform toBorder = AffineTransform.getTranslateInstance(20.0, -3.0);
            AffineTransform toWheel = AffineTransform.getRotateInstance(-inc * fixedAngle, centre.getX(), centre.getY());

            AffineTransform toWheelPosition = new AffineTransform();
            toWheelPosition.concatenate(toCenter);
            toWheelPosition.concatenate(toBorder);

            segment.transform(toWheelPosition);
            segment.transform(toWheel);
            spokes[(int) inc] = segment;
        }
        this.spokes = spokes;
        
        // The fade-in animation runs on its own thread, not on the event dispatch thread.
        animator = new Thread(new SpinnerAnimator(this, true));
        animator.start();
    }

    /**
     * Interrupts the running animator and starts a new SpinnerAnimator that fades the spinner out.
     */
    public final void fadeOut() {
    	// Does nothing unless start has run. The new animator fades from full alpha over
    	// fadeMillis, whatever alpha currently is.
    	if (animator != null) {
            animator.interrupt();
            animator = null;
            
            animator = new Thread(new SpinnerAnimator(this, false));
            animator.start();
        }
    }

    /**
     * Paints the image and, while spinning, a background color, the spokes and foreground text using the rendering hints.
     * @param g
     */
    @Override
	public final void paintComponent(final Graphics g) {
    	// The background is painted first, so no earlier frame stays under this one.
    	super.paintComponent(g);
    	// The image is drawn centred in the panel.
    	int width = image.getWidth();
		int height = image.getHeight();
		g.drawImage(image, getWidth()/2 - width/2, getHeight()/2 - height/2, null);
		
    	//If the spinner should be spinning
    	if (spinning) {
            int panelWidth = getWidth();
            double maxY = 0.0;
            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHints(renderingHints);

            // The white veil uses alpha × opacity: 255 × 0.7 gives 178.
            g2.setColor(new Color(255, 255, 255, (int)(alpha * backgroundOpacity)));
            g2.fillRect(0, 0, getWidth(), getHeight());

            //Draws and Fills the polygonal spokes and loops through them
            for (int i = 0; i < spokes.length; i++) {
                // The grey rises with the index: spoke 0 is 96, spoke 1 is 160, spoke 3 is 192,
                // and later spokes approach 224. This gives the trailing shade.
                int channel = 224 - 128 / (i + 1);
                g2.setColor(new Color(channel, channel, channel, alpha));
                g2.fill(spokes[i]);

                // The lowest spoke edge is tracked so the text can be placed below the wheel.
                Rectangle2D bounds = spokes[i].getBounds2D();
                if (bounds.getMaxY() > maxY) {
                    maxY = bounds.getMaxY();
                }
            }

            //If the text exists (because text is Not Null)
            if (text != null && text.length() > 0) { //If text isn't empty
                FontRenderContext frc = g2.getFontRenderContext();
                TextLayout tl = new TextLayout(text, getFont(), frc);
                Rectangle2D bounds = tl.getBounds();
                // The text is centred horizontally, with its baseline one leading plus two ascents
                // below the lowest spoke.
                g2.setColor(getForeground());
                
                //Text centered below the spokes
                tl.draw(g2,
                        (float)(panelWidth - bounds.getWidth()) / 2f,
                        (float)(maxY + tl.getLeading() + 2f * tl.getAscent()));
            }
        }
    }

    //Overridden methods - unused
	@Override
	public final void mouseClicked(MouseEvent e) { } //Unused MouseEvent Procedure

	@Override
	public final void mousePressed(MouseEvent e) { } //Unused MouseEvent Procedure
	
	@Override
	public final void mouseReleased(MouseEvent e) { } //Unused MouseEvent Procedure
	
	@Override
	public final void mouseEntered(MouseEvent e) { } //Unused MouseEvent Procedure
	
	@Override
	public final void mouseExited(MouseEvent e) { } //Unused MouseEvent Procedure
}
