/*
 * Decodes the 0x13 reply holding one package of user IDs. It has a five-byte header (total users,
 * package number, users in this package, result code) followed by four bytes per user. The
 * constructor checks the command and the header ranges; getUserIDList then walks the records using
 * the user count from byte 3.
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

public class ReadFingerListAck extends FrmxAbstractMessage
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

	public static final byte CMD = 0x13;

	public ReadFingerListAck(final FrmxFrame frame) throws FrmxMessageException
	{
		this.frame = frame;

		if (frame.getCommand() != CMD)
		{
			throw new FrmxMessageException("Command doesn't match message type.");
		}

		if ((getTotalUsers() < 0) || (getTotalUsers() > 4505))
		{
			throw new FrmxMessageException("Total users out of range.");
		}

		if ((getPackageNr() < 0) || (getPackageNr() > 34))
		{
			throw new FrmxMessageException("Package number out of range.");
		}

		// The unsigned read keeps this value within 0 to 255, so only counts above 128 fail here.
		if ((getPackageUsers() < 0) || (getPackageUsers() > 128))
		{
			throw new FrmxMessageException("Package users out of range.");
		}
	}

	public int getTotalUsers()
	{
		final byte[] data = frame.getData();
		return UtilData.byteArrayToInt(new byte[] { data[0], data[1] });
	}

	public int getPackageNr()
	{
		// Masking with 0xff reads the byte unsigned, so 0x80 gives 128 rather than -128.
		return frame.getData()[2] & 0xff;
	}

	public int getPackageUsers()
	{
		return frame.getData()[3] & 0xff;
	}

	public Ack getAck()
	{
		return Ack.get(frame.getData()[4]);
	}

	public UserID[] getUserIDList()
	{
		final byte[] data = frame.getData();
		final int packageUsers = getPackageUsers();
		// The array size comes from header byte 3, at most 128 after the constructor check, so a
		// full package spans 5 + 128 × 4 = 517 bytes.
		final UserID[] userIDList = new UserID[packageUsers];
		for (int i = 0; i < packageUsers; i++)
		{
			// Record i starts at offset 5 + 4i; for i = 2 the finger ID is bytes 13–14 and the
			// global ID bytes 15–16.
			final int finid = UtilData.byteArrayToInt(new byte[]{ data[5 + (i * 4)],
					data[5 + (i * 4) + 1] });
			final int globId = UtilData.byteArrayToInt(new byte[]{ data[5 + (i * 4) + 2],
					data[5 + (i * 4) + 3] });
			final UserID usr = new UserID(finid, globId);
			userIDList[i] = usr;
		}
		return userIDList;
	}
}
