/*
 * Runs a crash through the whole reporting path. The test crashes MainActivity through a menu
 * item, hands the exception to ACRA, and confirms the report through the notification and its
 * CrashReportDialog. It then checks that a new report file holding the stack trace and the package
 * name appears under target/server/reports. Two shadows let ACRA's HTTPS sending work on the host
 * JVM: PlatformConnectionOperator connects layered schemes as the platform's client does, and
 * PlatformSslSockets builds SSLCertificateSocketFactory's sockets from the JVM's default TLS
 * factory.
 */
package hu.welralio.humap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.SSLCertificateSocketFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.apache.http.HttpHost;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * instrumentedPackages lets Robolectric rewrite org.apache.http.impl.conn, so the shadow on
 * DefaultClientConnectionOperator, a class outside the SDK, takes effect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CrashReportTest.PlatformConnectionOperator.class, CrashReportTest.PlatformSslSockets.class }, instrumentedPackages = "org.apache.http.impl.conn")
public class CrashReportTest {
	/**
	 * Android's org.apache.http.legacy differs from the stock client in one step ACRA's TLS socket
	 * factory rests on: for a layered (TLS) scheme it connects a plain socket and hands it to the
	 * factory's createSocket(socket, host, port, autoClose). The host gets that step here.
	 */
	@Implements(value = DefaultClientConnectionOperator.class, isInAndroidSdk = false)
	public static class PlatformConnectionOperator {
		/**
		 * The shadowed operator itself. It is needed to read its private schemeRegistry and to
		 * call its own openConnection.
		 */
		@RealObject DefaultClientConnectionOperator real;

		@ForType(DefaultClientConnectionOperator.class)
		interface Stock {
			@Direct void openConnection(OperatedClientConnection conn, HttpHost target, InetAddress local, HttpContext context, HttpParams params);
		}

		@Implementation
		protected void openConnection(OperatedClientConnection conn, HttpHost target, InetAddress local, HttpContext context, HttpParams params) throws IOException {
			// The scheme registered for the target's scheme name decides which socket factory is
			// used.
			Scheme scheme = ((SchemeRegistry) ReflectionHelpers.getField(real, "schemeRegistry")).getScheme(target.getSchemeName());
			SocketFactory factory = scheme.getSocketFactory();
			// Schemes without layering keep the stock connection path unchanged.
			if (!(factory instanceof LayeredSocketFactory)) {
				Reflector.reflector(Stock.class, real).openConnection(conn, target, local, context, params);
				return;
			}
			// resolvePort gives the scheme's default port when the target carries none.
			int port = scheme.resolvePort(target.getPort());
			Socket sock = new Socket();
			// The plain socket is handed to the connection before connecting, so the connection
			// already holds the socket while the connect is under way.
			conn.opening(sock, target);
			sock.connect(new InetSocketAddress(target.getHostName(), port), HttpConnectionParams.getConnectionTimeout(params));
			// autoClose true ties the plain socket's life to the TLS socket built over it.
			Socket layered = ((LayeredSocketFactory) factory).createSocket(sock, target.getHostName(), port, true);
			// The connection is pointed at the layered socket only when the factory returned a
			// different one.
			if (layered != sock) conn.opening(sock = layered, target);
			sock.setTcpNoDelay(HttpConnectionParams.getTcpNoDelay(params));
			sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			// isSecure is asked about the final socket, the layered one when it exists.
			conn.openCompleted(factory.isSecure(sock), params);
		}
	}

	// list() gives null when the folder does not exist yet; an empty list then lets the first run
	// compare against nothing.
	private static List<String> reports(File folder) {
		String[] names = folder.list();
		return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
	}

	/** The platform's TLS sockets (its Conscrypt) where the host's android-all has none: the JVM's, with SNI. */
	@Implements(SSLCertificateSocketFactory.class)
	public static class PlatformSslSockets {
		@Implementation
		protected Socket createSocket(InetAddress address, int port) throws IOException {
			// The JVM's default TLS factory supplies the socket.
			return SSLSocketFactory.getDefault().createSocket(address, port);
		}

		@Implementation
		protected void setHostname(Socket socket, String hostName) {
			// The host name is sent as SNI by setting it in the socket's parameters, which must
			// happen before the handshake.
			SSLParameters p = ((SSLSocket) socket).getSSLParameters();
			p.setServerNames(Collections.singletonList(new SNIHostName(hostName)));
			((SSLSocket) socket).setSSLParameters(p);
		}
	}

	@Test
	public void crashReportReachesTheServerAfterTheUserConfirmsTheNotification() throws Exception {
		// the stand-in stores reports under target/server/reports of the checkout it runs from
		File folder = new File("target/server/reports");
		// Names present before the crash, so only files added by this test count later.
		List<String> before = reports(folder);
		MainActivity main = Phone.startMain().get();
		RuntimeException crash = null;
		try {
			// The crash menu item throws, and the exception is kept for ACRA.
			Shadows.shadowOf(main).clickMenuItem(MainActivity.MI_CRASH);
		} catch (RuntimeException e) {
			crash = e;
		}
		assertNotNull(crash);
		// The test caught the exception itself, so it is handed to ACRA directly rather than
		// through an uncaught handler.
		ACRA.getErrorReporter().handleException(crash);

		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		MapsDownloadTest.await(() -> !Shadows.shadowOf(nm).getAllNotifications().isEmpty());
		Notification notification = Shadows.shadowOf(nm).getAllNotifications().get(0);
		assertEquals(main.getString(R.string.crash_notif_ticker_text), notification.tickerText.toString());
		// The intent saved in the notification's PendingIntent starts the dialog activity, as a
		// tap on the notification would.
		Intent dialogIntent = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
		Robolectric.buildActivity(CrashReportDialog.class, dialogIntent).setup();
		// The positive button is the user agreeing to send.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		List<String> added = new ArrayList<>();
		// The list is rebuilt on each check, so only names new since before are counted.
		MapsDownloadTest.await(() -> {
			added.clear();
			added.addAll(reports(folder));
			added.removeAll(before);
			return !added.isEmpty();
		});
		String report = new String(Files.readAllBytes(new File(folder, added.get(0)).toPath()), "UTF-8");
		// The body is form encoded, so ':' reads as %3A and spaces as '+'.
		assertTrue(report, report.contains("STACK_TRACE=java.lang.RuntimeException%3A+Intentional+crash"));
		assertTrue(report, report.contains("PACKAGE_NAME=hu.welralio.humap"));
	}
}
