package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The wait screen shown while a request runs. It paints the latest status text.
 */
public class StatusListener extends Canvas {

    private int textColor;
    private int backgroundColor;
    private Font font;

    private String status;

    /**
     * Build a new wait screen.
     * @param textColor The text color.
     * @param backgroundColor The background color.
     */
    public StatusListener(int textColor, int backgroundColor) {

        this.textColor = textColor;
        this.backgroundColor = backgroundColor;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    /**
     * Shows the given status text.
     * @param status The text to show.
     */
    public void setStatus(String status) {

        this.status = status;
        repaint();
    }

    public void paint(Graphics g) {

        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (status != null) {

            g.setColor(textColor);
            g.setFont(font);
            g.drawString(status, getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
        }
    }
}
