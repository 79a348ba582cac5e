package com.obnorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.obnorix.http.ServerUrl;

import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import localserver.LocalServer;

/**
 * The host's part of a run: the local server for the app's servers, and the download service,
 * which Robolectric's DownloadManager does not play.
 */
public class Host {

	/** Starts the local server and points the app's server URLs at it. */
	public static LocalServer startServer() throws Exception {
		LocalServer server = new LocalServer(new File("stubs/server-data"), new File("target/server-store"));
		System.setProperty(ServerUrl.SETTING, server.url());
		return server;
	}

	/** Fetches every pending download request into its destination and reports it done. */
	public static int completeDownloads(Context context) throws Exception {
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager shadow = shadowOf(dm);
		int done = 0;
		for (long id = 1; id <= shadow.getRequestCount(); id++) {
			DownloadManager.Request request = shadow.getRequest(id);
			if (request == null) continue;
			ShadowDownloadManager.ShadowRequest r = shadowOf(request);
			if (r.getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
			File target = new File(r.getDestination().getPath());
			target.getParentFile().mkdirs();
			long size = 0;
			try (InputStream in = new URL(r.getUri().toString()).openStream(); FileOutputStream out = new FileOutputStream(target)) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; size += n) out.write(buf, 0, n);
				r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			} catch (Exception e) {
				r.setStatus(DownloadManager.STATUS_FAILED);
			}
			r.setTotalSize(size);
			r.setBytesSoFar(size);
			context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			done++;
		}
		return done;
	}
}
