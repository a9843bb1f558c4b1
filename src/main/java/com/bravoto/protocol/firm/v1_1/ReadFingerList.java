/*
 * Builds the 0x12 request for one package of the stored finger list. The package is numbered 0 to
 * 34 and placed in the third of three payload bytes.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

public class ReadFingerList extends FrmxAbstractMessage
{
	public static final byte CMD = 0x12;

	public ReadFingerList(final FrmxFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * @param numPackage From 0 to 34
	 */
	public ReadFingerList(final byte da, final int numPackage) throws FrmxMessageException
	{
		if ((numPackage < 0) || (numPackage > 34))
		{
			throw new FrmxMessageException("Package number out of range.");
		}

		final byte[] data = new byte[3];
		// Bytes 0 and 1 stay zero from array creation; only the package number is written.
		data[2] = (byte) (numPackage & 0xff);
		frame = new FrmxFrame(da, CMD, data);
	}
}
