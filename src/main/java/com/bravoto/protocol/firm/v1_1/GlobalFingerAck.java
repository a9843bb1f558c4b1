/*
 * Decodes the 0x11 reply: bytes 0–1 hold the finger ID, bytes 2–3 the global ID, and byte 4 the
 * result code, mapped through Ack. The constructor stores the frame, then checks the command and
 * both ID ranges. It re-reads the data through the getters for each bound.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.data.UtilData;
import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;
import com.bravoto.utils.BaseUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class GlobalFingerAck extends FrmxAbstractMessage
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
			// The byte goes through BaseUtils.byteSinSingo first; a value outside the map returns
			// null.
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

	public static final byte CMD = 0x11;

	public GlobalFingerAck(final FrmxFrame frame) throws FrmxMessageException
	{
		this.frame = frame;

		if (frame.getCommand() != CMD)
		{
			throw new FrmxMessageException("Command doesn't match message type.");
		}

		// Finger ID 0 fails here, matching the 1 to 4505 range GlobalFinger enforces when sending.
		if ((getFingerID() < 1) || (getFingerID() > 4505))
		{
			throw new FrmxMessageException("Finger ID out of range.");
		}

		// Unlike GlobalFinger, which accepts -1 on sending, this check starts at 0.
		if ((getGlobalID() < 0) || (getGlobalID() > 65535))
		{
			throw new FrmxMessageException("Global ID out of range.");
		}
	}

	public int getFingerID()
	{
		final byte[] data = frame.getData();
		return UtilData.byteArrayToInt(new byte[] { data[0], data[1] });
	}

	public int getGlobalID()
	{
		final byte[] data = frame.getData();
		return UtilData.byteArrayToInt(new byte[] { data[2], data[3] });
	}

	public Ack getAck()
	{
		return Ack.get(frame.getData()[4]);
	}
}
