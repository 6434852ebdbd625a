/*
 * Fitness monitor records as this app's own subtype, adding no state of its own.
 */
package org.lorrano.intelapp.data;

import org.lorrano.api.framework.data.FitnessMonitor;

/**
 * 活動量計のデータ。受信、活動量計タブ、キャッシュはこの型で扱う。
 */
public class FitnessMonitorSub extends FitnessMonitor {
	private static final long serialVersionUID = 0L;
}
