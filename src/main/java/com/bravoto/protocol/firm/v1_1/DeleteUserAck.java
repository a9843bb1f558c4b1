/*
 * Decodes the reply frame for deleting a user. The constructor stores the frame, checks the
 * command byte, then checks the finger ID and the global ID ranges. After that, each getter reads
 * a fixed offset of the frame data: bytes 0–1 hold the finger ID, bytes 2–3 the global ID, and
 * byte 4 the result code, which Ack maps to SUCCESS or NOT_FOUND.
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

public class DeleteUserAck extends FrmxAbstractMessage
{
	public enum Ack
	{
		SUCCESS(0x00),
		NOT_FOUND(0x69);

		/**
		 * Filled once when the enum loads, keyed by each constant's code, so get is a single map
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

		/**
		 * The raw data byte goes through BaseUtils.byteSinSingo before the lookup; a value
		 * matching no code returns null rather than throwing.
		 */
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

	public static final byte CMD = 0x0b;

	public DeleteUserAck(final FrmxFrame frame) throws FrmxMessageException
	{
		this.frame = frame;

		if (frame.getCommand() != CMD)
		{
			throw new FrmxMessageException("Command doesn't match message type.");
		}

		// The frame has to be assigned before these checks because the getters read it; finger IDs
		// from 0 to 4505 pass here.
		if ((getFingerID() < 0) || (getFingerID() > 4505))
		{
			throw new FrmxMessageException("Finger ID out of range.");
		}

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
