/*
 * Builds the 0x0c request naming one finger ID, range-checked to 0 to 4505 and written high byte
 * first into a four-byte payload. The frame constructor wraps a received frame without checks.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

public class ReadFirstFinger extends FrmxAbstractMessage
{
	public static final byte CMD = 0x0c;

	public ReadFirstFinger(final FrmxFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * @param fingerID From 0 to 4505
	 */
	public ReadFirstFinger(final byte da, final int fingerID) throws FrmxMessageException
	{
		if ((fingerID < 0) || (fingerID > 4505))
		{
			throw new FrmxMessageException("Finger ID out of range.");
		}

		// Bytes 2 and 3 are left zero; for finger ID 300 the payload is 0x01 0x2C 0x00 0x00.
		final byte[] data = new byte[4];
		data[0] = (byte) (fingerID >>> 8);
		data[1] = (byte) fingerID;
		frame = new FrmxFrame(da, CMD, data);
	}
}
