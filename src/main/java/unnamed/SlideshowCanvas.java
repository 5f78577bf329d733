/*
 * Draws a full-screen slideshow: a picture area on top and a one-line navigation bar at the bottom
 * listing item names centered on the selected one. updateLayout turns the canvas size and font
 * metrics into the positions paint uses, and updateImageArea sizes the picture area for the scale
 * mode. LEFT and RIGHT move the selection, and FIRE asks the app to change to the selected camera.
 * Until setImage supplies an image, paint shows a splash and, while animating, a loading label
 * that gains one letter each time advanceFrame runs; setShowClosing overlays a closing label.
 */
package unnamed;

import lanvirel.PSFX;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A Canvas with animated loading label and scrolling navigation bar.
 * Handles key events to navigate through the items and update the app as necessary.
 * Localized.
 * 
 * The canvas is basically is two parts, the upper part is a drawing area for the full size
 * images and the lower part is the navigation bar. These two parts can be resized transparently
 * just by changing a few variables.
 */
public class SlideshowCanvas extends Canvas {

    /**
     * Loaded once at class initialisation and shared by all canvases.
     */
    private static final String errorText = Messages.getMessage("ERROR");
    private static final String loadingText = Messages.getMessage("LOADING");
    private static final String closingText = Messages.getMessage("CLOSING");

    private PSFX app;

    private String[] items;
    private int backgroundColor;
    private int barColor;
    private int borderColor;
    private int textColor;
    private int highlightColor;

    /**
     * 0 draws a crop of the image from the top-left corner; any other value centers the whole
     * image in the space above the bar.
     */
    private int scaleMode;
    private int margin;
    private boolean portrait;


    private boolean animating;
    private boolean showClosing;

    private Timer animationTimer;
    private TimerTask animationTask;
    /**
     * How many letters of the loading text drawLoadingLabel shows, from 0 up to frameCount.
     */
    private int frame;

    private Font smallFont;
    private Font titleFont;

    private Image currentImage;
    private Image splashImage;

    private int canvasWidth;
    private int canvasHeight;
    private int imageWidth;
    private int imageHeight;
    private int splashX;
    private int splashY;
    private int fontHeight;
    private int imageAreaWidth;
    private int imageAreaHeight;
    /**
     * In scale mode 0 this is the horizontal offset into the image where the crop starts;
     * otherwise it is the screen point the image is centered on.
     */
    private int imageX;
    private int imageY;
    private int barWidth;
    private int barHeight;
    private int textX;
    private int barY;
    private int textY;
    private int selectedIndex;
    private int itemCount;
    private int labelWidth;
    private int labelHeight;
    private int labelX;
    private int labelY;
    private int loadingWidth;
    private int loadingHeight;
    private int loadingCenterX;
    private int loadingY;
    private int loadingX;
    private int itemWidth;
    private int itemX;
    private int lastIndex;
    private int separatorWidth;
    private int frameCount;

    private String currentItemText;
    private String displayText;
    private StringBuffer textBuffer;
    private char[] loadingChars;

    /**
     * Build a new SlideshowCanvas display with the given parameters.
     * @param app The application link.
     * @param items The array of keys to display in the navigation bar.
     * @param bgColor The background color.
     * @param barColor The bar background color.
     * @param borderColor The border color.
     * @param textColor The text color.
     * @param highlightColor The selected text color.
     */
    public SlideshowCanvas(PSFX app, String[] items, int bgColor, int barColor,
            int borderColor, int textColor, int highlightColor, int scaleMode, int margin) {

        this.app = app;
        this.items = items;
        this.backgroundColor = bgColor;
        this.barColor = barColor;
        this.borderColor = borderColor;
        this.textColor = textColor;
        this.highlightColor = highlightColor;
        this.scaleMode = scaleMode;
        this.margin = margin;
        
        lastIndex = -1;

        // loadFonts must run before updateLayout, which reads both fonts, and updateLayout before
        // loadSplashImage, which picks a size from imageHeight.
        loadFonts();
        updateLayout();

        // Load the splash image sized for the display
        loadSplashImage();
    }

