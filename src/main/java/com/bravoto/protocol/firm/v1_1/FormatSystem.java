/*
 * Wraps command 0x00, whose whole payload is a SystemParameterTable. The sending constructor
 * serialises the table with getBytes, and getSystemParameterTable rebuilds a table from the frame
 * data.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;

public class FormatSystem extends FrmxAbstractMessage
{
	public static final byte CMD = 0x00;

	public FormatSystem(final FrmxFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * @param table System paramters
	 */
	public FormatSystem(final byte da, final SystemParameterTable table)
	{
		frame = new FrmxFrame(da, CMD, table.getBytes());
	}

	public SystemParameterTable getSystemParameterTable()
	{
		return new SystemParameterTable(frame.getData());
	}
}
