/*
 * Talks to ELM327Service directly through its Messenger, with no screen running, to check its
 * replies to a registered client. send() posts a message and idles the main looper, so the
 * service's handling and any replies are done before it returns. register() sends message 1 with a
 * client Messenger whose handler records each reply's what in got.
 */
package com.garnetia.opldtcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The service's messages from and to its screens, on their own. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/**
	 * Created once per test instance and destroyed after each test.
	 */
	private final ServiceController<ELM327Service> service = Robolectric.buildService(ELM327Service.class).create();
	/** What the service sent to the registered client. */
	private final List<Integer> got = new ArrayList<>();

	@After
	public void destroy() {
		service.destroy();
	}

	private void send(int what, Object obj, Messenger replyTo) throws Exception {
		Message msg = Message.obtain(null, what, obj);
		msg.replyTo = replyTo;
		service.get().mMessenger.send(msg);
		// Without idling, the message would still be queued when the assertions run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void register() throws Exception {
		send(1, "screen", new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		}));
	}

	@Test
	public void requestsForNoOrAnUnknownModuleAreRefusedWithoutACrash() throws Exception {
		register();
		send(19, null, null); // clear DTCs with no module selected
		send(7, 0x7E8, null); // a module the search did not find
		// The registration answer 1 comes first, then one refusal for each request, in the order
		// sent.
		assertEquals(Arrays.asList(1, 18, 20), got);
	}

	/**
	 * The timeout fails the test instead of letting it hang.
	 */
	@Test(timeout = 20000)
	public void messagesKeptForADeadClientAreReplayedToTheNextOne() throws Exception {
		send(16, null, null); // no client yet, so the answer (6) is kept
		// A Binder that throws DeadObjectException on every transaction stands for a client whose
		// process has died.
		send(1, "dead", new Messenger(new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
				throw new DeadObjectException();
			}
		}));
		register();
		assertTrue(got.toString(), got.contains(6));
	}
}
