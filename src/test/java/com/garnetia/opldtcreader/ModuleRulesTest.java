/*
 * Tests, without the app running, how the module parsers turn CAN frames into DTC records, data
 * values and module categories, and which parser the factory builds for an address and type.
 * Frames are built by hand as DataItems: dtcFrame for UUDT DTC reports from 0x5E8, and reply for
 * single-frame replies from 0x7E8, whose first byte is the payload length. Each test feeds a fresh
 * parser through handleMessage, onDataMessage or a request's getValueFrom and reads the result
 * back.
 */
package com.garnetia.opldtcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnetia.bluetooth.DataItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleRulesTest {

	/** A GMLAN UUDT DTC frame: 81, code hi, code lo, failure type, status, padding. */
	private static DataItem dtcFrame(int code, int failureType, int status) {
		// The code is split high byte then low byte, e.g. 0xC100 gives C1 00. The three trailing
		// zeros pad the frame to eight bytes.
		return new DataItem(0x5E8, new byte[]{(byte) 0x81, (byte) (code >> 8), (byte) code,
				(byte) failureType, (byte) status, 0, 0, 0});
	}

	@Test
	public void dtcFramesGiveCodeBytesAndFlagsThenTheEndOfReport() {
		ObdModeParser engine = new ObdModeParser(0x7E8);
		engine.handleMessage(dtcFrame(0x0420, 0x13, 0x80));
		engine.handleMessage(dtcFrame(0x0171, 0x64, 0x02));
		engine.handleMessage(dtcFrame(0xC100, 0x87, 0x10));
		// The all-zero frame is the end of the report.
		engine.handleMessage(dtcFrame(0, 0, 0));

		List<DiagnosticModule.DtcRecord> dtcs = engine.getDtcs();
		// The screens count size() - 1: the end-of-report frame is kept as a record with code 0.
		assertEquals(4, dtcs.size());
		DiagnosticModule.DtcRecord first = dtcs.get(0);
		assertEquals(0x0420, first.getCode());
		// getStatus() is the failure type byte (looked up with getDtcInfo), getType() the status byte.
		assertEquals(0x13, first.getStatus());
		// getType() gives a byte, so 0x80 is compared as (byte) 0x80, that is -128.
		assertEquals((byte) 0x80, first.getType());
		assertTrue(first.isValid() && first.isPresent());
		assertEquals(0xC100, dtcs.get(2).getCode());
		// Status bit 7: test failed (MIL), bit 1: pending (current), bit 4: MIL requested (history).
		assertFlags(dtcs.get(0), true, false, false);
		assertFlags(dtcs.get(1), false, true, false);
		assertFlags(dtcs.get(2), false, false, true);
		assertEquals(0, dtcs.get(3).getCode());
	}

	private static void assertFlags(DiagnosticModule.DtcRecord dtc, boolean failed, boolean pending, boolean mil) {
		assertEquals(failed, dtc.isTestFailed());
		assertEquals(pending, dtc.isPending());
		assertEquals(mil, dtc.isMilRequested());
	}

	@Test
	public void aReplyThatIsNoDtcFrameAddsNoDtc() {
		ObdModeParser engine = new ObdModeParser(0x7E8);
		// A UUDT frame of another kind, and an ordinary reply whose service byte is 0x81.
		engine.handleMessage(new DataItem(0x5E8, new byte[]{0x7E, 0x04, 0x20, 0x13, (byte) 0x80, 0, 0, 0}));
		// The first byte 0x05 is the length, so this reply's service byte is the 0x81 after it.
		engine.handleMessage(new DataItem(0x7E8, new byte[]{0x05, (byte) 0x81, 0x04, 0x20, 0x13, (byte) 0x80}));
		assertEquals(0, engine.getDtcs().size());
	}

	/** A single frame reply from the engine with these payload bytes. */
	private static DataItem reply(int... payload) {
		byte[] frame = new byte[payload.length + 1];
		// For example, reply(0x62, 0x32) gives the frame 02 62 32.
		frame[0] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++) {
			frame[i + 1] = (byte) payload[i];
		}
		return new DataItem(0x7E8, frame);
	}

	@Test
	public void dataRepliesAreValuedOnlyByTheRequestForTheirIdentifier() {
		List<DataItem> requests = new ExtendedObdModeParser(0x7E8).getMessages();
		// The engine's own requests come after the ten of ObdModeParser.
		DataItem odometer = requests.get(10);
		DataItem fuelLevel = requests.get(11);
		// The value is the three bytes after 62 32 76, read as one number: 01 02 03 gives
		// 0x010203.
		assertEquals(0x010203, ((DiagnosticModule.ModuleData) odometer.getValueFrom(reply(0x62, 0x32, 0x76, 1, 2, 3))).getPayload());
		// Each request returns null for a reply that carries the other identifier or has too few
		// bytes.
		assertNull(odometer.getValueFrom(reply(0x62, 0x00, 0x2F, 0x80, 0)));
		assertNull(odometer.getValueFrom(reply(0x62, 0x32)));
		assertEquals(50, ((DiagnosticModule.ModuleData) fuelLevel.getValueFrom(reply(0x62, 0x00, 0x2F, 0x80))).getPayload());
		assertNull(fuelLevel.getValueFrom(reply(0x62, 0x32, 0x76, 1, 2, 3)));
		assertNull(fuelLevel.getValueFrom(reply(0x62, 0x00, 0x2F)));
		// A power byte of 0x80 or more counts unsigned.
		ObdModeParser engine = new ObdModeParser(0x7E8);
		engine.onDataMessage(new DataItem(0x5E8, new byte[]{0x5A, 0x27, (byte) 0x80}));
		assertEquals(256, engine.getModuleDatas().get(0).getPayload());
	}

	@Test
	public void theVirtualAddressReplyGivesTheCategory() {
		assertCategory(0x641, 0x40, 7);   // body control module
		assertCategory(0x643, 0x28, 52);  // 0x28 answered from 0x643
		assertCategory(0x641, 0x28, 4);   // the same address from another id
		assertCategory(0x7E8, 0x11, 1);   // engine
		assertCategory(0x641, 0x98, 13);  // an address above 0x7F
	}

	private static void assertCategory(int from, int virtualAddress, int category) {
		ObdModeParser module = new ObdModeParser(from);
		// Length 3, then 5A B0, then the virtual address as the last byte.
		module.handleMessage(new DataItem(from, new byte[]{3, 0x5A, (byte) 0xB0, (byte) virtualAddress}));
		assertEquals("category of " + Integer.toHexString(virtualAddress), category, module.getCategory());
		// The virtual address is kept as a signed byte, so 0x98 compares as (byte) 0x98.
		assertEquals((byte) virtualAddress, module.getVirtualAddress());
	}

	@Test
	public void modulesFromTheDatabaseGetTheirParserAndCategory() {
		ModuleFactory factory = new ModuleFactory();
		DiagnosticModule engine = factory.createModule(0x7E8, 1, "GM");
		assertTrue(engine instanceof ExtendedObdModeParser);
		assertEquals(1, engine.getCategory());
		assertEquals(0x7E0, engine.getTesterAddress());

		// Type 7 under GM gives the plain ObdModeParser, while the engine's type 1 gives the
		// extended one.
		DiagnosticModule body = factory.createModule(0x641, 7, "GM");
		assertFalse(body instanceof ExtendedObdModeParser);
		assertTrue(body instanceof ObdModeParser);
		assertEquals(7, body.getCategory());
		assertEquals(0x241, body.getTesterAddress());
	}
}
