package org.lorrano.api.framework.impl;

import com.sk_jp.io.UtilFile;
import com.sk_jp.io.UtilIO;
import com.sk_jp.xml.XMLSerializer;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.lorrano.api.framework.HealthcareDataManager;
import org.lorrano.api.framework.HealthcareDataSender;
import org.lorrano.api.framework.data.HealthcareData;

/**
 * healthcare data manager
 */
public class HealthcareDataManagerFile
		extends HealthcareDataManager {
	/**
	 * Storage directory
	 */
	File storageDir;
	List<HealthcareDataManager.StoringListener> storingListeners;
	/** sender of fetched data */
	HealthcareDataSender sender;

	/**
	 * constructor
	 *
	 * @param dir storage directory
	 */
	public HealthcareDataManagerFile(String dir) {
		this.sender = new HealthcareDataSender();
		this.storingListeners = new ArrayList<HealthcareDataManager.StoringListener>();
		this.storageDir = new File(dir);
		try {
			// A failure to create the directory is ignored; later stores retry creation in store.
			UtilFile.createDirectory(dir);
		}
		catch (IOException e) {
			// DO NOTHING
		}
	}

	@Override
	public void addStoringListener(HealthcareDataManager.StoringListener listener) {
		storingListeners.add(listener);
	}

	@Override
	public void removeStoringListener(HealthcareDataManager.StoringListener listener) {
		storingListeners.remove(listener);
	}

	@Override
	public HealthcareDataSender getSender() {
		return sender;
	}

	@Override
	public void setSender(HealthcareDataSender sender) {
		this.sender = sender;
	}

	// --- management of recieved data

	@Override
	public List<HealthcareData> getRecieved(Class<? extends HealthcareData> clazz) {
		// A missing directory yields null from listFiles, which load turns into an empty list.
		return load(new File(storageDir, "recieved/" + clazz.getSimpleName()).listFiles(FILE_FILTER));
	}

	@Override
	public boolean storeRecieved(List<HealthcareData> datas) {
		Map<Class<? extends HealthcareData>, List<HealthcareData>> map = distribute(datas);
		boolean succeed   = true;
		for (Map.Entry<Class<? extends HealthcareData>, List<HealthcareData>> e : map.entrySet()) {
			// Every type group is attempted even after a failure; the result is false if any group
			// failed.
			succeed &= store(new File(storageDir, "recieved/" + e.getKey().getSimpleName()), e.getValue());
			for (HealthcareDataManager.StoringListener l : storingListeners) {
				// Listeners are told of each group whether or not its write succeeded.
				l.stored(e.getValue(), e.getKey());
			}
		}
		return succeed;
	}

	@Override
	public void removeRecieved(List<HealthcareData> datas) {
		Map<Class<? extends HealthcareData>, List<HealthcareData>> map = distribute(datas);
		for (Map.Entry<Class<? extends HealthcareData>, List<HealthcareData>> e : map.entrySet()) {
			remove(new File(storageDir, "recieved/" + e.getKey().getSimpleName()), e.getValue());
		}
	}

	/**
	 * sweep the directory of received data
	 *
	 * @param timeMargin time margin
	 */
	public void cleanRecieved(long timeMargin) {
		UtilFile.sweep(new File(storageDir, "recieved"), timeMargin);
	}

	// --- user data management

	@Override
	public List<HealthcareData> getByUser(String userId, Class<? extends HealthcareData> clazz) {
		return load(new File(storageDir, "user/" + userId + "/" + clazz.getSimpleName()).listFiles(FILE_FILTER));
	}

	public boolean storeByUser(List<HealthcareData> datas) {
		Map<Class<? extends HealthcareData>, List<HealthcareData>> map = distribute(datas);
		boolean succeed   = true;
		for (Map.Entry<Class<? extends HealthcareData>, List<HealthcareData>> e : map.entrySet()) {
			succeed &= storeByUser(e.getValue(), e.getKey());
		}
		return succeed;
	}

	private boolean storeByUser(List<HealthcareData> datas, Class<? extends HealthcareData> type) {
		if (datas.isEmpty()) {
			return true;
		}
		// validation
		for (HealthcareData d : datas) {
			// Each element's class must be assignable from the group type; distribute groups by
			// exact class, so this holds for its output.
			if (!d.getClass().isAssignableFrom(type)) {
				throw new IllegalArgumentException("cannot store " + type + ", requested data has " + d.getClass());
			}
		}
		// The user directory comes from the first element only, so a list is expected to hold a
		// single user's data.
		String userId = datas.get(0).getUserAttributes().getUserId();
		return store(new File(storageDir, "user/" + userId + "/" + type.getSimpleName()), datas);
	}

	@Override
	public boolean rename(String oldUserName, String newUserName) {
		File dir = new File(storageDir, "user/" + oldUserName);
		if (!dir.exists()) {
			// A missing source counts as success.
			return true;
			// not exist
		}
		File newDir = new File(storageDir, "user/" + newUserName);
		if (newDir.exists()) {
			// Any existing target user directory is deleted first, so its data is lost before the
			// rename is tried.
			UtilFile.delete(newDir);
		}
		return dir.renameTo(newDir);
	}

	@Override
	public boolean deleteUser(String userId) {
		File dir = new File(storageDir, "user/" + userId);
		return UtilFile.delete(dir);
	}

	@Override
	public void removeByUser(String userId, List<HealthcareData> datas) {
		Map<Class<? extends HealthcareData>, List<HealthcareData>> map = distribute(datas);
		for (Map.Entry<Class<? extends HealthcareData>, List<HealthcareData>> e : map.entrySet()) {
			remove(new File(storageDir, "user/" + userId + "/" + e.getKey().getSimpleName()), e.getValue());
		}
	}

	// --- utilities

	private static FileFilter FILE_FILTER = new FileFilter() {
		@Override
		public boolean accept(File f) {
			return f.getName().endsWith(".frag");
		}
	};

	/**
	 * load healthcare data
	 *
	 * @param files xml files
	 * @return list of healthcare data
	 */
	private List<HealthcareData> load(File[] files) {
		List<HealthcareData> list = new ArrayList<HealthcareData>();
		load(list, files);
		return list;
	}

	/**
	 * load healthcare data
	 *
	 * @param list result list
	 * @param files xml files
	 */
	private void load(List<HealthcareData> list, File[] files) {
		if (files == null) {
			return;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			try {
				// Blocks DOCTYPE declarations where the parser supports the feature; others
				// continue without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			for (File f : files) {
				try {
					HealthcareData data = (HealthcareData) XMLSerializer.toObject(builder.parse(f).getDocumentElement());
					// Records the file name so a later store overwrites this file and remove can
					// find it.
					data.getUserAttributes().setFilename(f.getName());
					list.add(data);
				}
				catch (Exception e) {
					// A bad file is logged and skipped so the others still load.
					log.warn("cannot read " + f, e);
				}
			}
		}
		catch (Exception e) {
			log.warn("cannot load", e);
		}
	}

	/**
	 * store healthcare data
	 *
	 * @param dir storage directory
	 * @param list list of healthcare data
	 * @return succeed (true) or fail (false)
	 */
	private boolean store(File dir, List<HealthcareData> list) {
		try {
			UtilFile.createDirectory(dir);
			for (HealthcareData d : list) {
				File f;
				String name = d.getUserAttributes().getFilename();
				// Reuses the recorded file when it still exists; otherwise a fresh uniquely named
				// ".frag" file is created and its name recorded.
				if ((name != null) && ((f = new File(dir, name)).exists())) {
					// DO NOTHING
				}
				else {
					f = File.createTempFile("data", ".frag", dir);
					d.getUserAttributes().setFilename(f.getName());
				}
				UtilIO.save(f, "<?xml version='1.0' ?>" + XMLSerializer.toXML(d, false, true));
			}
			return true;
		}
		catch (IOException e) {
			log.warn(e);
			for (HealthcareDataManager.StoringListener l : storingListeners) {
				l.storingError(e);
			}
			return false;
		}
	}

	private void remove(File dir, List<HealthcareData> list) {
		for (HealthcareData d : list) {
			String name = d.getUserAttributes().getFilename();
			if ((name != null) && (new File(dir, name).exists())) {
				new File(dir, name).delete();
				// Clearing the name makes a later store create a new file instead of pointing at
				// the deleted one.
				d.getUserAttributes().setFilename(null);
			}
		}
	}

	private Map<Class<? extends HealthcareData>, List<HealthcareData>> distribute(List<HealthcareData> datas) {
		Map<Class<? extends HealthcareData>, List<HealthcareData>> map = new HashMap<Class<? extends HealthcareData>, List<HealthcareData>>();
		for (HealthcareData d : datas) {
			List<HealthcareData> list = map.get(d.getClass());
			if (list == null) {
				list = new ArrayList<HealthcareData>();
				map.put(d.getClass(), list);
			}
			list.add(d);
		}
		return map;
	}

	// --- move to user storage

	/**
	 * move from received storage to user storage
	 *
	 * @param sendTarget send target data
	 */
	private void moveToUserStorage(List<HealthcareData> sendTarget) {
		for (HealthcareData d : sendTarget) {
			// The copy keeps the file name for removeRecieved. A received file's name is cleared on
			// the record, so storeByUser writes a new file in the user directory.
			HealthcareData recieved = d.clone();
			if (new File(storageDir, "recieved/" + d.getClass().getSimpleName() + "/" + d.getUserAttributes().getFilename()).exists())
				d.getUserAttributes().setFilename(null);
			d.getUserAttributes().setSelected(false);
			// Stored one at a time so each item goes to its own user's directory; the received
			// file is removed only once the record is stored there.
			if (storeByUser(Collections.singletonList(d)))
				removeRecieved(Collections.singletonList(recieved));
		}
	}

	// --- send

	/**
	 * send selected data
	 *
	 * @param sendTarget send target data
	 */
	@Override
	public synchronized void send(List<HealthcareData> sendTarget) {
		// Data is moved to user storage before sending, so it leaves the received area even if
		// sending fails.
		moveToUserStorage(sendTarget);
		sender.send(sendTarget);
	}
}