    /**
     * Recomputes every position from the current canvas size; sizeChanged calls it again, which
     * also moves the selection back to the middle item.
     */
    private void updateLayout() {

        canvasWidth = getWidth();
        canvasHeight = getHeight();

        //is portrait ?

        if (canvasHeight >= canvasWidth) {

            portrait = true;

        } else {

            portrait = false;
        }
		
		// display info in Log
		app.addLogEntry("Width: " + canvasWidth);
		app.addLogEntry("Height: " + canvasHeight);
		app.addLogEntry("Portrait: " + portrait);
        
        // Common stuff

        fontHeight = smallFont.getHeight();
        
        barWidth = canvasWidth;
        // The bar is four pixels taller than the text above and below, and textY puts the text top
        // four pixels below the bar top.
        barHeight = fontHeight + 8;

        textX = canvasWidth / 2;
        barY = canvasHeight - barHeight;
        textY = canvasHeight - (fontHeight + 4);
        
        // The start index rounds down, so 5 items begin on index 2 and 4 items also on index 2;
        // with items null, itemCount stays 0 and no bar text is drawn.
        if (items != null) {

            // Start front and center
            
            selectedIndex = items.length / 2;
            itemCount = items.length;
        }

    separatorWidth = smallFont.stringWidth(" | ");

        labelHeight = barHeight;
        labelY = barY;

        imageWidth = canvasWidth;
        // This is the space above the bar; loadSplashImage uses it to choose a splash size and
        // then overwrites it with the splash's own height.
        imageHeight = canvasHeight - barHeight;

        // Position in middle of image area
        
        splashX = canvasWidth / 2;
        splashY = imageHeight / 2;

        loadingWidth = titleFont.stringWidth(loadingText) + 2;
        loadingHeight = titleFont.getHeight() + 2;
        loadingCenterX = canvasWidth / 2;
        // Puts the label's middle one bar height above the bar's top, inside the picture area.
        loadingY = canvasHeight - (barHeight * 2) - (loadingHeight / 2);
        loadingX = loadingCenterX - (loadingWidth / 2);
        
        // compute the image area for the current scale mode
		updateImageArea();
		
    }
    
    /**
     * Mode 0 on a 240 by 320 canvas with a 20-pixel bar gives height 300, width 300/3*4 = 400 and
     * imageX (400-240)/2 = 80, the start of the middle 240 columns. Other modes give width 240,
     * height 240/4*3 = 180 and the anchor (120, 150). Dividing first truncates, so the ratio is
     * only near 4:3 for sizes that are not multiples of 3 or 4.
     */
    public void updateImageArea() {
        
        if (scaleMode == 0) {
            
            imageAreaHeight = canvasHeight - barHeight;
            imageAreaWidth = (imageAreaHeight / 3) * 4;
            imageX = (imageAreaWidth - canvasWidth) / 2;
            imageY = 0; 
        } else {
            imageAreaWidth = canvasWidth;
            imageAreaHeight = (imageAreaWidth / 4) * 3;
            
            imageX = canvasWidth / 2;
            imageY = (canvasHeight - barHeight) / 2; 
        }
    }

