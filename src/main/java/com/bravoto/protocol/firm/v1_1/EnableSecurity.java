/*
 * Builds or wraps the enable/disable request for command 0x36. The byte-and-boolean constructor
 * packs the choice into a one-byte payload; the frame constructor wraps a received frame without
 * checking its command.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

public class EnableSecurity extends FrmxAbstractMessage
{
	public static final byte CMD = 0x36;

	public EnableSecurity(final FrmxFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * @param operation is true for Enable; Disable otherwise
	 */
	public EnableSecurity(final byte da, final boolean operation) throws FrmxMessageException
	{
		final byte data[] = new byte[1];
		// Enable goes out as 0x00 and disable as 0xff; EnableSecurityAck.getOperation reads the
		// same encoding back.
		data[0] = (byte) (operation ? 0x00 : 0xff);

		this.frame = new FrmxFrame(da, CMD, data);
	}
}
