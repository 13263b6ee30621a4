/*
 * Lets the written length of a ByteArrayOutputStream be set directly, keeping its buffer.
 */
package com.obnonor.iProSecu2.ConnectionManager;

import java.io.ByteArrayOutputStream;

class ResizableByteArrayOutputStream extends ByteArrayOutputStream {
    public ResizableByteArrayOutputStream() {
        super();
    }

    public void resize(int size)
    {
    	count = size;
    }
}