    /**
     * Puts the selected name in the middle and adds neighbours alternately left and right, moving
     * textX so that drawing the whole string there keeps the selected name at itemX. Items A, B, C
     * with B selected give "A | B | C", with textX moved left from itemX by the widths of "A" and
     * " | ".
     */
    private String buildItemText() {

        if (items != null) {

            resetTextBuffer();
    
            int itemsWidth = 0;
            int distance = 1;
            int lhsPointer = 0;

            int selectedIndex = this.selectedIndex;

            textX = canvasWidth / 2;

            itemWidth = smallFont.stringWidth(items[selectedIndex]);
            itemX = textX - (itemWidth / 2);
            textX = itemX;

            labelWidth = itemWidth + 2;
            labelX = itemX - 2;

            textBuffer.append(items[selectedIndex]);

            itemsWidth += itemWidth;

            // No separator follows the last item.
            if (selectedIndex != items.length - 1) {

                textBuffer.append(" | ");
                itemsWidth += separatorWidth;
            }

            // Add neighbours on both sides until the bar is full or no items are left
            while (itemsWidth < canvasWidth
                    && (selectedIndex - distance >= lhsPointer || selectedIndex + distance < itemCount)) {

                // distance counts the steps from the selection on both sides, and lhsPointer
                // marks index 0. Filling stops when the text reaches the canvas width or both ends
                // are used up.
                if (selectedIndex - distance >= lhsPointer) {

                    // Prepending shifts everything right, so textX moves left by the same width to
                    // keep the selected name fixed.
                    textBuffer.insert(0, " | ");
                    itemsWidth += separatorWidth;
                    textX -= separatorWidth;

                    textBuffer.insert(0, items[selectedIndex - distance]);

                    itemsWidth += smallFont.stringWidth(items[selectedIndex - distance]);

                    textX -= smallFont.stringWidth(items[selectedIndex - distance]);
                }

                if (selectedIndex + distance < itemCount) {

                    textBuffer.append(items[selectedIndex + distance]);
                    itemsWidth += smallFont.stringWidth(items[selectedIndex + distance]);

                    if (selectedIndex + distance != items.length -1) {

                        textBuffer.append(" | ");
                        itemsWidth += separatorWidth;
                    }
                }

                distance += 1;
            }

            // The string can be wider than the canvas; drawing clips whatever falls outside.
            return textBuffer.toString();
        }

        return null;
    }

    /**
     * Use this method get rid of large images quickly.
     * Image may still be on the heap, pending a GC.
     */
    public void clearImage() {

        // With no image, paint falls back to the splash and, while animating, the loading label.
        currentImage = null;
        
        repaint();
    }
    
    public int getImageAreaHeight() {

        return imageAreaHeight;
    }
    
    public int getImageAreaWidth() {
    
        return imageAreaWidth;
    }

    /**
     * Gets the current slected item index.
     * @return The selected index.
     */
    public int getSelectedIndex() {

        return selectedIndex;
    }

    private void resetTextBuffer() {

        if (textBuffer == null) {

            textBuffer = new StringBuffer();

        } else {
            
            // delete clamps its end to the length, so the capacity clears the whole buffer.
            textBuffer.delete(0, textBuffer.capacity());
        }
    }

    private TimerTask createAnimationTask() {
        
        // A new task each time because a TimerTask cannot be scheduled twice.
        animationTask = new AnimationTask(this);

        return animationTask;
    }

    private void loadFonts() {
        
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        
        loadingChars = loadingText.toCharArray();
        // The animation cycles through frameCount plus one states, including the empty one.
        frameCount = loadingChars.length;
    }
    
    protected void keyPressed(int keyCode) {
        
        // getGameAction maps whatever device key serves as LEFT, RIGHT or FIRE to that action.
        switch (getGameAction(keyCode)) {
            
            case Canvas.LEFT:
                selectedIndex--;
                // The selection stops at the ends rather than wrapping.
                if (selectedIndex < 0) {
                    
                    selectedIndex = 0;
                }
                repaint();
                break;

            case Canvas.RIGHT:
                selectedIndex++;
                if (selectedIndex >= itemCount) {
                    
                    selectedIndex = itemCount - 1;
                }
                repaint();
                break;
                
            case Canvas.FIRE:
                if ( lastIndex != selectedIndex ) {
                    
                    // user hit 'Select' for a different camera
                    currentImage = null; // clear current image
                    app.changeCamera(selectedIndex); // call for new image
                    repaint();
                }
                break;
        }
    }

    protected void keyReleased(int keyCode) { }

