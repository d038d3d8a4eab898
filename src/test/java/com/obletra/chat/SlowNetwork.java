package com.obletra.chat;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import sun.nio.ch.EPollSelectorProvider;

/**
 * The device's network, for the Host stand-in: setting up a connection takes time, as it does
 * on a phone, where the main thread has long handled what it was given before the server answers.
 * On this machine's loopback it would take no time at all.
 */
public class SlowNetwork extends EPollSelectorProvider {
	@Override
	public SocketChannel openSocketChannel() throws IOException {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return super.openSocketChannel();
	}
}
