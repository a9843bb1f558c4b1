/*
 * Builds or wraps the enable/disable request for command 0x34. The byte-and-boolean constructor
 * writes a single flag byte; the frame constructor stores a received frame without checking it.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

public class EnableUnlock extends FrmxAbstractMessage
{
	public static final byte CMD = 0x34;

	public EnableUnlock(final FrmxFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * @param operation is true for Enable; Disable otherwise
	 */
	public EnableUnlock(final byte da, final boolean operation) throws FrmxMessageException
	{
		final byte data[] = new byte[1];
		// Enable is 0x00 and disable 0xff; EnableUnlockAck.getOperation applies the same rule when
		// reading.
		data[0] = (byte) (operation ? 0x00 : 0xff);

		this.frame = new FrmxFrame(da, CMD, data);
	}
}
