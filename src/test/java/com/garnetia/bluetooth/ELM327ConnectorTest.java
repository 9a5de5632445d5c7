/*
 * Tests ELM327Connector against a Robolectric Bluetooth socket, with the test playing the adapter.
 * Setup grants the Bluetooth permissions, bonds a shadow device and connects to it. Replies are
 * written into the socket's input feeder, and the connector's writes are read back from its output
 * sink. The connector reports through a main-looper Handler, which the test collects into events.
 * await and sent both pump the looper and poll until the wanted event or '\r'-ended line shows up,
 * and fail after WAIT.
 */
package com.garnetia.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The test plays the ELM327 adapter on Robolectric's Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
public class ELM327ConnectorTest {
	private static final String ADDRESS = "00:1D:A5:68:98:8B";
	/**
	 * Milliseconds that await and sent keep polling before they fail the test.
	 */
	private static final long WAIT = 10000;
	/** Events (what, obj) the connector reported, without the once-a-second rate report 100. */
	private final List<Object[]> events = new ArrayList<>();
	/**
	 * Bytes drained from the output sink that no sent call has taken yet.
	 */
	private final StringBuilder written = new StringBuilder();
	private BluetoothSocket socket;
	private ELM327Connector connector;

	@Before
	public void connect() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bluetooth).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(bluetooth).setBondedDevices(Collections.singleton(device));
		// The Serial Port Profile UUID. The test keeps this socket to feed replies and to read
		// what the connector writes.
		socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		connector = new ELM327Connector(app, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Rate report 100 is left out, so it never stands between an exchange and the
				// event a test waits for.
				if (msg.what != 100) {
					events.add(new Object[]{msg.what, msg.obj});
				}
			}
		});
		// Connection delay 0, so the connect starts without waiting.
		connector.connect(new ConnectorParams().setDeviceType(1).setDeviceAddress(ADDRESS).setConnectionDelay(0));
		// Each test starts only after event 6 has come. Clearing the list afterwards leaves each
		// test only its own events.
		await(6);
		events.clear();
	}

	@After
	public void close() throws Exception {
		if (connector != null) connector.disconnect();
		// Closing the feeder ends the input stream the connector reads. Idling the looper then
		// delivers any messages still pending before the next test.
		shadowOf(socket).getInputStreamFeeder().close();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void frameRepliesAreReportedAsOneResultEach() throws Exception {
		connector.send(CommandFactory.headersOnCommand);
		assertEquals("ATH1", sent());
		reply("OK");
		// Each exchange here ends with event 50, so await(50) returns just the events of that
		// exchange.
		await(50);

		// A frame sent on its own, before any DataItem, is answered as well.
		connector.send(new CanFrame(0x7E0, new byte[]{1, 0x0C}));
		assertEquals("ATSH7E0", sent());
		reply("OK");
		assertEquals("010C", sent());
		reply("7E8 03 41 0C 1A");
		// Event 20 carries a CommandResult; type 8 is the result of a single-frame reply.
		assertEquals(8, only(20, await(50)).getType());

		DataItem rpm = new DataItem(0x7E0, new byte[]{2, 1, 0x0C});
		CommandResult single = only(20, request(rpm, "010C", "7E8 03 41 0C 1A"));
		assertEquals(8, single.getType());
		assertSame(rpm, single.getCommand());
		// The reply becomes a new DataItem with the reply id 0x7E8, the service 0x41 and the
		// remaining bytes 0C 1A.
		DataItem payload = (DataItem) single.getResponse();
		assertEquals(0x7E8, payload.getAddress());
		assertEquals(0x41, payload.getService());
		assertArrayEquals(new byte[]{0x0C, 0x1A}, payload.getData());

		// Three frames: "10 14" opens a multi-frame reply of 0x14 = 20 bytes. Six follow on that
		// line and seven on each consecutive frame, 6 + 7 + 7 = 20.
		CommandResult vin = only(20, request(new DataItem(0x7E0, new byte[]{2, 9, 2}), "0902",
				"7E8 10 14 49 02 01 57 30 4C", "7E8 21 47 54 36 45 31 38 42", "7E8 22 31 32 33 34 35 36 37"));
		payload = (DataItem) vin.getResponse();
		assertEquals(0x49, payload.getService());
		// getDataAt(2) is expected to skip the 02 01 after the service byte and leave the 17
		// characters.
		assertEquals("W0LGT6E18B1234567", new String(payload.getDataAt(2), StandardCharsets.US_ASCII));
	}

	@Test
	public void adapterErrorsAndRejectionsAreReportedWithTheirType() throws Exception {
		DataItem noData = new DataItem(0x7E0, new byte[]{2, 1, 0x0D});
		// Each failure has its own event: NO DATA gives event 21 with type 4, and CAN ERROR gives
		// event 22 with type 3. Both keep the request as the command.
		CommandResult result = only(21, request(noData, "010D", "NO DATA"));
		assertEquals(4, result.getType());
		assertSame(noData, result.getCommand());

		DataItem canError = new DataItem(0x7E0, new byte[]{2, 1, 0x05});
		result = only(22, request(canError, "0105", "CAN ERROR"));
		assertEquals(3, result.getType());
		assertSame(canError, result.getCommand());

		connector.send(CommandFactory.canFlowControlCommand);
		assertEquals("ATCFC1", sent());
		reply("?");
		// A '?' to an adapter command gives event 9 with type 2.
		result = only(9, await(50));
		assertEquals(2, result.getType());
		assertSame(CommandFactory.canFlowControlCommand, result.getCommand());
	}

	@Test
	public void aFrameToANewIdIsPrecededByItsHeader() throws Exception {
		connector.send(new DataItem(0x7E0, new byte[]{2, 1, 0x0C}));
		assertEquals("ATSH7E0", sent());
		reply("OK");
		assertEquals("010C", sent());
		reply("NO DATA");
		await(50);

		connector.send(new DataItem(0x7E0, new byte[]{2, 1, 0x0D}));
		// Same id 0x7E0 as the frame before, so no ATSH is sent again.
		assertEquals("010D", sent());
		reply("NO DATA");
		await(50);

		connector.send(new DataItem(0x241, new byte[]{2, 0x1A, (byte) 0xB0}));
		assertEquals("ATSH241", sent());
		reply("OK");
		assertEquals("1AB0", sent());
		reply("NO DATA");
		await(50);

		// An adapter that rejects headers (ATH1 answered '?') gets frames without a header request.
		connector.send(CommandFactory.headersOnCommand);
		assertEquals("ATH1", sent());
		reply("?");
		await(50);
		connector.send(new DataItem(0x7E0, new byte[]{2, 1, 0x0C}));
		assertEquals("010C", sent());
		reply("NO DATA");
		await(50);

		// So does one whose header request (ATSH) is answered '?'.
		connector.send(CommandFactory.headersOnCommand);
		assertEquals("ATH1", sent());
		reply("OK");
		await(50);
		connector.send(new DataItem(0x241, new byte[]{2, 0x1A, (byte) 0xB0}));
		// ATSH241 is sent here, although 241 was the last header the adapter answered OK to.
		assertEquals("ATSH241", sent());
		reply("?");
		assertEquals("1AB0", sent());
	}

	@Test
	public void aWrongAddressOrNoBluetoothIsReportedAsAnEvent() throws Exception {
		// getRemoteDevice takes only upper-case addresses joined by ':'.
		connector.connect(new ConnectorParams().setDeviceType(1).setDeviceAddress(ADDRESS.toLowerCase()));
		await(3);
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		connector.connect(new ConnectorParams().setDeviceType(1).setDeviceAddress(ADDRESS));
		await(1);
		connector.startAdapter();
		await(1);
	}

	@Test
	public void anUnansweredCommandIsGivenUpAndTheQueueCleared() throws Exception {
		// The test relies on this command getting no reply and timing out. echoOffCommand waits in
		// the queue behind it.
		ConnectorCommand slow = new ConnectorCommand("ATI", 1, true, 0, 100);
		connector.send(slow);
		connector.send(CommandFactory.echoOffCommand);
		assertEquals("ATI", sent());
		List<Object[]> timedOut = await(51);
		// The timed-out command is the obj of event 51, the last event returned.
		assertSame(slow, timedOut.get(timedOut.size() - 1)[1]);

		// The prompt would let a queued command go out; the queue is empty, so nothing does.
		shadowOf(socket).getInputStreamFeeder().write('>');
		shadowOf(socket).getInputStreamFeeder().flush();
		await(50);
		drain();
		// Nothing was written after ATI, so echoOffCommand was dropped from the queue and not sent
		// late.
		assertEquals("", written.toString());
	}

	/** Sends item, answers a header request if one comes, checks the frame written, answers it. */
	private List<Object[]> request(DataItem item, String frame, String... lines) throws Exception {
		connector.send(item);
		String line = sent();
		// The header request comes only when the id changes. Answering it OK lets the frame itself
		// follow.
		if (line.startsWith("ATSH")) {
			reply("OK");
			line = sent();
		}
		assertEquals(frame, line);
		reply(lines);
		return await(50);
	}

	private static CommandResult only(int what, List<Object[]> got) {
		List<Object> found = new ArrayList<>();
		for (Object[] event : got) {
			if ((int) event[0] == what) {
				found.add(event[1]);
			}
		}
		// Exactly one event of that kind must be among those returned; its obj is cast to
		// CommandResult.
		assertEquals("events " + what, 1, found.size());
		return (CommandResult) found.get(0);
	}

	private void reply(String... lines) throws Exception {
		// Lines end in '\r', and a blank line plus the '>' prompt ends the reply the way the
		// adapter does. For example, "NO DATA" is sent as "NO DATA\r\r>".
		String text = String.join("\r", lines) + "\r\r>";
		shadowOf(socket).getInputStreamFeeder().write(text.getBytes(StandardCharsets.US_ASCII));
		shadowOf(socket).getInputStreamFeeder().flush();
	}

	/** Waits for event what; returns the events up to it and forgets them. */
	private List<Object[]> await(int what) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			// The handler runs on the main looper, so events only arrive while the test idles it.
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < events.size(); i++) {
				if ((int) events.get(i)[0] == what) {
					List<Object[]> got = new ArrayList<>(events.subList(0, i + 1));
					// Removes every event up to the match, including those of other kinds, so the
					// next await starts after this one.
					events.subList(0, i + 1).clear();
					return got;
				}
			}
			Thread.sleep(10);
		}
		fail("no event " + what + "; got " + events.size() + " others, written: " + written);
		return null;
	}

	/** The next command line the app wrote, without its '\r'. */
	private String sent() throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			drain();
			// Takes only the first line and leaves any later bytes in written for the next call.
			int cr = written.indexOf("\r");
			if (cr >= 0) {
				String line = written.substring(0, cr);
				written.delete(0, cr + 1);
				return line;
			}
			Thread.sleep(10);
		}
		fail("nothing written: " + written);
		return null;
	}

	private void drain() throws Exception {
		java.io.PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
		// Reads only what is already available, so it never blocks on the pipe.
		while (sink.available() > 0) {
			written.append((char) sink.read());
		}
	}
}
