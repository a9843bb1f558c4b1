/*
 * Builds or wraps the enable/disable request for command 0x32. The sending constructor encodes the
 * boolean as one payload byte; the frame constructor accepts a received frame as is.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

public class EnableTrade extends FrmxAbstractMessage
{
	public static final byte CMD = 0x32;

	public EnableTrade(final FrmxFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * @param operation is true for Enable; Disable otherwise
	 */
	public EnableTrade(final byte da, final boolean operation) throws FrmxMessageException
	{
		final byte data[] = new byte[1];
		// True becomes 0x00 and false 0xff, the same encoding EnableTradeAck.getOperation decodes.
		data[0] = (byte) (operation ? 0x00 : 0xff);

		this.frame = new FrmxFrame(da, CMD, data);
	}
}
