package org.lorrano.api.framework;

import java.util.Date;
import java.util.List;

import org.lorrano.api.framework.data.HealthcareData;

/**
 * HealthcareData取得器を表すインターフェース。
 */
public interface HealthcareDataReader {
	/**
	 * 取得開始.
	 */
	abstract public void	start (
	);
	
	/**
	 * 取得停止.
	 */
	abstract public void stop (
	);
	
	/**
	 * 動作状態の取得
	 * @return 動作状態
	 */
	abstract public boolean isRunning(
	);
	
	/**
	 * 測定リスナーの追加.
	 * @param listener 測定リスナー
	 */
	abstract public void addMeasuringListener (
		HealthcareDataReader.Listener listener
		);
	
	/**
	 * 測定リスナーの削除.
	 * @param listener 測定リスナー
	 */
	abstract public void removeMeasuringListener (
		HealthcareDataReader.Listener listener
		);
	
	/**
	 * startDate を設定する。
	 * @param startDate 開始日付
	 */
	abstract public void setStartDate( Date startDate );
	
	/**
	 * HealthcareDataが取得/更新できた時に受け取るリスナー
	 */
	public interface Listener {
		/**
		 * HealthcareDataを受信完了.
		 * 
		 * @param data 受信データ
		 * @return 受信データの登録結果
		 */
		abstract boolean receiveData (
				List<HealthcareData> data
			);
		
		/**
		 * HealthcareDataの受信エラー.
		 * @param e
		 */
		abstract void receiveError(Exception e);
	}
}
