/*
 * Builds the request for command 0x14 with a one-byte collect type. The constructor rejects types
 * other than 1 or 2 before making any frame; the frame constructor wraps a received frame
 * unchecked.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

public class FingerCollect extends FrmxAbstractMessage
{
	public static final byte CMD = 0x14;

	public FingerCollect(final FrmxFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * @param collectType 1 or 2
	 */
	public FingerCollect(final byte da, final int collectType) throws FrmxMessageException
	{
		if ((collectType < 1) || (collectType > 2))
		{
			throw new FrmxMessageException("Collect type out of range.");
		}

		final byte[] data = new byte[1];
		// The mask keeps the low byte; after the range check the byte is always 1 or 2.
		data[0] = (byte) (collectType & 0xff);
		frame = new FrmxFrame(da, CMD, data);
	}
}
