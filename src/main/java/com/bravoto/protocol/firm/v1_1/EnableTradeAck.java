/*
 * Reads the reply to the 0x32 request, throwing unless the frame's command is 0x33. Data byte 0
 * repeats the operation and data byte 1 is the result code, which Ack maps to OK or NOK.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;
import com.bravoto.utils.BaseUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class EnableTradeAck extends FrmxAbstractMessage
{
	public enum Ack
	{
		OK(0x00),
		NOK(0xff);

		/**
		 * Built in the static block from every constant's code, so each get is one map lookup.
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
			// BaseUtils.byteSinSingo converts the byte first; a converted value absent from the
			// map gives null.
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

	public static final byte CMD = 0x33;

	public EnableTradeAck(final FrmxFrame frame) throws FrmxMessageException
	{
		this.frame = frame;

		if (frame.getCommand() != CMD)
		{
			throw new FrmxMessageException("Command doesn't match message type.");
		}
	}

	/**
	 * @return True for enabled; false for disabled
	 */
	public boolean getOperation()
	{
		// Compares against 0x00 only, so any non-zero byte reports disabled.
		return frame.getData()[0] == 0x00;
	}

	public Ack getAck()
	{
		return Ack.get(frame.getData()[1]);
	}
}
