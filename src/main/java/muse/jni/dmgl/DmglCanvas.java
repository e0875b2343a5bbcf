/*
 * Hooks an AWT Canvas into native painting: paint runs native beginPaint, the overridable
 * dmglPaint hook and native endPaint in that order, update forwards to paint, and window moves
 * reach native code only when RenderApi reports DX7 support.
 */
package muse.jni.dmgl;

import java.awt.Canvas;
import java.awt.Graphics;

import muse.texture.RenderApi;

public class DmglCanvas extends Canvas {
  public final native void beginPaint(Graphics g);
  public void dmglPaint(Graphics g){};
  public final void paint(Graphics g){
    beginPaint(g);
    dmglPaint(g);
    endPaint(g);
  };
  public final native void endPaint(Graphics g);
  public final void javaWindowMoved(int x, int y) {
    if(RenderApi.supportsApi(RenderApi.API_DX7)) {
      javaWindowMovedNative(x, y);
    }
  }
  private final native void javaWindowMovedNative(int x, int y);
  public final void update(Graphics g){
    paint(g);
  }
}
