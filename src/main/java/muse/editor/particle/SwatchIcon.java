/*
 * Paints a 12 by 12 pixel square filled with one color as a raised 3D rectangle.
 */
package muse.editor.particle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/* Small square icon filled with a single color. */
class SwatchIcon implements Icon
{ 
    Color color;

    public SwatchIcon(Color c)
    {
       color = c;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
       // The caller's color is restored afterwards, so later drawing on the same Graphics keeps
       // its color.
       Color old = g.getColor();   
       g.setColor(color);
       g.fill3DRect(x, y, getIconWidth(), getIconHeight(), true);
       g.setColor(old);
    }

    public int getIconWidth() { return 12; }
    public int getIconHeight() { return 12; }
}
