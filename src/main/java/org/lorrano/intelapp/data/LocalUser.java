/*
 * A user registered on this PC: display name and order, an optional password kept as a SHA-256 hex
 * digest, an image, body values, device and card bindings, one storage service account, social
 * links and per-type graph ranges. Users sort by displayIndex through compareTo. setPassword and
 * auth both go through hash, so auth checks input by hashing it the same way. getIcon and
 * getServiceAccounts build a display icon and a sending account from the stored fields.
 */
package org.lorrano.intelapp.data;

import com.sk_jp.res.RES;
import com.sk_jp.util.Util;

import java.awt.Image;
import java.awt.MediaTracker;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.lorrano.api.framework.StorageService;
import org.lorrano.api.framework.data.HealthcareData;

/**
 * このPCに登録されたユーザ。ユーザごとのディレクトリの pref.xml に保存される。
 * 表示順 (displayIndex) で並ぶ。
 */
public class LocalUser implements Comparable<LocalUser> {

	/** 画像を設定していないユーザの画像パス */
	static final String NO_IMAGE = "icon_noimage.png";

	private String name;
	private int displayIndex;
	/** パスワードのハッシュ。null ならパスワードなし */
	private String hashedPassword;
	/**
	 * Starts as the no-image marker, which getIcon treats like a missing file.
	 */
	private String imagePath = NO_IMAGE;
	private double height;
	private double markWeight;
	/** 機器上のユーザ番号。0 は未設定 */
	private long idOnDevice;
	/** 紐づけた活動量計のシリアル */
	private String bindedDeviceSerial;
	/** 紐づけたNFCカードのID */
	private String felicaId;

	private String serviceName;
	private String serviceUserId;
	private String servicePassword;

	private String fbUid;
	private String twScreenName;
	private String twToken;
	private String twSecret;
	private boolean confirmOnSending;

	/** データの種類ごとのグラフ表示期間 (ミリ秒) */
	private Map<String, Long> graphRanges = new HashMap<String, Long>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDisplayIndex() {
		return displayIndex;
	}

	public void setDisplayIndex(int displayIndex) {
		this.displayIndex = displayIndex;
	}

	// --- password

	public boolean isPasswordEnabled() {
		return hashedPassword != null;
	}

	public String getHashedPassword() {
		return hashedPassword;
	}

	/**
	 * 空のパスワードはパスワードなしとする。
	 */
	public void setPassword(String password) {
		// A blank password such as "  " clears hashedPassword, after which auth returns true for
		// any input.
		hashedPassword = Util.isBlank(password) ? null : hash(password);
	}

	public boolean auth(String password) {
		// With no password set, the input is not hashed at all; otherwise the input's digest must
		// equal the stored one.
		return !isPasswordEnabled() || hashedPassword.equals(hash(password));
	}

	static String hash(String password) {
		try {
			// The password's UTF-8 bytes go into SHA-256, giving 32 bytes.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two lowercase hex digits, 64 characters in all; %02x keeps
				// leading zeros and prints negative bytes unsigned, e.g. 10 gives 0a and -1 gives
				// ff.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	// --- image

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	/**
	 * ユーザの画像を size x size に縮小したアイコン。画像がなければ未設定の画像を使う。
	 */
	public ImageIcon getIcon(int size) {
		Image image = null;
		// A path equal to the marker, or null, skips loading a file.
		if (!NO_IMAGE.equals(imagePath) && imagePath != null) {
			ImageIcon icon = new ImageIcon(imagePath);
			// Only a fully loaded image is used; a missing or unreadable file leaves image null
			// and triggers the fallback.
			if (icon.getImageLoadStatus() == MediaTracker.COMPLETE) {
				image = icon.getImage();
			}
		}
		if (image == null) {
			// The marker also serves as the resource name of the bundled no-image picture.
			image = RES.getImage(NO_IMAGE, true);
		}
		// Scaled to a square, so a picture that is not square is stretched.
		return new ImageIcon(image.getScaledInstance(size, size, Image.SCALE_SMOOTH));
	}

	// --- body

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public double getMarkWeight() {
		return markWeight;
	}

	public void setMarkWeight(double markWeight) {
		this.markWeight = markWeight;
	}

	// --- devices

	public long getIdOnDevice() {
		return idOnDevice;
	}

	public void setIdOnDevice(long idOnDevice) {
		this.idOnDevice = idOnDevice;
	}

	public String getBindedDeviceSerial() {
		return bindedDeviceSerial;
	}

	public void setBindedDeviceSerial(String bindedDeviceSerial) {
		this.bindedDeviceSerial = bindedDeviceSerial;
	}

	public String getFelicaId() {
		return felicaId;
	}

	public void setFelicaId(String felicaId) {
		this.felicaId = felicaId;
	}

	// --- storage service

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceUserId() {
		return serviceUserId;
	}

	public void setServiceUserId(String serviceUserId) {
		this.serviceUserId = serviceUserId;
	}

	public String getServicePassword() {
		return servicePassword;
	}

	public void setServicePassword(String servicePassword) {
		this.servicePassword = servicePassword;
	}

	/**
	 * 送信先のアカウント。サービスのユーザIDが設定されていれば選んだサービスの1件、なければ空。
	 */
	public List<StorageService.Account> getServiceAccounts() {
		List<StorageService.Account> list = new ArrayList<StorageService.Account>();
		// Only the user id decides whether an account exists; a blank id gives an empty list
		// whatever the service name or password.
		if (!Util.isBlank(serviceUserId)) {
			list.add(new StorageService.Account(serviceName, serviceUserId, servicePassword));
		}
		return list;
	}

	// --- social

	public String getFbUid() {
		return fbUid;
	}

	public void setFbUid(String fbUid) {
		this.fbUid = fbUid;
	}

	public String getTwScreenName() {
		return twScreenName;
	}

	public void setTwScreenName(String twScreenName) {
		this.twScreenName = twScreenName;
	}

	public String getTwToken() {
		return twToken;
	}

	public void setTwToken(String twToken) {
		this.twToken = twToken;
	}

	public String getTwSecret() {
		return twSecret;
	}

	public void setTwSecret(String twSecret) {
		this.twSecret = twSecret;
	}

	public boolean isConfirmOnSending() {
		return confirmOnSending;
	}

	public void setConfirmOnSending(boolean confirmOnSending) {
		this.confirmOnSending = confirmOnSending;
	}

	// --- graph

	/**
	 * @return 保存された表示期間。未設定なら 0
	 */
	public long getGraphRange(Class<? extends HealthcareData> type) {
		// Keyed by simple class name, so two types with the same simple name share one range.
		Long range = graphRanges.get(type.getSimpleName());
		// Unboxes only after the null check; 0 stands for no stored range.
		return range == null ? 0 : range;
	}

	public void setGraphRange(Class<? extends HealthcareData> type, long range) {
		graphRanges.put(type.getSimpleName(), range);
	}

	@Override
	public int compareTo(LocalUser o) {
		// Integer.compare gives no overflow, unlike subtraction; two users with the same index
		// compare as equal.
		return Integer.compare(displayIndex, o.displayIndex);
	}
}
