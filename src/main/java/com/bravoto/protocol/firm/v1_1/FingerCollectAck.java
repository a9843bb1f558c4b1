/*
 * Decodes the 0x15 reply to a collect request: byte 0 is the collect type, byte 1 the result code,
 * and any following bytes carry template data that getTemplate copies out. The constructor stores
 * the frame that the getters read, then validates the command, the collect type and the total data
 * length, in that order.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;
import com.bravoto.protocol.firm.FrmxTemplate;
import com.bravoto.utils.BaseUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class FingerCollectAck extends FrmxAbstractMessage
{
	public enum Ack
	{
		OK(0x00),
		NOK(0xff);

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

	public static final byte CMD = 0x15;

	public FingerCollectAck(final FrmxFrame frame) throws FrmxMessageException
	{
		this.frame = frame;

		if (frame.getCommand() != CMD)
		{
			throw new FrmxMessageException("Command doesn't match message type.");
		}

		if ((getCollectType() < 1) || (getCollectType() > 2))
		{
			throw new FrmxMessageException("Collect type out of range.");
		}

		final int dataLength = frame.getData().length;

		// Only three lengths pass: 2 bytes for type and result alone, 390 for those plus 388
		// bytes, and 778 for those plus 2 × 388 bytes.
		if (!((dataLength == 2) || (dataLength == 390) || (dataLength == 778)))
		{
			throw new FrmxMessageException("Wrong template data length: " + dataLength);
		}
	}

	public int getCollectType()
	{
		// Returns the signed byte as it stands; the constructor accepts only 1 and 2.
		return frame.getData()[0];
	}

	public Ack getAck()
	{
		return Ack.get(frame.getData()[1]);
	}

	public FrmxTemplate getTemplate()
	{
		final byte[] data = frame.getData();
		// Copies only the 388 bytes after the two header bytes, so the last 388 bytes of a
		// 778-byte reply are not included.
		final byte[] dataNew = new byte[388];
		System.arraycopy(data, 2, dataNew, 0, dataNew.length);

		return new FrmxTemplate(dataNew);
	}
}