    /**
     * Holding LEFT or RIGHT keeps stepping through items; FIRE is not repeated.
     */
    protected void keyRepeated(int keyCode) {
        
        switch (getGameAction(keyCode)) {
            
            case Canvas.LEFT:
                selectedIndex--;
                if (selectedIndex < 0) {
                    
                    selectedIndex = 0;
                }
                repaint();
                break;

            case Canvas.RIGHT:
                selectedIndex++;
                if (selectedIndex >= itemCount) {                    
                    
                    selectedIndex = itemCount - 1;
                }
                repaint();
                break;
        }
    }

    /**
     * 240 or more pixels above the bar picks the large splash, 189 to 239 the medium and anything
     * less the small one. Afterwards imageWidth and imageHeight hold the splash's size. A missing
     * resource leaves splashImage null, and paint then shows only the background there.
     */
    private void loadSplashImage() {

        try {

            if (imageHeight >= 240) {
            
                splashImage = Image.createImage("/splash_large.png");
            
            } else if (imageHeight > 188) {
            
                splashImage = Image.createImage("/splash_medium.png");
                
            } else {

                splashImage = Image.createImage("/splash_small.png");
            }

            imageWidth = splashImage.getWidth();
            imageHeight = splashImage.getHeight();

        } catch (IOException ioe) {

            splashImage = null;
            app.addLogEntry(errorText + ioe.getMessage());

        } catch (OutOfMemoryError oome) {

            // Don't display the splash screen if we don't have enough memory
            
            splashImage = null;
            app.addLogEntry(errorText + oome.toString());
        }
    }
    
    /**
     * The drawing order sets the layering: background, then picture or splash with its labels,
     * then the bar on top.
     */
    public void paint(Graphics g) {

        g.setColor(backgroundColor);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        drawImageArea(g);

        drawNavigation(g);
    }

    private void drawClosingLabel(Graphics g) {

        g.setColor(barColor);
        g.fillRect(loadingX, loadingY, loadingWidth, loadingHeight);
        g.setColor(borderColor);
        g.drawRect(loadingX, loadingY, loadingWidth, loadingHeight);
        g.setColor(highlightColor);
        g.drawString(closingText, loadingCenterX, loadingY, Graphics.TOP | Graphics.HCENTER);
    }
 
