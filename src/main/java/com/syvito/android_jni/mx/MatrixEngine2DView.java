/*
 * Draws a list of text labels as an Android View, driven through the text-layer interface. Each
 * label is a TextData that holds its position, size, colour, alignment, alpha and its own paint.
 * The setters compare new values with the stored ones and mark the view dirty only when something
 * changes. update turns pending changes into a single postInvalidate. onDraw then draws the
 * visible labels in creation order under an optional whole-view scale and rotation.
 */
package com.syvito.android_jni.mx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

class MatrixEngine2DView
	extends View
	implements MatrixEngineTextLayer
{
	/**
	 * Drawn in insertion order, so later labels appear on top.
	 */
	private ArrayList<TextData> textList;
	/**
	 * Set by any change and cleared when update posts a redraw.
	 */
	private boolean isDirty;
	private float deg = 0.0f;
	/**
	 * Used only for measuring, so no label's paint is changed.
	 */
	private TextPaint forMetrics;
	private float scaleX = 1.0f;
	private float scaleY = 1.0f;
	
    class TextData
    {
    	boolean visible;
    	int posX;
    	int posY;
    	int width;
    	int height;
    	int align;
    	String text;
    	TextPaint paint;
    	/**
    	 * Range 0 to 255, multiplied into the paint colour's own alpha when drawing.
    	 */
    	int alpha = 255;
    	
    	TextData()
    	{
    		paint = new TextPaint();
    		paint.setAntiAlias(true);
		}
    }

    public MatrixEngine2DView(Context context)
    {
    	super(context);
        textList = new ArrayList<TextData>();
        forMetrics = new TextPaint();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
    	// A transformed matrix is built only when the view is rotated or scaled.
    	if (deg != 0.0f || scaleX != 1.0f || scaleY != 1.0f) {
    		Matrix m = canvas.getMatrix();
    		m.preScale(scaleX, scaleY);
    		if (deg != 0.0f) {
    			// The pivot blends the half width and half height by the quarter the angle falls
    			// in. For example, with width 800, height 480 and deg 45, p is 0.5, so the pivot x
    			// is 400*0.5 + 240*0.5 = 320 and y is 400.
    			int stat = 0;
    			if (deg < 90) {
    				stat = 0;
    			} else if (deg < 180) {
    				stat = 1;
    			} else if (deg < 270) {
    				stat = 2;
    			} else {
    				stat = 3;
    			}
    			switch (stat) {
    			case 0:
    				{
		    			float p = deg / 90.f;
    					m.preRotate(deg, this.getWidth()/2*p + this.getHeight()/2*(1.0f-p), this.getWidth()/2);
    				}
    				break;
    			case 1:
    				{
		    			float p = (deg-90.f) / 90.f;
    					m.preRotate(deg, this.getWidth()/2, this.getHeight()/2*p + this.getWidth()/2*(1.0f-p));
    				}
    				break;
    			case 2:
    				{
		    			float p = (deg-180.f) / 90.f;
    					m.preRotate(deg, this.getWidth()/2*(1.0f-p) + this.getHeight()/2*p, this.getHeight()/2);
    				}
    				break;
    			case 3:
    				{
		    			float p = (deg-270.f) / 90.f;
    					m.preRotate(deg, this.getHeight()/2, this.getWidth()/2*p + this.getHeight()/2*(1.0f-p));
    				}
    				break;
    			default:
    				break;
    			}
    		}
    		
    		// Saves the canvas state so the restore after drawing puts the original matrix back.
    		canvas.save();
    		canvas.setMatrix(m);
    	}
        super.onDraw(canvas);
    	
        for (int i=0; i<textList.size(); i++) {
        	TextData t = textList.get(i);
        	if (t.text == null || !t.visible) continue;
        	// The alpha is applied only while drawing, so the colour stays as textSetProperty set it.
        	int color = t.paint.getColor();
        	// For example, an opaque colour with t.alpha 128 draws at alpha 255*128/255 = 128.
        	t.paint.setAlpha(Color.alpha(color) * t.alpha / 255);
        	canvas.drawText(t.text, t.posX, t.posY, t.paint);
        	t.paint.setColor(color);
        }
        
    	if (deg != 0.0f || scaleX != 1.0f || scaleY != 1.0f) {
    		canvas.restore();
        }
    }

	public Object textCreate() {
		TextData t = new TextData();
		textList.add(t);
		return t;
	}

	/**
	 * ArrayList removes the first element equal to the handle. TextData does not override equals,
	 * so the match is by identity.
	 */
	public void textDelete(Object text) {
		textList.remove(text);
		isDirty = true;
	}

	/**
	 * y is given as the top of the text and converted with the label's current font, so the size
	 * from textSetProperty should already be set. Ascent is negative; for example, y 10 with
	 * ascent -15 gives baseline 25.
	 */
	public void textSetPos(Object text, int x, int y) {
		TextData t = (TextData)text;
		Paint.FontMetrics metrics = t.paint.getFontMetrics();
		y -= (int)metrics.ascent; // move y from the top of the text to its baseline
		if (t.posX != x || t.posY != y) {
			t.posX = x;
			t.posY = y;
			isDirty = true;
		}
	}

	public void textSetVisible(Object text, boolean vsb) {
		if (((TextData)text).visible != vsb) {
			((TextData)text).visible = vsb;
			isDirty = true;
		}
	}

	/**
	 * alpha runs from 0.0 to 1.0 and is rounded to 0 to 255; for example, 0.5 gives 128.
	 */
	public void textSetAlpha(Object text, float alpha) {
		int a = Math.round(alpha * 255);
		if (((TextData)text).alpha != a) {
			((TextData)text).alpha = a;
			isDirty = true;
		}
	}

	/**
	 * Null-safe comparison: two nulls are equal, and null sorts after any string.
	 */
	private int compareStr(String str1, String str2) {
		if (str1 == null) {
			if (str2 == null) {
				return 0;
			} else {
		        return 1;
			}
		}
        if (str2 == null) {
	        return -1;
		}
		return (str1.compareTo(str2));
	}
	/**
	 * Decodes the text as UTF-16LE or Shift_JIS. Null bytes give null text, which onDraw skips,
	 * and a missing charset gives a fixed placeholder. All fields are rewritten only if any of
	 * them differs.
	 */
	public void textSetProperty(Object text, byte[] byteText, boolean isUnicode, int width, int height, int color, int size, int align) {
		TextData t = (TextData)text;

        String s = null;
        if (byteText != null) {
    		try {
        		if (isUnicode) {
                    s = new String(byteText, "UTF-16LE");
        		} else {
                    s = new String(byteText, "Shift_JIS");
        		}
    		} catch (UnsupportedEncodingException ex) {
        		s = "???????";
    		}
        }

		if (t.width != width || t.height != height || t.align != align ||
			t.paint.getColor() != color || t.paint.getTextSize() != size || compareStr(s, t.text) != 0)
		{
			t.text = s;
			t.width = width;
			t.height = height;
			t.align = align;
	    	t.paint.setColor(color);
	    	t.paint.setTextSize(size);
			// Gravity LEFT, CENTER_HORIZONTAL and RIGHT map to left, center and right. Any other
			// code keeps the previous alignment.
			if (align == Gravity.LEFT) {
	    		t.paint.setTextAlign(Paint.Align.LEFT);
			} else if (align == Gravity.CENTER_HORIZONTAL) {
	    		t.paint.setTextAlign(Paint.Align.CENTER);
			} else if (align == Gravity.RIGHT) {
	    		t.paint.setTextAlign(Paint.Align.RIGHT);
			}
			isDirty = true;
		}
	}

	/**
	 * Stores the whole-layer angle in degrees for onDraw.
	 */
	public void textSetRotate(float angle, int centerMode) {
		// centerMode is not used.
		if (deg != angle) {
			deg = angle;
			isDirty = true;
		}
    }

	/**
	 * Returns the decoded text's width in whole pixels at the given size, or 0 if the charset is
	 * missing.
	 */
	public int textGetFontWidth(int size, boolean isUnicode, byte[] byteText) {
		String s;
		try {
    		if (isUnicode) {
                s = new String(byteText, "UTF-16LE");
    		} else {
                s = new String(byteText, "Shift_JIS");
    		}
		} catch (UnsupportedEncodingException ex) {
			return 0;
		}
    	forMetrics.setTextSize(size);
    	return (int)forMetrics.measureText(s);
	}

	/**
	 * Returns the line height, from the font's top to its bottom, truncated to an int.
	 */
	public int textGetFontHeight(int size) {
		forMetrics.setTextSize(size);
		return (int)( forMetrics.getFontMetrics().bottom - forMetrics.getFontMetrics().top);
	}

	/**
	 * Turns all changes since the last call into one postInvalidate, which can be called off the
	 * UI thread.
	 */
	public void update()
	{
		if (isDirty) {
	        postInvalidate();
	        isDirty = false;
		}
	}

	/**
	 * Sets the whole-layer scale factors used in onDraw; 1.0 means no scaling.
	 */
	public void textSetScale(float x, float y) {
		if (scaleX != x || scaleY != y) {
			scaleX = x;
			scaleY = y;
			isDirty = true;
		}
	}
}
