/*
 * Stores one glyph's placement: the u/v corners of its rectangle within a texture, that texture's
 * id, its pixel size, and layout values (drawn width, height, whitespace factor, vertical offset).
 * Each field is a plain mutable value, and nothing here checks ranges or keeps fields consistent
 * with each other.
 */
package muse.jni.ttfont;

/**
 * Class that has texture coordinates to store in our character map for each character.
 */
public class TextureCoord {
	private float u1, v1, u2, v2;
	private int texId;
	/**
	 * Set only by the constructor, since they have no setters, unlike every other field.
	 */
	private int pixW, pixH;//pixel width and pixel height of the current char
	/**
	 * The drawn size starts at 8 by 12 and keeps these defaults until a setter replaces them.
	 */
	private float charWidth = 8;
	private float charHeight  = 12;
	private float whitespaceFactor = 1.25f;
	private int posY =0;

public TextureCoord(float u1, float v1, float u2, float v2, int texId, int pixW, int pixH) {
	this.u1 = u1;
	this.v1 = v1;
	this.u2 = u2;
	this.v2 = v2;
	this.texId = texId;
	this.pixH = pixH;
	this.pixW = pixW;
}

public float getU1() {return u1;}
public float getV1() {return v1;}
public float getU2() {return u2;}
public float getV2() {return v2;}
public int getTexId() {return texId;}
public int getPixW() {return pixW;}
public int getPixH() {return pixH;}
public float getCharWidth() {return charWidth;}
public float getCharHeight() {return charHeight;}
public float getWhitespaceFactor() {return whitespaceFactor;}
public int getPosY() {return posY;}

public void setU1(float u1) {this.u1 = u1;}
public void setV1(float v1) {this.v1 = v1;}
public void setU2(float u2) {this.u2 = u2;}
public void setV2(float v2) {this.v2 = v2;}
public void setTexId(int texId) {this.texId = texId;}
public void setCharWidth(float charWidth) {this.charWidth = charWidth;}
public void setCharHeight(float charHeight) {this.charHeight = charHeight;}
public void setWhitespaceFactor(float whitespaceFactor) {this.whitespaceFactor = whitespaceFactor;}
public void setPosY(int posY) {this.posY = posY;}
}
