/*
 * Builds the 0x10 request carrying a finger ID and a global ID in a four-byte payload, high byte
 * first for each. The sending constructor checks both ranges before encoding; the frame
 * constructor wraps a received frame unchecked.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

public class GlobalFinger extends FrmxAbstractMessage
{
	public static final byte CMD = 0x10;

	public GlobalFinger(final FrmxFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * @param fingerID From 1 to 4505
	 * @param globalID From -1 to 65535
	 */
	public GlobalFinger(final byte da, final int fingerID, final int globalID) throws FrmxMessageException
	{
		if ((fingerID < 1) || (fingerID > 4505))
		{
			throw new FrmxMessageException("Finger ID out of range.");
		}

		if ((globalID < -1) || (globalID > 65535))
		{
			throw new FrmxMessageException("Global ID out of range.");
		}

		final byte[] data = new byte[4];
		data[0] = (byte) (fingerID >>> 8);
		data[1] = (byte) fingerID;
		// A global ID of -1 encodes as 0xFF 0xFF, the same bytes as 65535, because (byte) (-1 >>>
		// 8) and (byte) -1 are both 0xFF.
		data[2] = (byte) (globalID >>> 8);
		data[3] = (byte) globalID;
		frame = new FrmxFrame(da, CMD, data);
	}
}
