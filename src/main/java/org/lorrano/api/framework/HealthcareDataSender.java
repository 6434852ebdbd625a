/*
 * Queues healthcare records and sends them one at a time on a background worker thread. Each
 * record goes to every storage account mapped to its user ID, and each step is reported to the
 * registered sending listeners. send() either appends to the running worker's queue or starts a
 * new worker. The worker drains the queue and updates each record's sending state. When it finds
 * the queue empty, it clears its own reference under the same lock that send() takes, then reports
 * the batch.
 */
package org.lorrano.api.framework;

import com.sk_jp.UnauthorizedException;
import com.sk_jp.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.data.UserAttributes;

/**
 * Serviceに測定データを送信する時のsenderを表す。<br>
 * 
 */
public class HealthcareDataSender {
	protected static final Log log =
	        LogFactory.getLog(HealthcareDataSender.class);

	/**
	 * Maps a record's user ID to the accounts it is sent to. It is read with no null check, so it
	 * must be set before the worker handles any record that is not already SENDING, SENT or
	 * CANNOT_RETRY.
	 */
	Map<String, List<StorageService.Account>> serviceMap;
	List<SendingListener> sendingListeners = new ArrayList<SendingListener>();
	/**
	 * The running worker, or null when none is running. It is replaced by send() and cleared by
	 * the worker itself.
	 */
	DataSender sender;
	
	public void addSendingListener(SendingListener l) {
		sendingListeners.add(l);
	}
	
	public void removeSendingListener(SendingListener l) {
		sendingListeners.remove(l);
	}
	
	public Map<String, List<StorageService.Account>> getServiceMap() {
		return serviceMap;
	}

	public void setServiceMap(Map<String, List<StorageService.Account>> serviceMap) {
		this.serviceMap = serviceMap;
	}
	
	/**
	 * 送信を行う。（非同期処理）
	 * @param list
	 */
	synchronized public void send(List<HealthcareData> list) {
		// When no worker exists, synchronizing on the null field throws NullPointerException,
		// which is caught below to create and start a fresh worker with this list. Otherwise the
		// list joins the running worker's queue under the worker's own lock, which its run loop
		// also takes.
		try {
			synchronized (sender) {
				sender.add(list);
			}
		} catch (NullPointerException e) {
			sender = new DataSender();
			sender.add(list);
			sender.start();
		}
	}
	
	/**
	 * Worker thread that owns its own queue. Records are taken from the front, so they are sent in
	 * the order they were added.
	 */
	class DataSender extends Thread {
		List<HealthcareData> queue = new ArrayList<HealthcareData>();
		DataSender() {
			super(DataSender.class.getSimpleName());
		}
		public void add(List<HealthcareData> list) {
			queue.addAll(list);
		}
		@Override
		public void run() {
			HealthcareData d;
			// Collects every record whose send returned without throwing and is passed to
			// finishedAll. That includes records skipped as already handled, records ending
			// NEEDS_RESEND or CANNOT_RETRY, and users with no accounts.
			List<HealthcareData> succeed = new ArrayList<HealthcareData>();
			
			for (;;) {
				try {
					synchronized (this) {
						d = queue.remove(0);
					}
					send(d);
					succeed.add(d);
				} catch (UnauthorizedException e) {
					// An exception escaping send leaves that record in SENDING state with no
					// completed call. The loop then goes on to the queue check, so one failure
					// does not stop the remaining records.
					log.warn("call abortUnauthorized", e);
					for (SendingListener l : sendingListeners)
						l.abortUnauthorized();
				} catch (Exception e) {
					log.warn("call abortWithException", e);
					for (SendingListener l : sendingListeners)
						l.abortWithException(e);
				}
				// 送信処理終了確認: under the lock that send() holds, so no list is added to this
				// worker after it has found its queue empty.
				synchronized (HealthcareDataSender.this) {
					if (!queue.isEmpty())
						continue;
					// 送信処理完了.
					sender = null;
				}
				// Reached only once the queue was found empty under the lock. Listeners are called
				// after the lock is released, so a send() arriving now starts a new worker.
				for (SendingListener l : sendingListeners)
					l.finishedAll(succeed);
				return;
			}
		}
		
		/**
		 * Sends one record to every account of its user and records the outcome in its
		 * UserAttributes sending state: SENT on success, or NEEDS_RESEND or CANNOT_RETRY on the
		 * matching StorageService exception.
		 */
		private void send(HealthcareData d) {
			// 二重送信防止
			if (d.getUserAttributes().getSendingState() != null) {
				// SENDING, SENT and CANNOT_RETRY are skipped. A null state, NEEDS_RESEND and any
				// other state go on to be sent, so a record needing a resend can be queued again.
				switch (d.getUserAttributes().getSendingState()) {
				case SENDING:
				case SENT:
				case CANNOT_RETRY:
					return;
				default:
					break;
				}
			}
			// Set before any account is called. A record whose send threw past the catches below
			// keeps this state and is skipped if it is queued again.
			d.getUserAttributes().setSendingState(UserAttributes.SendingState.SENDING);
			// 送信先チェック
			String userId = d.getUserAttributes().getUserId();
			List<StorageService.Account> serviceAccounts = serviceMap.get(userId);
			// A blank user ID ends the record as CANNOT_RETRY, reports failed and returns without
			// a completed call. The map lookup above has already run by this point.
			if (Util.isBlank(userId)) {
				d.getUserAttributes().setSendingState(UserAttributes.SendingState.CANNOT_RETRY);
				for (SendingListener l : sendingListeners)
					l.failed(d, new StorageService.AbortException("User unknown"));
				return;
			}
			
			// 送信
			List<HealthcareData> sendTarget = Collections.singletonList(d);
			try {
				// A user with no entry in serviceMap gets no account calls, yet is still marked
				// SENT and reported as succeeded.
				if (serviceAccounts != null)
					for (StorageService.Account account : serviceAccounts)
						account.send(sendTarget);
				d.getUserAttributes().setSendingState(UserAttributes.SendingState.SENT);
				for (SendingListener l : sendingListeners)
					l.succeed(d);
			} catch (StorageService.NeedsResendException e) {
				d.getUserAttributes().setSendingState(UserAttributes.SendingState.NEEDS_RESEND);
				for (SendingListener l : sendingListeners)
					l.failed(d, e);
			} catch (StorageService.AbortException e) {
				log.warn("call failed", e);
				d.getUserAttributes().setSendingState(UserAttributes.SendingState.CANNOT_RETRY);
				for (SendingListener l : sendingListeners)
					l.failed(d, e);
			}
			
			// 最後に完了を通知
			for (SendingListener l : sendingListeners)
				l.completed(d);
		}
	}

	
	/**
	 * 送信処理の結果を受け取るリスナー
	 */
	public interface SendingListener {

		public void setMax(int max);
		/**
		 * Sending succeeded.
		 * @param data
		 */
		public void succeed(HealthcareData data);
		/**
		 * Sending failed.
		 * @param data
		 * @param e
		 */
		public void failed(HealthcareData data, Exception e);
		
		/**
		 * Called after succeed or failed for each record that reaches the sending step, including
		 * ones that ended NEEDS_RESEND or CANNOT_RETRY through an exception.
		 */
		public void completed(HealthcareData data);
		
		/**
		 * HealthcareData送信完了
		 * @param list
		 */
		public void finishedAll(List<HealthcareData> list	);

		/**
		 * 権限が無い場合の処理完了
		 */
		public void abortUnauthorized();
		/**
		 * 異常系処理完了
		 * @param e
		 */
		public void abortWithException( Exception e );
	}
}
