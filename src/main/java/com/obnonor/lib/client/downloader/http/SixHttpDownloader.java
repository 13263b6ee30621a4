/*
 * Downloads one HTTP URL into a local file through a static Apache client shared by all instances,
 * resuming from the existing file's length with a Range header. The body is copied in 512-byte
 * chunks, with progress passed to the optional listener. cancel sets a flag that the read loop
 * checks between chunks; a cancelled download deletes the file and returns false. Any exception
 * rebuilds the shared client, deletes the file and returns false, while a full download returns
 * true and calls onComplete.
 */
package com.obnonor.lib.client.downloader.http;

import com.obnonor.lib.client.downloader.SixDownloaderInterface;
import com.obnonor.lib.client.downloader.SixDownloaderProgress;
import com.obnonor.lib.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SixHttpDownloader implements SixDownloaderInterface {
	/**
	 * Created by the first constructor and replaced by renewClient after any failed download.
	 */
	private static DefaultHttpClient mClient = null;
	private HttpGet mRequest;
	private HttpResponse mResponse;
	private InputStream mInputStream;
	private FileOutputStream mOutputStream;
	/**
	 * Volatile so that a cancel from another thread is seen by the read loop between chunks.
	 */
	private volatile boolean downloadCancelled;
	
	public SixHttpDownloader() {
		super();
		if(mClient == null) {
			renewClient();
		}
	}
	
	@Override
	public boolean download(String src, String dst, SixDownloaderProgress listener) {
		mRequest = new HttpGet(src);
		// Clearing here means a cancel made before this call has no effect on it.
		downloadCancelled = false;
		boolean result = false;

		LogUtil.e("SixHttpDownloader read " + src);
		try {
			File localFile = new File(dst);
			long bytesTotal = 0;
			// Resume a partial download from the end of the existing file
			if (localFile.exists() == true) {
				bytesTotal = localFile.length();
				// An existing 1000-byte file sends "bytes=1000-".
				mRequest.addHeader("Range", "bytes=" + (bytesTotal + "-"));
				LogUtil.e("localFile.exists, start from " + bytesTotal);
			}

			// An initial 0-of-1 report, sent before the request goes out.
			if(listener != null)
				listener.onProgress(0, 1);
			
			// Pooled connections are pruned before each request, with idle ones closed
			// immediately.
			mClient.getConnectionManager().closeExpiredConnections();
			mClient.getConnectionManager().closeIdleConnections(0, TimeUnit.SECONDS);
			mResponse = mClient.execute(mRequest);
			// getContentLength gives -1 when the length is unknown.
			long targetSize = mResponse.getEntity().getContentLength();
			// A partial reply's length counts only the bytes after those already in the file.
			if (targetSize >= 0 && mResponse.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT)
				targetSize += bytesTotal;

			// A reply without a length is read to its end.
			if (targetSize > bytesTotal || targetSize < 0) {
				// With 1000 bytes on disk, a 206 reply of length 500 makes targetSize 1500 and
				// reading starts, while a 200 reply of length 1000 equals the file and goes to the
				// abort branch.
				mInputStream = mResponse.getEntity().getContent();
				// Appends when bytes are already on disk; otherwise it creates or truncates the
				// file.
				mOutputStream = new FileOutputStream(localFile, (bytesTotal != 0));

				byte[] buffer = new byte[512];
				while (!downloadCancelled) {
					int bufferLength = mInputStream.read(buffer);
					// read returns -1 at the end of the stream.
					if (bufferLength <= 0)
						break;
					
					mOutputStream.write(buffer, 0, bufferLength);
					bytesTotal += bufferLength;
					if(listener != null)
						listener.onProgress(bytesTotal, targetSize);
				}
			} else {
				// Nothing to read: the request is dropped, which frees its connection.
				mRequest.abort();
			}

			// With an unknown length, targetSize is -1, so any byte count passes and the final
			// report is -1 of -1.
			if (bytesTotal >= targetSize) {
				if(listener != null)
					listener.onProgress(targetSize, targetSize);
			}
			else {
				// Stopping short of the target, for example after a cancel midway, aborts the
				// request and reports progress as 0.
				if (mRequest != null) {
					mRequest.abort();
					if(listener != null)
						listener.onProgress(0, targetSize);
				}
			}

			if (mInputStream != null)
				mInputStream.close();
			mInputStream = null;
			if (mOutputStream != null)
				mOutputStream.close();
			mOutputStream = null;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e("Download Failed " + src);
			// The partial file is also deleted, so the next attempt starts from zero instead of
			// resuming.
			renewClient();
			File downloadedFile = new File(dst);
			downloadedFile.delete();
			return false;
		}

		if (downloadCancelled) {
			LogUtil.w("Download Cancelled " + src);
			File downloadedFile = new File(dst);
			downloadedFile.delete();
		} else {
			LogUtil.w("Download Complete " + src);
			result = true;
			if(listener != null)
				listener.onComplete();
		}

		return result;
	}

	private void renewClient() {
		// The client replaced closes its connections.
		if (mClient != null)
			mClient.getConnectionManager().shutdown();
		// This first client only supplies default params and a scheme registry.
		mClient = new DefaultHttpClient();

		ClientConnectionManager mgr = mClient.getConnectionManager();
		HttpParams params = mClient.getParams();
		// 7.5 seconds to connect and to wait between reads.
		HttpConnectionParams.setConnectionTimeout(params, 7500);
		HttpConnectionParams.setSoTimeout(params, 7500);
		// The client in use has a thread-safe pooled connection manager built on those params.
		mClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
	}
	
	@Override
	public void cancel() {
		downloadCancelled = true;
	}

	@Override
	public void reset() {
		downloadCancelled = false;
	}
}
