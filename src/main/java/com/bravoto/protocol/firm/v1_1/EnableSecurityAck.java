/*
 * Reads the reply to the 0x36 request, and the constructor rejects any frame whose command is not
 * 0x37. Byte 0 of the data echoes the requested operation, and byte 1 carries the result code that
 * Ack maps to OK or NOK.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;
import com.bravoto.utils.BaseUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class EnableSecurityAck extends FrmxAbstractMessage
{
	public enum Ack
	{
		OK(0x00),
		NOK(0xff);

		/**
		 * Populated once by the static block from every constant's code, so get costs one map
		 * lookup.
		 */
		private static final Map<Integer, Ack> lookup = new HashMap<Integer, Ack>();

		static
		{
			for (Ack s : EnumSet.allOf(Ack.class))
			{
				lookup.put(s.getCode(), s);
			}
		}

		public static Ack get(final int code)
		{
			// The data byte is converted by BaseUtils.byteSinSingo before lookup; a result outside
			// the map yields null.
			return lookup.get(BaseUtils.byteSinSingo(code));
		}

		private final int code;

		Ack(final int code)
		{
			this.code = code;
		}

		final int getCode()
		{
			return this.code;
		}
	}

	public static final byte CMD = 0x37;

	public EnableSecurityAck(final FrmxFrame frame) throws FrmxMessageException
	{
		this.frame = frame;

		if (frame.getCommand() != CMD)
		{
			throw new FrmxMessageException("Command doesn't match message type.");
		}
	}

	/**
	 * @return true for enable; disable otherwise
	 */
	public boolean getOperation()
	{
		// Only 0x00 counts as enable; any other byte, not just 0xff, reads as false.
		return frame.getData()[0] == 0x00;
	}

	public Ack getAck()
	{
		return Ack.get(frame.getData()[1]);
	}
}
