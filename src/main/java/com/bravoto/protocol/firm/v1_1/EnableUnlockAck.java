/*
 * Reads the reply to the 0x34 request; the constructor rejects commands other than 0x35. The first
 * data byte reflects the operation and the second holds the result code that Ack maps to OK or
 * NOK.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;
import com.bravoto.utils.BaseUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class EnableUnlockAck extends FrmxAbstractMessage
{
	public enum Ack
	{
		OK(0x00),
		NOK(0xff);

		/**
		 * Created once by the static block from every constant's code, letting get resolve a code
		 * with one lookup.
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
			// The value passes through BaseUtils.byteSinSingo before lookup; an unmatched code
			// gives null.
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

	public static final byte CMD = 0x35;

	public EnableUnlockAck(final FrmxFrame frame) throws FrmxMessageException
	{
		this.frame = frame;

		if (frame.getCommand() != CMD)
		{
			throw new FrmxMessageException("Command doesn't match message type.");
		}
	}

	/**
	 * @return True for enabled; Disabled otherwise
	 */
	public boolean getOperation()
	{
		// Only a 0x00 byte means enabled; every other value reads as disabled.
		return frame.getData()[0] == 0x00;
	}

	public Ack getAck()
	{
		return Ack.get(frame.getData()[1]);
	}
}
