/*
 * Base class that gives test classes a ContentServer on port 80 serving stubs/server/data.tsv,
 * started before each class and stopped after it, plus helpers that set Robolectric's connectivity
 * state. silent and answer are used in pairs. silent stops the server and binds the port on
 * loopback itself; answer closes that socket and starts a fresh server into the shared field.
 */
package com.welteria.nhs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;

import standin.ContentServer;

/**
 * The host's part for tests: the server stand-in and the phone's network. A test class that
 * extends it has the server running for its tests.
 */
public class Phone {
	/**
	 * The field is static and answer replaces it, so tests read the server through this field
	 * instead of keeping their own reference.
	 */
	static ContentServer server;

	static ContentServer startServer() throws Exception {
		return ContentServer.start(80, Paths.get("stubs/server/data.tsv"));
	}

	@BeforeClass
	public static void start() throws Exception {
		server = startServer();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * Puts a server in the stand-in's place that takes connections and never answers, so requests
	 * wait; answer(socket) closes it, which fails them, and brings the stand-in back.
	 */
	static ServerSocket silent() throws Exception {
		server.stop();
		// The backlog of 50 lets connections queue while nothing accepts them, so clients connect
		// but never get a reply.
		return new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
	}

	static void answer(ServerSocket silent) throws Exception {
		silent.close();
		server = startServer();
	}

	static void online() {
		shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Robolectric's phone starts with mobile data connected; this takes every network down. */
	static void offline() {
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
