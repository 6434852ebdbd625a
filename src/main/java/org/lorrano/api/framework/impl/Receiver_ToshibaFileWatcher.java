/*
 * Watches three folders of device export files (weighing scale, blood pressure, fitness monitor)
 * and turns each created or changed XML file into HealthcareData objects for the registered
 * listeners. A FileWatcher calls fileChanged, which looks up the last record number and sync date
 * seen for that file, and parseFile keeps only newer records. The per-type parsers merge values by
 * measurement time through HealthcareDataList, and fixForBloodPressure holds back incomplete blood
 * pressure readings. Progress is stored only when every listener accepts the batch: dates go to
 * Preferences, record numbers stay in memory, so a rejected batch is read again on the next
 * change.
 */
package org.lorrano.api.framework.impl;

import com.sk_jp.io.FileWatcher;
import com.sk_jp.util.Util;
import com.sk_jp.util.UtilDate;
import com.sk_jp.xml.DOMUtil;
import com.sk_jp.xml.sdom.Document;
import com.sk_jp.xml.sdom.Node;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorrano.api.framework.HealthcareDataReader;
import org.lorrano.api.framework.data.BloodPressure;
import org.lorrano.api.framework.data.FitnessMonitor;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.data.WeighingScale;

/**
 * 東芝製健康機器のファイル監視による機器データ受信機能。
 */
public class Receiver_ToshibaFileWatcher implements HealthcareDataReader, FileWatcher.Handler {

    protected static final Log log = LogFactory.getLog(Receiver_ToshibaFileWatcher.class);

    /**
     * Kept in a HashSet, so a listener added twice is stored and notified once.
     */
    Set<HealthcareDataReader.Listener> listeners = new HashSet<HealthcareDataReader.Listener>();
    
    /**
     * Preferences node chosen by the runtime class's package, so a subclass in another package
     * keeps separate state. Its "checked" child maps toKey values to the last accepted sync date.
     */
    Preferences status = Preferences.userNodeForPackage(getClass());

    File weightDataFile;

    File bloodPressureDataFile;
    
    File fitnessMonitorDataFile;
    
    FileWatcher weightDataFileWatcher;

    FileWatcher bloodPressureDataFileWatcher;
    
    FileWatcher fitnessMonitorDataFileWatcher;

    /** 受信開始日付。最初の取得ではこの日付以降のメッセージを取得する */
    Date startDate;
    
    /** 前回読み込んだレコード番号をファイルごとのキーに対して保持する */
    Map<String, Long> lastCheckedRecordNumberMap = new HashMap<String, Long>();
    
    /** 前回読み込んだ同期日付をファイルごとのキーに対して保持する */
    Map<String, Date> lastCheckedDateMap = new HashMap<String, Date>();

    /** ファイルからの時刻読み込み用 */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * These three classes are created with Class.newInstance in getBodyData, so a replacement must
     * have an accessible no-argument constructor.
     */
    Class<? extends BloodPressure> bloodPressureClass = BloodPressure.class;

    Class<? extends WeighingScale> weighingScaleClass = WeighingScale.class;
    
    Class<? extends FitnessMonitor> fitnessMonitorClass = FitnessMonitor.class;

