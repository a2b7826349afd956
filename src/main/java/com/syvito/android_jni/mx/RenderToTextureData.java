/*
 * Holds texture width and height, text as an array of byte arrays with an isUnicode flag,
 * position, color, size and item height; set overwrites every field at once and keeps the given
 * array reference.
 */
package com.syvito.android_jni.mx;

public class RenderToTextureData {
	public int texWidth,texHeight;
	public byte[][] text;
	public boolean isUnicode;
	public int posX,posY;
	public int color;
	public int size;
	public int itemHeight;
	public void set(int texWidth,int texHeight,byte[][] text,boolean isUnicode,int posX,int posY,int color,int size,int itemHeight){
		this.texWidth=texWidth;
		this.texHeight=texHeight;
		this.text=text;
		this.isUnicode=isUnicode;
		this.posX=posX;
		this.posY=posY;
		this.color=color;
		this.size=size;
		this.itemHeight=itemHeight;
	}
}
