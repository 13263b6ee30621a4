/*
 * Sub header that tells its HuntHeader base, through getLength, that it spans 9 bytes.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntSubHeaderV1 extends HuntHeader {

	public HuntSubHeaderV1(InputStream is) throws IOException {
		super(is);
	}

	public HuntSubHeaderV1(byte[] bytes) {
		super(bytes);
	}

	@Override
	protected int getLength() {
		return 9;
	}

}