    public Receiver_ToshibaFileWatcher() throws Exception {
        // Loads saved sync dates first; the file paths chosen below do not affect which keys are
        // restored.
        statusLoad();
        
        // 設定ファイルがあれば設定する
        InputStream in = getClass().getResourceAsStream("/setting.properties");
        // A setting.properties at the classpath root overrides the default folders and must define
        // all three path keys.
        if (in != null) {
            Properties setting = new Properties();
            setting.load(in);
            in.close();
            
            weightDataFile = new File(setting.getProperty("weightDataFile"));
            bloodPressureDataFile = new File(setting.getProperty("bloodPressureDataFile"));
            fitnessMonitorDataFile = new File(setting.getProperty("fitnessMonitorDataFile"));
            
        } else {
            
            String base = "/Documents and Settings/All Users/Documents/HealthCare";
            // The os.version value is compared as a number, 0 being the fallback argument. Version
            // 6.0 or higher selects the public-documents base, any lower value the older all-users
            // base.
            if (Util.toDouble(System.getProperty("os.version"), 0) >= 6.0) {
                base = "/Users/Public/Documents/HealthCare";
            }
            
            weightDataFile = new File(base + "/WeighingScale");
            bloodPressureDataFile = new File(base + "/BloodPressureMonitor");
            fitnessMonitorDataFile = new File(base + "/FitnessMonitor");
            
        }

        // 各データの監視を準備する
        weightDataFileWatcher = new FileWatcher(weightDataFile, this, true);
        bloodPressureDataFileWatcher = new FileWatcher(bloodPressureDataFile, this, true);
        fitnessMonitorDataFileWatcher = new FileWatcher(fitnessMonitorDataFile, this, true);
    }

    /**
     * Takes effect for records parsed after the call; objects already created keep their class.
     */
    public void setBloodPressureClass(Class<? extends BloodPressure> bloodPressureClass) {
        this.bloodPressureClass = bloodPressureClass;
    }

    public void setWeighingScaleClass(Class<? extends WeighingScale> weighingScaleClass) {
        this.weighingScaleClass = weighingScaleClass;
    }

    public void setFitnessMonitorClass(Class<? extends FitnessMonitor> fitnessMonitorClass) {
        this.fitnessMonitorClass = fitnessMonitorClass;
    }

    /* (non-JavaDoc)
     * @see org.lorrano.api.framework.HealthcareDataReader#addMeasuringListener(org.lorrano.api.framework.HealthcareDataReader.Listener)
     */
    @Override
    public void addMeasuringListener(HealthcareDataReader.Listener l) {
        // Null is rejected here so that notifyReceiveData and fileChanged never call into a null
        // listener.
        if (l == null) {
            throw new NullPointerException();
        }
        listeners.add(l);
    }

    /* (non-JavaDoc)
     * @see org.lorrano.api.framework.HealthcareDataReader#removeMeasuringListener(org.lorrano.api.framework.HealthcareDataReader.Listener)
     */
    @Override
    public void removeMeasuringListener(HealthcareDataReader.Listener l) {
        listeners.remove(l);
    }

    /* (non-JavaDoc)
     * @see org.lorrano.api.framework.HealthcareDataReader#setStartDate(java.util.Date)
     */
    @Override
    public void setStartDate(Date date) {
        this.startDate = date;
    }

    /* (non-JavaDoc)
     * @see org.lorrano.api.framework.HealthcareDataReader#start()
     */
    @Override
    public void start() {
        // With a start date set, all remembered progress is dropped, including dates restored from
        // Preferences, so fileChanged falls back to startDate for every file.
        if (startDate != null) {
            // 取得記録を消す
            lastCheckedDateMap.clear();
            lastCheckedRecordNumberMap.clear();
        }

        weightDataFileWatcher.start();
        bloodPressureDataFileWatcher.start();
        fitnessMonitorDataFileWatcher.start();
    }
    
    /**
     * @param list 全データのリスト
     * @return <code>false</code> if not running or any <code>listeners.receiveData()</code> returns <code>false</code>.
     */
    public boolean notifyReceiveData(List<HealthcareData> list) {
        // Only the weight watcher is checked; all three are started and stopped together in start
        // and stop.
        if (!weightDataFileWatcher.isRunning()) {
            return false;
        }
    
        boolean succeed = true;
        // The non-short-circuit &= still calls every listener after one returns false. With no
        // listeners the result is true, so progress is saved anyway.
        for (HealthcareDataReader.Listener l : listeners) {
            succeed &= l.receiveData(list);
        }
        return succeed;
    }

