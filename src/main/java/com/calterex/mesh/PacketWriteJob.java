package com.calterex.mesh;

/**
 * A packet on its way to the bridges, split into at most two parts. LeBearer advances progress
 * as it writes each part and counts the bridges' write results.
 */
final class PacketWriteJob {
	final byte[][] parts = new byte[2][];
	int progress = 0;
	int successCount = 0;
	int failureCount = 0;
	int attempts = 0;

	PacketWriteJob(byte[] part1, byte[] part2) {
		parts[0] = part1;
		parts[1] = part2;
	}

	/**
	 * Two writes are needed when there is a second part, and also for a single part of exactly 20
	 * bytes, which the alternative scheme closes with an empty write.
	 */
	boolean isComplete() {
		int writes = (parts[1] != null || parts[0].length == 20) ? 2 : 1;
		return progress >= writes;
	}
}
