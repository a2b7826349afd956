package android.opengl;

import javax.microedition.khronos.opengles.GL;

/**
 * Returning the argument unchanged leaves the GL object as is.
 */
interface GLWrapper {
    /**
     * Wraps a gl interface in another gl interface.
     * @param gl a GL interface that is to be wrapped.
     * @return either the input argument or another GL object that wraps the input argument.
     */
	GL wrap(GL gl);
}