    /* (non-JavaDoc)
     * @see org.lorrano.api.framework.HealthcareDataReader#stop()
     */
    @Override
    public void stop() {
        weightDataFileWatcher.stop();
        bloodPressureDataFileWatcher.stop();
        fitnessMonitorDataFileWatcher.stop();
    }
    
    /* (non-JavaDoc)
     * @see org.lorrano.api.framework.HealthcareDataReader#isRunning()
     */
    @Override
    public boolean isRunning() {
        return weightDataFileWatcher.isRunning();
    }

    /**
     * implements {@link com.sk_jp.io.FileWatcher.Handler}.
     */
    public void fileChanged(File f, FileWatcher.Op op) {
        // Directories and non-.xml files are ignored, so only the export XML files trigger
        // parsing.
        if (f.isDirectory()) {
            return;
        }
        if (!f.getName().endsWith(".xml")) {
            return;
        }

        log.info("DETECTS file modification: " + f);

        
        // 最終チェック時刻を取得する
        Long lastRecordNumberObject = lastCheckedRecordNumberMap.get(toKey(f));
        // Long.MAX_VALUE as the default means no record number can exceed it, so for a file not
        // yet read only the sync date selects records.
        long lastCheckedRecordNumber = (lastRecordNumberObject == null) ? Long.MAX_VALUE : lastRecordNumberObject.longValue(); 

        // Fallback order: the remembered date for this key, then startDate, then the epoch. The
        // epoch makes every record count as new.
        Date lastCheckedSyncDate = lastCheckedDateMap.get(toKey(f));
        if (lastCheckedSyncDate == null) {
            if (startDate != null) {
                lastCheckedSyncDate = startDate;
            } else {
                lastCheckedSyncDate = new Date(0);
            }
        }
        log.debug("last record: " + lastCheckedRecordNumber);
        log.debug("last checked date: " + lastCheckedSyncDate);
        
        // Deletions and any other operations are ignored. Parse failures go to every listener's
        // receiveError and leave the saved progress unchanged.
        switch (op) {
        case CREATED:
        case MODIFIED:
            try {
                parseFile(f, lastCheckedRecordNumber, lastCheckedSyncDate);
            } catch (Exception e) {
                log.warn("ファイル解析時の例外", e);
                for (HealthcareDataReader.Listener l : listeners) {
                    l.receiveError(e);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Reads one export file, gathers records newer than the given marks, and hands them to
     * listeners. The marks are saved only after all listeners accept the data.
     */
    private void parseFile(File f, long lastCheckedRecordNumber, Date lastCheckedSyncDate) throws IOException, ParseException, InstantiationException, IllegalAccessException {

        Date lastSyncDate = lastCheckedSyncDate;

        // The XML is converted to the sdom tree, whose getChild and getChildValue calls walk the
        // device_info and msrd_data sections.
        Node root = Document.parse(DOMUtil.parse(f).getDocumentElement()).getRoot();

        String dataType = root.getChild("device_info").getChildValue("data_type");
        String deviceId = root.getChild("device_info").getChildValue("device_id");
        Node msrd = root.getChild("msrd_data");

        
        f.getAbsolutePath().indexOf("65535");

        
        // One list per file parse, so values are merged only within a single file.
        HealthcareDataList datas = new HealthcareDataList(deviceId);

        for (Node r : msrd.getChildren("record")) {
            long recordNumber = Util.toLong(r.getAttribute("num"), 0);

            Date date = dateFormat.parse(r.getChildValue("sync_date"));

            // A record is taken when its number is above the last accepted number or its sync date
            // is later than the last checked date. Example: last number 12 and last date T; record
            // 13 synced before T is taken, and record 11 synced after T is also taken.
            if (lastCheckedRecordNumber < recordNumber || date.after(lastCheckedSyncDate)) {
                log.debug("last record: " + lastCheckedRecordNumber);
                log.debug("last sync date: " + lastCheckedSyncDate);
                log.debug("detected " + r);
                // The mark becomes the number of the latest accepted record, not the largest one
                // seen. Later records in the loop are compared against it.
                lastCheckedRecordNumber = recordNumber;
                // lastSyncDate keeps the latest sync date of the accepted records, while the
                // comparison above keeps using the date passed in.
                if (date.after(lastSyncDate)) {
                    lastSyncDate = date;
                }

                // The serial number is the prod_spec of the production_spec entry whose spec_type
                // is "serial-number". If several match, the last one wins; if none match, it stays
                // null.
                Node ps = r.getChild("production_spec");
                String deviceSerial = null;
                if (ps != null) {
                    for (Node pse : ps.getChildren()) {
                        if ("serial-number".equals(pse.getChildValue("spec_type"))) {
                            deviceSerial = pse.getChildValue("prod_spec");
                        }
                    }
                }

                // The parser is chosen by the device_info data_type, not by the folder. An unknown
                // type is logged and its records add no data, but the marks still advance.
                if ("Weighing Scale".equals(dataType)) {
                    parseWeighingScale(datas, r, date, deviceSerial);
                    
                } else if ("Blood Pressure Monitor".equals(dataType)) {
                    parseBloodPressureMonitor(datas, r, date, deviceSerial, recordNumber);
                    
                } else if ("Fitness Monitor".equals(dataType) || "FitnessMonitor".equals(dataType)) {
                    parseFitnessMonitor(datas, r, date, deviceSerial);
                } else {
                    log.info("Unknown dataType=" + dataType);
                }
            }
        }

        // Ordered by received time, which fixForBloodPressure relies on when it decides which
        // incomplete reading is still pending.
        List<HealthcareData> list = datas.sortedListByReceived();
        
        // 血圧測定時の不具合への対処
        lastCheckedRecordNumber = fixForBloodPressure(lastCheckedRecordNumber, list);
        
        // State is written only on success. On failure nothing is saved, so the same records are
        // picked up again on the next change.
        boolean succeed = notifyReceiveData(list);
        if (succeed) {
            // The record number goes only into the in-memory map; only the sync date is written to
            // Preferences and synced to disk.
            String key = toKey(f);
            lastCheckedRecordNumberMap.put(key, lastCheckedRecordNumber);
            lastCheckedDateMap.put(key, lastSyncDate);

            // 最終的な最終チェック時刻を状態ファイルにセーブする
            status.node("checked").put(key, UtilDate.formatTime(lastSyncDate));
            statusSave();
        }
    }

    private void parseWeighingScale(HealthcareDataList datas, final Node r, Date date, String deviceSerial) throws ParseException, InstantiationException, IllegalAccessException {
        String v;
        
        v = r.getChildValue("height_value");
        if (!Util.isBlank(v)) {
            // Each measurement uses its own timestamp field, so height, weight, fat and the rest
            // merge into one WeighingScale only when their times fall in the same or the preceding
            // ten-second bucket of getBodyData.
            final WeighingScale data = (WeighingScale) datas.getBodyData(weighingScaleClass, r.getChildValue("height_time_stamp"));
            data.setDeviceUserId(r.getChildValue("person_id"));
            data.setDeviceSerial(deviceSerial);
            data.setHeight(cm(Util.toDouble(v, 0), r.getChildValue("height_unit_code")));
            // Received is set only once per merged object, so the first record that reaches it
            // fixes the value.
            if (data.getReceived() == null) {
                data.setReceived(new Timestamp(date.getTime()));
            }
        }
        
        v = r.getChildValue("weight_value");
        if (!Util.isBlank(v)) {
            final WeighingScale data = (WeighingScale) datas.getBodyData(weighingScaleClass, r.getChildValue("weight_time_stamp"));
            data.setDeviceUserId(r.getChildValue("person_id"));
            data.setDeviceSerial(deviceSerial);
            data.setWeight(kg(Util.toDouble(v, 0), r.getChildValue("weight_unit_code")));
            if (data.getReceived() == null) {
                data.setReceived(new Timestamp(date.getTime()));
            }
        }
        
        v = r.getChildValue("fat_value");
        if (!Util.isBlank(v)) {
            final WeighingScale data = (WeighingScale) datas.getBodyData(weighingScaleClass, r.getChildValue("fat_time_stamp"));
            data.setDeviceUserId(r.getChildValue("person_id"));
            data.setDeviceSerial(deviceSerial);
            data.setPerOfFat(Util.toDouble(v, 0));
            if (data.getReceived() == null) {
                data.setReceived(new Timestamp(date.getTime()));
            }
        }
        
        v = r.getChildValue("basal_metabolism_value");
        if (!Util.isBlank(v)) {
            final WeighingScale data = (WeighingScale) datas.getBodyData(weighingScaleClass, r.getChildValue("basal_metabolism_time_stamp"));
            data.setDeviceUserId(r.getChildValue("person_id"));
            data.setDeviceSerial(deviceSerial);
            data.setBasalMetabolism(kcal(Util.toDouble(v, 0), r.getChildValue("basal_metabolism_unit_code")));
            if (data.getReceived() == null) {
                data.setReceived(new Timestamp(date.getTime()));
            }
        }

        v = r.getChildValue("body_water_volume_value");
        if (!Util.isBlank(v)) {
            final WeighingScale data = (WeighingScale) datas.getBodyData(weighingScaleClass, r.getChildValue("body_water_volume_time_stamp"));
            data.setDeviceUserId(r.getChildValue("person_id"));
            data.setDeviceSerial(deviceSerial);
            data.setBodyWaterVolume(kg(Util.toDouble(v, 0), r.getChildValue("body_water_volume_unit_code")));
            if (data.getReceived() == null) {
                data.setReceived(new Timestamp(date.getTime()));
            }
        }
        
        v = r.getChildValue("muscle_mass_value");
        if (!Util.isBlank(v)) {
            final WeighingScale data = (WeighingScale) datas.getBodyData(weighingScaleClass, r.getChildValue("muscle_mass_time_stamp"));
            data.setDeviceUserId(r.getChildValue("person_id"));
            data.setDeviceSerial(deviceSerial);
            data.setMuscleMassValue(kg(Util.toDouble(v, 0), r.getChildValue("muscle_mass_unit_code")));
            if (data.getReceived() == null) {
                data.setReceived(new Timestamp(date.getTime()));
            }
        }
    }

    private void parseBloodPressureMonitor(HealthcareDataList datas, final Node r, Date date, String deviceSerial, long recordNumber) throws ParseException, InstantiationException, IllegalAccessException {
        String v;

        v = r.getChildValue("systolic_value");
        if (!Util.isBlank(v)) {
            final BloodPressure data = (BloodPressure) datas.getBodyData(bloodPressureClass, r.getChildValue("systolic_time_stamp"));
            // The record number travels with the object so fixForBloodPressure can hold back this
            // record. That method clears the attribute afterwards.
            data.getUserAttributes().put("recordNumber", String.valueOf(recordNumber));
            data.setDeviceUserId(r.getChildValue("person_id"));
            data.setDeviceSerial(deviceSerial);
            data.setSystolicBp(bloodPressureMmhg(Util.toDouble(v, 0), r.getChildValue("systolic_unit_code")));

            // The diastolic value is read only alongside a non-blank systolic value and stored on
            // the same object, with no blank check of its own.
            v = r.getChildValue("diastolic_value");
            data.setDiastolicBp(bloodPressureMmhg(Util.toDouble(v, 0), r.getChildValue("diastolic_unit_code")));
            
            // Unlike the other branches, received is overwritten on every systolic value, so a
            // later record replaces the earlier sync date.
            data.setReceived(new Timestamp(date.getTime()));
        }

        v = r.getChildValue("pulse_rate_value");
        if (!Util.isBlank(v)) {
            final BloodPressure data = (BloodPressure) datas.getBodyData(bloodPressureClass, r.getChildValue("pulse_rate_time_stamp"));
            data.setDeviceUserId(r.getChildValue("person_id"));
            data.setDeviceSerial(deviceSerial);
            data.setPulseRate(Util.toDouble(v, 0));
            if (data.getReceived() == null) {
                data.setReceived(new Timestamp(date.getTime()));
            }
        }
    }
    
    
    /** 血圧の同時計測した二つの読み込みのタイミングがおかしいので、
     * 片方が取れなかった場合には取り込まず、次の取得に持ち越すようにする。
     */
    private static long fixForBloodPressure(long lastCheckedRecordNumber, List<HealthcareData> list) {
        // Tracks the lowest record number to fall back to. A complete reading later in the list
        // resets it, so only incomplete readings after the last complete one hold back the mark.
        long minPendingNumber = Long.MAX_VALUE;
        
        for (int i = 0; i < list.size(); i++) {
            HealthcareData d = list.get(i);
            if (d instanceof BloodPressure) {
                BloodPressure b = (BloodPressure) d;
                // 同時計測ができなかった場合、
                if (b.getSystolicBp() == null && b.getPulseRate() != null) {
                    // A pulse-only entry is dropped, and the index is stepped back so the element
                    // that shifted into slot i is not skipped.
                    list.remove(i);
                    i--;
                }
                if (b.getSystolicBp() != null && b.getPulseRate() == null) {
                    // このレコード番号は次回に持ち越す
                    long pendingNumber = Util.toLong((String) d.getUserAttributes().get("recordNumber"), Long.MAX_VALUE) - 1;
                    if (minPendingNumber > pendingNumber) {
                        minPendingNumber = pendingNumber;
                    }
                    
                    list.remove(i);
                    i--;
                }
                if (b.getSystolicBp() != null && b.getPulseRate() != null) {
                    // 同時測定できている場合
                    minPendingNumber = Long.MAX_VALUE;
                }
                // Clears the helper attribute on every blood pressure object, kept or removed, so
                // it does not reach listeners.
                d.getUserAttributes().put("recordNumber", null);
            }
        }
        
        // Only lowers the mark, never raises it. With no pending reading, minPendingNumber stays
        // Long.MAX_VALUE and the mark is returned unchanged.
        if (lastCheckedRecordNumber > minPendingNumber) {
            lastCheckedRecordNumber = minPendingNumber;
        }

        return lastCheckedRecordNumber;
    }

    private void parseFitnessMonitor(HealthcareDataList datas, final Node r, Date date, String deviceSerial) 
    					throws ParseException, InstantiationException,IllegalAccessException
    {
		boolean avoidWrongTimestamp = false;
    	String v;

		v = r.getChildValue("step_value");
		if(!Util.isBlank(v)){
			// Fitness values carry no person_id and merge by their own timestamps, as in
			// parseWeighingScale.
			final FitnessMonitor data = (FitnessMonitor) datas.getBodyData(fitnessMonitorClass, r.getChildValue("step_time_stamp"));
			data.setDeviceSerial(deviceSerial);
			data.setStepValue(Util.toDouble(v, 0));
			if (data.getReceived() == null) {
					data.setReceived(new Timestamp(date.getTime()));
			}
			// Modify Created time to Zero Hour
			if(avoidWrongTimestamp){
				data.setCreated(getHourZero(data.getCreated()));
			}
		}
		
		v = r.getChildValue("calorie_value");
		if(!Util.isBlank(v)){
			final FitnessMonitor data = (FitnessMonitor) datas.getBodyData(fitnessMonitorClass, r.getChildValue("calorie_time_stamp"));
			data.setDeviceSerial(deviceSerial);
			data.setCalorieValue(cal(Util.toDouble(v, 0), r.getChildValue("calorie_unit_code")));
			if (data.getReceived() == null) {
					data.setReceived(new Timestamp(date.getTime()));
			}
			// Modify Created time to Zero Hour
			if(avoidWrongTimestamp){
				data.setCreated(getHourZero(data.getCreated()));
			}
		}
		
		v = r.getChildValue("distance_value");
		if(!Util.isBlank(v)){
			final FitnessMonitor data = (FitnessMonitor) datas.getBodyData(fitnessMonitorClass, r.getChildValue("distance_time_stamp"));
			data.setDeviceSerial(deviceSerial);
			data.setDistanceValue(m(Util.toDouble(v, 0), r.getChildValue("distance_unit_code")));
			if (data.getReceived() == null) {
					data.setReceived(new Timestamp(date.getTime()));
			}
			// Modify Created time to Zero Hour
			if(avoidWrongTimestamp){
				data.setCreated(getHourZero(data.getCreated()));
			}
		}
		
		v = r.getChildValue("fat_burning_amount_value");
		if(!Util.isBlank(v)){
			final FitnessMonitor data = (FitnessMonitor) datas.getBodyData(fitnessMonitorClass, r.getChildValue("fat_burning_amount_time_stamp"));
			data.setDeviceSerial(deviceSerial);
			data.setFatBurningAmountValue(kg(Util.toDouble(v, 0), r.getChildValue("fat_burning_amount_unit_code")));
			if (data.getReceived() == null) {
					data.setReceived(new Timestamp(date.getTime()));
			}
			// Modify Created time to Zero Hour
			if(avoidWrongTimestamp){
				data.setCreated(getHourZero(data.getCreated()));
			}
		}
    }

    /** Modify time of day to zero */
    public static Timestamp getHourZero(final Timestamp original) {
		// Uses the default time zone, so midnight is the local one. Example: 14:35:20.123 on a day
		// becomes 00:00:00.000 on the same local day.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(original);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MILLISECOND,0);
		return new Timestamp(calendar.getTimeInMillis());
	}
    
    
    public static double bloodPressureMmhg(double v, String unit) {
        if ("mmHg".equals(unit)) {
            return v;
        }
        return v;
    }

    /**
     * Example: 500 with unit "g" gives 0.5. A unit other than "kg" or "g", including null, returns
     * the value unchanged.
     */
    public static double kg(double v, String unit) {
        if ("kg".equals(unit)) {
            return v;
        }
        if ("g".equals(unit)) {
            return v / 1000;
        }
        return v;
    }

    /**
     * Example: 1.7 with unit "m" gives 170. Unrecognised units pass the value through.
     */
    public static double cm(double v, String unit) {
        if ("cm".equals(unit)) {
            return v;
        }
        if ("m".equals(unit)) {
            return v * 100;
        }
        return v;
    }

    /**
     * Example: 250 with "cm" gives 2.5 and 2.5 with "km" gives 2500. Unrecognised units pass the
     * value through.
     */
    public static double m(double v, String unit) {
        if ("cm".equals(unit)) {
            return v / 100;
        }
        if ("m".equals(unit)) {
            return v;
        }
        if ("km".equals(unit)) {
            return v * 1000;
        }
        return v;
    }

    /**
     * Example: 1500 with unit "cal" gives 1.5. Unrecognised units pass the value through.
     */
    public static double kcal(double v, String unit) {
        if ("kcal".equals(unit)) {
            return v;
        }
        if ("cal".equals(unit)) {
            return v / 1000;
        }
        return v;
    }

    /**
     * The inverse of kcal: 2 with unit "kcal" gives 2000. Unrecognised units pass the value
     * through.
     */
    public static double cal(double v, String unit) {
        if ("cal".equals(unit)) {
            return v;
        }
        if ("kcal".equals(unit)) {
            return v * 1000;
        }
        return v;
    }


    /** 状態データをロードして{@link #lastCheckedDateMap}に格納する。 */
    void statusLoad() {
        try {
            // Only dates are restored; lastCheckedRecordNumberMap stays empty after a restart, so
            // the first parse of each file filters by date alone. Any failure is logged and leaves
            // the map with whatever was loaded.
            Preferences checked = status.node("checked");
            lastCheckedDateMap.clear();
            for (String path : checked.keys()) {
                lastCheckedDateMap.put(path, UtilDate.parse(checked.get(path, null)));
            }
        } catch (Exception e) {
            log.warn("", e);
        }
    }

    /** 状態データを状態ファイルにセーブする。 */
    void statusSave() {
        try {
            // Flushes the "checked" entries written in parseFile. Failures are only logged, so
            // listeners that already got the data will not see them again.
            status.sync();
            log.info("saved " + status);
        } catch (Exception e) {
            log.warn("", e);
        }
    }

    /** ファイルのパスから状態保存用のキーを生成する。 */
    static String toKey(final File file) {
        final String path = file.getAbsolutePath();
        // The key prefix is the three characters after "HealthCare" and its separator. Example:
        // ".../HealthCare/WeighingScale/a/b/x.xml" gives "Wei_a/b/x.xml". When "HealthCare" is
        // missing or at position 0, the prefix is "uk_".
        int sep = path.indexOf("HealthCare");
        String device = "uk_";
        if (0 < sep) {
            device = path.substring(sep + 11, sep + 14) + "_";
        }
        // The key keeps the grandparent folder, parent folder and file name, so equal names in
        // different device folders do not collide.
        File parent = file.getParentFile();
        File ancestor = parent.getParentFile();
        return device + ancestor.getName() + "/" + parent.getName() + "/" +  file.getName();
    }

    /**
     * Collects the objects built while parsing one file, keyed by measurement time truncated to
     * ten seconds, so values stamped close together end up in one object.
     */
    public static class HealthcareDataList {
       
        /* ファイルからの時刻読み込み用 */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        Map<String, HealthcareData> modified = new HashMap<String, HealthcareData>();

        String deviceId;
        

        public HealthcareDataList(String deviceId) {
            this.deviceId = deviceId;
        }

        public HealthcareData getBodyData(Class<? extends HealthcareData> dataType, String measureDateStr)  throws ParseException, InstantiationException, IllegalAccessException {
            // The full 14-digit stamp (yyyyMMddHHmmss) is parsed first, so a malformed stamp
            // throws ParseException before any lookup.
            Date date = dateFormat.parse(measureDateStr);
            
            // 同じだった場合はデータをマージする
            measureDateStr = measureDateStr.substring(0, 13);
            
            HealthcareData data = modified.get(measureDateStr);
            
            if (data == null) {
                // If there is no exact bucket, the immediately preceding ten-second bucket is
                // tried: the key of the time ten seconds earlier, so a key ending "300" (minute
                // 30, tens 0) becomes one ending "295", "303" becomes "302", and the first bucket
                // of an hour or a day steps back into the previous one.
                String adjustedKey = dateFormat.format(new Date(date.getTime() - 10000L)).substring(0, 13);
                
                data = modified.get(adjustedKey);
            }
                
            if (data == null) {
                // A new object is stored under the unadjusted key. Its created time is the full
                // stamp of the first value that reached this bucket.
                data = dataType.newInstance();
                data.setCreated(new Timestamp(date.getTime()));
                data.setDeviceId(deviceId); 
                modified.put(measureDateStr, data);
            }
            
            return data;
        }

        public List<HealthcareData> sortedList() {
            List<HealthcareData> list = new ArrayList<HealthcareData>(modified.values());
            // Ordered by measurement time via HealthcareData.MEASURED_COMPARATOR. parseFile uses
            // the received order instead.
            Collections.sort(list, HealthcareData.MEASURED_COMPARATOR);
            return list;
        }
        
        public List<HealthcareData> sortedListByReceived() {
            List<HealthcareData> list = new ArrayList<HealthcareData>(modified.values());
            // Returns a new list each call, so removals in fixForBloodPressure do not change the
            // map.
            Collections.sort(list, HealthcareData.RECIEVED_COMPARATOR);
            return list;
        }
    }
}
