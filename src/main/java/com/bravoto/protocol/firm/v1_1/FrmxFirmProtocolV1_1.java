/*
 * Builds the message table for this protocol version. The constructor passes the driver to the
 * superclass, then registers each message class under its command byte. Requests and their acks
 * sit in pairs, with the request on an even code and the ack on the next odd one. TestCmd and
 * TransmitEvent are registered without an ack. getDriver returns the driver field inherited from
 * FrmxAbstractFirmProtocol.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.core.FrmxDriver;
import com.bravoto.protocol.firm.FrmxAbstractFirmProtocol;

public class FrmxFirmProtocolV1_1 extends FrmxAbstractFirmProtocol
{
	public FrmxDriver getDriver()
	{
		return driver;
	}

	public FrmxFirmProtocolV1_1(final FrmxDriver driver)
	{
		super(driver);

		// Activate Incidences
		registerMessage((byte) 0x42, ActivateIncidences.class);
		registerMessage((byte) 0x43, ActivateIncidencesAck.class);
		// Add First Finger
		registerMessage((byte) 0x06, AddFirstFinger.class);
		registerMessage((byte) 0x07, AddFirstFingerAck.class);
		// Add Second Finger
		registerMessage((byte) 0x08, AddSecondFinger.class);
		registerMessage((byte) 0x09, AddSecondFingerAck.class);
		// Block Reader
		registerMessage((byte) 0x30, BlockReader.class);
		registerMessage((byte) 0x31, BlockReaderAck.class);
		// Delete User
		registerMessage((byte) 0x0a, DeleteUser.class);
		// Entries using a class's CMD constant stay in step with that class's command check. The
		// shown ack constructors throw when a frame's command differs from CMD, so literal codes
		// such as 0x0a must be kept equal to the class's CMD by hand.
		registerMessage(DeleteUserAck.CMD, DeleteUserAck.class);
		// Enable/disable Security
		registerMessage(EnableSecurity.CMD, EnableSecurity.class);
		registerMessage(EnableSecurityAck.CMD, EnableSecurityAck.class);
		// Enable/disable Trade command
		registerMessage(EnableTrade.CMD, EnableTrade.class);
		registerMessage(EnableTradeAck.CMD, EnableTradeAck.class);
		// Enable/disable Unlock
		registerMessage(EnableUnlock.CMD, EnableUnlock.class);
		registerMessage(EnableUnlockAck.CMD, EnableUnlockAck.class);
		// Finger Collect
		registerMessage(FingerCollect.CMD, FingerCollect.class);
		registerMessage(FingerCollectAck.CMD, FingerCollectAck.class);
		// Format System
		registerMessage(FormatSystem.CMD, FormatSystem.class);
		registerMessage(FormatSystemAck.CMD, FormatSystemAck.class);
		// Global Finger
		registerMessage(GlobalFinger.CMD, GlobalFinger.class);
		registerMessage(GlobalFingerAck.CMD, GlobalFingerAck.class);
		// Read Finger List
		registerMessage(ReadFingerList.CMD, ReadFingerList.class);
		registerMessage(ReadFingerListAck.CMD, ReadFingerListAck.class);
		// Read First Finger
		registerMessage(ReadFirstFinger.CMD, ReadFirstFinger.class);
		registerMessage((byte) 0x0d, ReadFirstFingerAck.class);
		// Read Second Finger
		registerMessage((byte) 0x0e, ReadSecondFinger.class);
		registerMessage((byte) 0x0f, ReadSecondFingerAck.class);
		// Read System Parameter
		registerMessage((byte) 0x04, ReadSystemParameter.class);
		registerMessage((byte) 0x05, ReadSystemParameterAck.class);
		// Read User Data
		registerMessage((byte) 0x18, ReadUserData.class);
		registerMessage((byte) 0x19, ReadUserDataAck.class);
		// Status Query
		registerMessage((byte) 0x88, StatusQuery.class);
		registerMessage((byte) 0x89, StatusQueryAck.class);
		// Test Command
		registerMessage((byte) 0x96, TestCmd.class);
		// Transmit Event
		registerMessage((byte) 0x44, TransmitEvent.class);
		// Write System Parameter
		registerMessage((byte) 0x02, WriteSystemParameter.class);
		registerMessage((byte) 0x03, WriteSystemParameterAck.class);
		// Write User Data
		registerMessage((byte) 0x16, WriteUserData.class);
		registerMessage((byte) 0x17, WriteUserDataAck.class);
	}
}
