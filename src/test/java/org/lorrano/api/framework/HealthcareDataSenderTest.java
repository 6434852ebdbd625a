package org.lorrano.api.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lorrano.WebStandInProcess;
import org.lorrano.api.framework.data.BloodPressure;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.data.UserAttributes.SendingState;
import org.lorrano.api.framework.impl.ServiceKaradaLog;

/**
 * The sender's end states, sending to KaradaLog on the web stand-in.
 */
class HealthcareDataSenderTest {
	static WebStandInProcess standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		// Only account alice with password secret is given, so refusedAccountCannotRetry expects
		// the account nobody to be refused.
		standIn = WebStandInProcess.start("--karadalog", "alice:secret");
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.stop();
	}

	@Test
	void sentRecordReachesTheService() throws Exception {
		BloodPressure d = send("user1", "alice", "secret");
		assertEquals(SendingState.SENT, d.getUserAttributes().getSendingState());
		String page = standIn.get(new ServiceKaradaLog().getSiteUrl());
		assertTrue(page.contains(d.getDeviceSerial()), page);
		assertTrue(page.contains("sbp=118.0 dbp=76.0 pulseRate=64.0"), page);
	}

	@Test
	void unreachableServiceNeedsResend() throws Exception {
		// Binding port 0 and closing the socket leaves a port with nothing listening, so the proxy
		// connection fails and the record should end as NEEDS_RESEND.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			assertEquals(SendingState.NEEDS_RESEND, send("user1", "alice", "secret").getUserAttributes().getSendingState());
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(standIn.getPort()));
		}
	}

	@Test
	void refusedAccountCannotRetry() throws Exception {
		assertEquals(SendingState.CANNOT_RETRY, send("user1", "nobody", "secret").getUserAttributes().getSendingState());
	}

	@Test
	void blankUserCannotRetryAndSendsNothing() throws Exception {
		BloodPressure d = send("", "alice", "secret");
		assertEquals(SendingState.CANNOT_RETRY, d.getUserAttributes().getSendingState());
		assertFalse(standIn.get(new ServiceKaradaLog().getSiteUrl()).contains(d.getDeviceSerial()));
	}

	@Test
	void everyListGivenWhileTheWorkerDrainsItsQueueIsSent() throws Exception {
		HealthcareDataSender sender = new HealthcareDataSender();
		// No user has an account here, yet the test still expects one succeed call per record.
		sender.setServiceMap(Collections.emptyMap());
		AtomicInteger succeeded = new AtomicInteger();
		List<Exception> thrown = Collections.synchronizedList(new ArrayList<>());
		sender.addSendingListener(new HealthcareDataSender.SendingListener() {
			public void setMax(int max) {}
			public void succeed(HealthcareData data) {
				succeeded.incrementAndGet();
			}
			public void failed(HealthcareData data, Exception e) {}
			public void completed(HealthcareData data) {}
			public void finishedAll(List<HealthcareData> list) {}
			public void abortUnauthorized() {}
			public void abortWithException(Exception e) {
				thrown.add(e);
			}
		});
		// This thread and other each call send 20000 times with a new one-record list, 40000
		// records in all, racing with the worker that drains the sender's queue.
		Runnable measuring = () -> {
			for (int i = 0; i < 20000; i++) {
				BloodPressure d = new BloodPressure();
				d.getUserAttributes().setUserId("user1");
				sender.send(new ArrayList<>(List.of(d)));
			}
		};
		Thread other = new Thread(measuring);
		other.start();
		measuring.run();
		other.join();
		long end = System.currentTimeMillis() + 20000;
		// Polls until all 40000 have succeeded, an exception has been reported or 20 seconds have
		// passed; the asserts below then show which one happened.
		while (succeeded.get() < 40000 && thrown.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(List.of(), thrown);
		assertEquals(40000, succeeded.get());
	}

	/**
	 * Sends one blood pressure record of userId, whose account on KaradaLog is accountId/password,
	 * and waits until the sender has finished.
	 */
	static BloodPressure send(String userId, String accountId, String password) throws InterruptedException {
		Map<String, List<StorageService.Account>> serviceMap = new HashMap<>();
		serviceMap.put(userId, Collections.singletonList(
				new StorageService.Account(ServiceKaradaLog.class.getName(), accountId, password)));
		HealthcareDataSender sender = new HealthcareDataSender();
		sender.setServiceMap(serviceMap);
		CountDownLatch finished = new CountDownLatch(1);
		sender.addSendingListener(new HealthcareDataSender.SendingListener() {
			public void setMax(int max) {}
			public void succeed(HealthcareData data) {}
			public void failed(HealthcareData data, Exception e) {}
			public void completed(HealthcareData data) {}
			public void finishedAll(List<HealthcareData> list) {
				finished.countDown();
			}
			public void abortUnauthorized() {}
			public void abortWithException(Exception e) {}
		});

		BloodPressure d = new BloodPressure();
		d.setDeviceId("UA-851PBT-C");
		d.setDeviceSerial("SN" + System.nanoTime());
		d.setCreated(new Timestamp(System.currentTimeMillis()));
		d.setSystolicBp(118.0);
		d.setDiastolicBp(76.0);
		d.setPulseRate(64.0);
		d.getUserAttributes().setUserId(userId);
		List<HealthcareData> list = new ArrayList<>();
		list.add(d);
		sender.send(list);
		// A sender that never calls finishedAll fails the test after 30 seconds instead of hanging
		// it.
		assertTrue(finished.await(30, TimeUnit.SECONDS), "the sender did not finish");
		return d;
	}
}
