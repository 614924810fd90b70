package com.calterex.mesh;

/**
 * Entry point of packets from the bearer. For bearer packets the destination field gives the
 * offset at which the mesh frame starts in the payload. A frame is offered to MCP first (checked
 * with the network key), then to MASP.
 */
final class PacketDispatcher {
	private static final PacketDispatcher INSTANCE = new PacketDispatcher();

	/**
	 * Signal strength of the advert being dispatched on this thread, 0 for packets from a bridge.
	 */
	private final ThreadLocal<Integer> advertRssi = new ThreadLocal<Integer>();

	static PacketDispatcher getInstance() {
		return INSTANCE;
	}

	private PacketDispatcher() {
	}

	void dispatch(Packet packet) {
		int offset = packet.getDestination();
		if (packet.getProtocolId() != Packet.ProtocolId.MTL || offset < 0 || offset >= packet.getLength()) {
			return;
		}
		byte[] frame = packet.readByteArray(offset, packet.getLength() - offset, false);
		if (!McpProtocol.getInstance().receive(frame)) {
			MaspProtocol.getInstance().receive(frame);
		}
	}

	/**
	 * A mesh frame heard in an advert. Like bridge traffic, it is taken only while a bridge is
	 * connected.
	 */
	void dispatchAdvert(byte[] frame, int rssi) {
		advertRssi.set(rssi);
		try {
			LeBearer.sendIfConnected(frame, 0);
		} finally {
			advertRssi.remove();
		}
	}

	int getLastRssi() {
		Integer rssi = advertRssi.get();
		return (rssi == null) ? 0 : rssi;
	}
}
