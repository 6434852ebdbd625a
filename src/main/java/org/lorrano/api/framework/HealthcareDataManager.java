package org.lorrano.api.framework;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorrano.api.framework.data.HealthcareData;

/**
 * HealthcareDataReaderから受信したHealthcareDataの登録・管理を行う。
 */
public abstract class HealthcareDataManager implements HealthcareDataReader.Listener {

	protected static final Log log =
	        LogFactory.getLog(HealthcareDataManager.class);
	
	/**
	 * Listeners are notified in the order added; removal uses equals, so one call drops only the
	 * first matching entry.
	 */
	protected List<StoringListener> storingListeners =
	        new ArrayList<StoringListener>();
	
	/**
	 * A sender exists from construction, but a replacement passed to setSender is used as given,
	 * including null.
	 */
	protected HealthcareDataSender sender = new HealthcareDataSender();
	
	public void addStoringListener(StoringListener l) {
		storingListeners.add(l);
	}
	
	public void removeStoringListener(StoringListener l) {
		storingListeners.remove(l);
	}
	
	public HealthcareDataSender getSender() {
		return sender;
	}

	public void setSender(HealthcareDataSender sender) {
		this.sender = sender;
	}

	/**
	 * 受信済みのデータ一覧.
	 * 
	 * @param type データの種類
	 * @return データ一覧
	 */
	abstract public List<HealthcareData> getRecieved(Class<? extends HealthcareData> type);
	
	public abstract boolean storeRecieved(List<HealthcareData> list);
	
	abstract public void removeRecieved(List<HealthcareData> list);
	
	/**
	 * ユーザID userId が保持するデータ一覧.
	 *  
	 * @param userId ユーザ名
	 * @param type データの種類
	 * @return データ一覧
	 */
	abstract public List<HealthcareData> getByUser(String userId, Class<? extends HealthcareData> type);
	
	/**
	 * ユーザID userId が保持するデータを削除する。
	 *
	 * @param userId ユーザ名
	 * @param data 削除するデータのリスト
	 */
	abstract public void removeByUser( String userId, List<HealthcareData> data );

	/**
	 * oldName という名前のユーザを newName に変更する。
	 *
	 * @param oldName 現在のユーザ名
	 * @param newName 変更後のユーザ名
	 * @return rename が成功したか失敗したかを返す。
	 */
	abstract public boolean rename(String oldName, String newName);
	
	/**
	 * userId が保持するデータを削除する。
	 *
	 * @param userId ユーザ名
	 * @return 削除が成功したか失敗したかを返す。
	 */
	abstract public boolean deleteUser(String userId);
	
	/**
	 * data を送信する。
	 * @param data 送信データ
	 */
	public abstract void send( List<HealthcareData> data );
	
	@Override
	public boolean receiveData(List<HealthcareData> data) {
		// The storage result becomes the reader's receive result, so a failed store reports the
		// data as not registered.
		return storeRecieved(data);
	}
	
	@Override
	public void receiveError(Exception e) {
		// Read errors only fan out to storing listeners; nothing is stored and no exception is
		// rethrown.
		for (StoringListener l : storingListeners)
			l.storingError(e);
	}

	/**
	 * Callbacks through which stored results and storing errors are reported to observers.
	 */
	public interface StoringListener {
		/**
		 * 蓄積完了
		 * @param list 蓄積データ
		 * @param type 蓄積Type
		 */
		public void stored(List<HealthcareData> list, Class<? extends HealthcareData> type);
		/**
		 * 蓄積エラー
		 * @param e
		 */
		public void storingError(Exception e);
	}
}
