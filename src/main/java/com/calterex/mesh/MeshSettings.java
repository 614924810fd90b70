package com.calterex.mesh;

/**
 * Settings shared by the mesh stack: the time to live given to new packets, and whether adverts
 * of unassociated devices are reported.
 */
final class MeshSettings {
	static final int DEFAULT_TTL = 50;

	private static final MeshSettings INSTANCE = new MeshSettings();

	private volatile boolean discoveryEnabled = false;

	static MeshSettings getInstance() {
		return INSTANCE;
	}

	private MeshSettings() {
	}

	int getDefaultTtl() {
		return DEFAULT_TTL;
	}

	long getTimestamp() {
		return System.currentTimeMillis();
	}

	boolean isDiscoveryEnabled() {
		return discoveryEnabled;
	}

	void setDiscoveryEnabled(boolean enabled) {
		discoveryEnabled = enabled;
	}
}