    /**
     * Errors from drawing, such as a region outside the image that drawRegion rejects, are caught
     * and logged so paint still draws the bar.
     */
    private void drawImageArea(Graphics g) {

        try {

            if (currentImage != null) {
                if (scaleMode == 0) { //actual
					
                    app.addLogEntry("");
					
                    if (imageAreaWidth < canvasWidth) {
                        
                        g.drawRegion(currentImage, 0, 0, imageAreaWidth, imageAreaHeight,
                            Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
                        
                    } else {
                    
                        // Example: area width 320, canvas 240 and imageX 40 give 280, not more
                        // than 320, so columns 40 to 279 are drawn; with imageX 100 the sum 340
                        // exceeds 320, and the full width is drawn from column 0 instead.
                        if ((imageX + canvasWidth) > imageAreaWidth) {
                        
                            g.drawRegion(currentImage, 0, 0, imageAreaWidth, imageAreaHeight,
                                Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
                                
                        } else {
                            g.drawRegion(currentImage, imageX, imageY, canvasWidth, imageAreaHeight,
                                Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else { // center the image
                    
                    // imageX and imageY are the center of the space above the bar in this mode, so
                    // the image is centered there whatever its size.
                    g.drawImage(currentImage, imageX, imageY, Graphics.VCENTER | Graphics.HCENTER);
                }
                
            } else {
                
                if (splashImage != null) {

                    g.drawImage(splashImage, splashX, splashY, Graphics.VCENTER | Graphics.HCENTER);
                }
                
                if (animating) {
                
                    drawLoadingLabel(g);
                }
            }    

            // Drawn last in the image area so it covers the picture or the splash.
            if (showClosing) {
            
                drawClosingLabel(g);
            }

        } catch (Throwable e) {
        
            app.addLogEntry("Error painting image: " + e.getMessage());
            app.addLogEntry(e.toString());
        }
    }

    private void drawLoadingLabel(Graphics g) {

        g.setColor(barColor);
        g.fillRect(loadingX, loadingY, loadingWidth, loadingHeight);

        g.setColor(borderColor);
        g.drawRect(loadingX, loadingY, loadingWidth, loadingHeight);

        g.setColor(highlightColor);
        // Draws the first frame letters centered on the label, so frame 0 leaves the box empty.
        g.drawChars(loadingChars, 0, frame, loadingCenterX, loadingY, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawNavigation(Graphics g) {

        // buildItemText also sets textX, itemX, labelX and labelWidth, so it must run before
        // drawSelectedItem.
        drawBottomBar(g);
        g.setFont(smallFont);
        g.setColor(textColor);
        
        displayText = buildItemText();
        if (displayText != null) {
        
            g.drawString(displayText, textX, textY, Graphics.LEFT|Graphics.TOP);

            drawSelectedItem(g);
        }
    }

    private void drawBottomBar(Graphics g) {

        g.setColor(barColor);
        g.fillRect(0, barY, barWidth, barHeight);

        g.setColor(borderColor);
        // A 2-pixel strip in the border color along the very bottom of the canvas.
        g.fillRect(0, canvasHeight - 2, barWidth, 2);
    }

    /**
     * Covers the selected name with a box from 2 pixels left of it to its right edge, then redraws
     * the name in the highlight color at the same place.
     */
    private void drawSelectedItem(Graphics g) {

        g.setColor(borderColor);
        g.fillRect(labelX, labelY, labelWidth, labelHeight);
        
        g.setColor(highlightColor);
        
        currentItemText = items[selectedIndex];

        g.drawString(currentItemText, itemX, textY, Graphics.TOP | Graphics.LEFT);
    }

    protected void pointerDragged(int x, int y) { }

    protected void pointerPressed(int x, int y) { }

    protected void pointerReleased(int x, int y) { }

    public void setShowClosing(boolean showClosing) {
        
        this.showClosing = showClosing;
        repaint();
    }

    /**
     * Recomputes the area from the canvas size, dropping any size taken from an image in mode 0.
     */
    public void setScaleMode(int scaleMode) {
        
        this.scaleMode = scaleMode;
        updateImageArea();
        repaint();
    }

    public void setAnimating(boolean animating) {

        // Starting also resets frame to 0.
        this.animating = animating;
        repaint();

        if (this.animating) {
            
            startAnimation();
        } else {

            stopAnimation();
        }
    }
    
    protected void sizeChanged(int w, int h) {

        super.sizeChanged(w, h);

        updateLayout();
        updateImageArea();
    }

    /**
     * The task runs at once and then every 150 ms on the timer's own thread.
     */
    public void startAnimation() {

        System.out.println("startAnimation called");

        frame = 0;

        animationTimer = new Timer();
        animationTimer.schedule(createAnimationTask(), 0, 150);
    }

    public void stopAnimation() {

        System.out.println("stopAnimation called");

        if (animationTimer != null) {

            // A cancelled Timer cannot be reused, so startAnimation creates a new one each time.
            animationTimer.cancel();
            animationTimer = null;
        }
    }

    /**
     * For a 7-letter text, frame goes 0, 1, up to 7 and back to 0, eight states in all.
     */
    public void advanceFrame() {

        frame++;
        if (frame > frameCount) {

            frame = 0;
        }

        repaint();
    }

    /**
     * A non-null image ends the loading animation, and in mode 0 the area takes the image's own
     * size, so drawImageArea crops within it; a null image shows the splash again, as clearImage
     * does.
     */
    public void setImage(Image image) {
        
        this.currentImage = image;
		
        if (currentImage != null) {
            
            if (animating) {

                setAnimating(false);
            }

            if (scaleMode == 0) { //actual
				
                if (imageAreaHeight != image.getHeight()) {
                    
                    imageAreaHeight = image.getHeight();
                }
                
                if (imageAreaWidth != image.getWidth()) {
                    
                    imageAreaWidth = image.getWidth();
                }
            }
        }

        repaint();
    }
}
