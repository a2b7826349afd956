/*
 * Implements the text layer by turning each call into a message on the parent view's handler,
 * which does the actual view work. Each CustomTextData keeps the last posted position, visibility
 * and TextProperty, and calls that would repeat them post nothing. Font measuring uses a private
 * TextPaint and posts nothing.
 */
package com.syvito.android_jni.mx;

import android.text.TextPaint;
import android.view.View;

import java.io.UnsupportedEncodingException;

public class MatrixEngineTextLayerDefault implements MatrixEngineTextLayer {
	MatrixEngineView parentLayout = null;

	/**
	 * Used only to measure text size, never to draw.
	 */
	private TextPaint	forMetrics;
	private float scaleX = 1f;
	private float scaleY = 1f;
	/**
	 * Set to the smaller of the two scale factors in textSetScale.
	 */
	private float scaleFont = 1f;
	
	public MatrixEngineTextLayerDefault( final MatrixEngineView _parentLayout ) {
		parentLayout = _parentLayout;
		forMetrics = new TextPaint();
	}
	
	public Object textCreate() {
		// The data object is returned at once, before the handler has processed TEXT_CREATE.
		MatrixEngineView.CustomTextData tempData = parentLayout.new CustomTextData();
		parentLayout.handler.obtainMessage(MatrixEngineView.TEXT_CREATE, tempData).sendToTarget();
		return tempData;
	}
	
	@Override
	public void textDelete( final Object instance ) {
		parentLayout.handler.obtainMessage( MatrixEngineView.TEXT_DELETE, instance ).sendToTarget();
	}

	@Override
	public void textSetPos(Object instance, int x, final int y) {
		MatrixEngineView.CustomTextData data = (MatrixEngineView.CustomTextData)instance;
		// Unchanged positions are skipped to avoid flooding the handler. They are compared with
		// the last one posted, since the view's own lags until the handler runs.
		if(data.postedX == x && data.postedY == y)
			return;
		data.postedX = x;
		data.postedY = y;
		parentLayout.handler.obtainMessage( MatrixEngineView.TEXT_POS, x, y, instance ).sendToTarget();
	}

	@Override
	public void textSetVisible(Object instance, boolean vis) {
		int value = ( vis ) ? View.VISIBLE : View.INVISIBLE;
		MatrixEngineView.CustomTextData data = (MatrixEngineView.CustomTextData)instance;
		// Compared with the last visibility posted, since the view may not exist yet or may not
		// have taken it.
		if(data.postedVisibility == value)
			return;
		data.postedVisibility = value;
		parentLayout.handler.obtainMessage( MatrixEngineView.TEXT_VISIBLE, value, 0, instance ).sendToTarget();
	}

	@Override
	public void textSetAlpha(Object instance, float alpha) {
		// Maps alpha from 0 to 1 onto 0 to 255: for example 0.5 rounds to 128.
		parentLayout.handler.obtainMessage( MatrixEngineView.TEXT_ALPHA, Math.round(alpha * 255), 0, instance ).sendToTarget();
	}
	
	/**
	 * Null-tolerant comparison that is used here only to test for equality.
	 */
	private int compareStr(String a, String b) {
		
		if(a == null) {
			if(b == null)
				return 0;
			else
				return 1;
		} else if(b == null) {
			return -1;
		}
		return a.compareTo(b);
	}

	@Override
	public void textSetProperty(Object instance, byte[] text, boolean isUnicode, int width,	int height, int color, int size, int align) {
		String t = null;
		// Null or empty bytes leave t null. A missing charset gives a placeholder string.
		if(text != null && text.length != 0) {
			try {
				if( isUnicode )
					t = new String( text, "UTF-16LE" );
				else
					t = new String( text, "Shift_JIS" );
			} catch( UnsupportedEncodingException e ) {
				t = "???????";
			}
		}
		MatrixEngineView.CustomTextData d = (MatrixEngineView.CustomTextData)instance;
		MatrixEngineView.TextProperty p = (MatrixEngineView.TextProperty)d.getTag();

		boolean mod = false;
		boolean rescale = false;

		// The first call always posts. A scale change since the last post forces a repost even if
		// nothing else changed.
		if(p == null)
			mod = true;
		else {
			rescale = ( p.scaleX != this.scaleX || p.scaleY != this.scaleY);
			if(rescale)
				mod = true;
			else if(p.color != color)
				mod = true;
			else if(p.size != size)
				mod = true;
			else if(p.width != width)
				mod = true;
			else if(p.height != height)
				mod = true;
			else if(p.align != align)
				mod = true;
			else if(compareStr(t, p.text) != 0)
				mod = true;
		}
		
		if(mod) {

			if(p == null)
				p = parentLayout.new TextProperty();

			p.data = d;
			p.text = t;
			p.color = color;
			p.size = size;
			p.width = width;
			p.height = height;
			p.align = align;
			p.scaleX = this.scaleX;
			p.scaleY = this.scaleY;

			// The same object is posted and kept as the tag, so the next call compares against it.
			parentLayout.handler.obtainMessage( MatrixEngineView.TEXT_PROPERTY, p).sendToTarget();

			d.setTag(p);

			// After a scale change, the last posted position is posted again alongside the new
			// properties.
			if(rescale) {
				parentLayout.handler.obtainMessage( MatrixEngineView.TEXT_POS, d.postedX, d.postedY, instance ).sendToTarget();
			}
		}
				
	}

	@Override
	public void textSetRotate(float angle, int centerMode) {
	}

	@Override
	public void update() {
	}

	@Override
	public int textGetFontWidth(int size, boolean isUnicode, byte[] textData) {
		String t;
		try {
			if( isUnicode )
				t = new String( textData, "UTF-16LE" );
			else
				t = new String( textData, "Shift_JIS" );
		} catch( UnsupportedEncodingException e ) {
			return 0;
		}
		forMetrics.setTextSize( size );
		// Adds 4 to the truncated width: a measured 50.6 gives 54.
		return (int) forMetrics.measureText( t ) + 4;
	}

	@Override
	public int textGetFontHeight(int size) {
		forMetrics.setTextSize( size );
		// Height spans the font metrics from top to bottom, truncated to an int.
		return (int)( forMetrics.getFontMetrics().bottom - forMetrics.getFontMetrics().top );
	}
	
	@Override
	public void textSetScale(float scaleX, float scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		if(scaleX > scaleY)
			scaleFont = scaleY;
		else
			scaleFont = scaleX;
	}
}
