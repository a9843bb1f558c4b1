/*
 * Reads the 0x01 reply to FormatSystem; the constructor rejects other commands. getAck reports
 * success when the first data byte is 0x00 and reads any other value as failure.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

public class FormatSystemAck extends FrmxAbstractMessage
{
	public static byte CMD = 0x01;

	public FormatSystemAck(final FrmxFrame frame) throws FrmxMessageException
	{
		this.frame = frame;

		if (frame.getCommand() != CMD)
		{
			throw new FrmxMessageException("Command doesn't match message type.");
		}
	}

	public boolean getAck()
	{
		return frame.getData()[0] == 0x00;
	}
}
