package com.zalsano.common.cache;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/* Design notes:
 * - class provides static instance so there can only ever be one cache in application
 * - cached files are stored in the app's files directory, with the cache information
 *   encoded in the file name (crc32 of url, hash, time, expiry)
 */

/**
 * FileCache is an all-in-one cache system for retrieving files by URL. Each request
 * may carry a callback, which is notified about progress, success or failure of the
 * download of the requested file.
 */
public class FileCache {
	private static final String TAG = "FileCache";
	private static FileCache mInstance = null;

	private static final int URL_READ_TIMEOUT = 20*1000;
	private static final int URL_CONNECT_TIMEOUT = 20*1000;
    private static final int MAXIMUM_REDIRECTIONS = 3;

	private Context mContext = null;
	private static final String CACHE_FILE_EXTENSION = ".cache";
	private static final int MAX_CACHE_TIMEOUT = 604800 * 2;

	private static final int WAIT_FOR_WORK_TIME = 100;

	/**
	 * Default expiry set by reset(), which hasExpired adds to the cache time.
	 */
	private static final Long DEFAULT_CACHE_EXPIRY = (long) (60 * 60 * 24 * 30);
	private static final int STREAM_BUFFER_SIZE = 16384;

	private List<Item> mCacheQueue = null;
	private Map<String, String> mCacheFiles = null;
	/**
	 * volatile so the downloader sees resetCache clearing it.
	 */
	private volatile Thread mFileCacherThread = null;

	/**
	 * volatile so the downloader sees removeUrlFromQueue and resetCache clearing it.
	 */
	private volatile Item mCurrentItem = null;
	private String mUserAgent = null;

	private HashMap<String, String> mFailedUrls = new HashMap<String, String>();

	private Properties mProperties = null;

	private FileCache() {
		mCacheQueue = Collections.synchronizedList(new ArrayList<Item>());
	}

	/**
	 * CRC32.update(int) uses only the low eight bits of each char. A null URL checksums the same
	 * as an empty one.
	 */
	public static String crc32(String string) {
		CRC32 checksum = new CRC32();

		if (string != null) {
			for (int i = 0; i < string.length(); i++) {
				checksum.update(string.charAt(i));
			}
		}

		return Long.toString(checksum.getValue());
	}

	private void startThread() {
		if (mFileCacherThread == null) {
			mFileCacherThread = new Thread(new Runnable() {
					public void run() {
						cacheListedFiles();
					}
				});

			mFileCacherThread.setName("FileCache");
			// Daemon, so this thread alone does not keep the process alive.
			mFileCacherThread.setDaemon(true);
			mFileCacherThread.start();
		}
	}

	/**
	 * Singleton - access to the one known global instance of the FileCache
	 * 
	 * @return instance of the FileCache
	 */
	public static FileCache getCache() {
		if (mInstance == null) {
			mInstance = new FileCache();
		}

		return mInstance;
	}

	/**
	 * True only after initialise. resetCache makes it false again by clearing the thread field.
	 */
	public boolean isInitialised() {
		if (mContext == null) {
			return false;
		} else if (mCacheFiles == null) {
			return false;
		} else if (mFileCacherThread == null) {
			return false;
		} else {
			return true;
		}
	}

	public void initialise(Context context) {
		mContext = context;

		// get listing of files (from context)
		String[] fileNames = mContext.fileList();

		// add all cache ones to the cache file list
		mCacheFiles = Collections.synchronizedMap(new HashMap<String, String>(fileNames.length));

		for (String filename : fileNames) {
			if (filename.endsWith(CACHE_FILE_EXTENSION)) {
				addFileToCache(filename);
			}
		}
		
		// get the default system user agent 
		WebView webView = new WebView(context);
		mUserAgent = webView.getSettings().getUserAgentString();

		// Started once the file map and user agent are there, as URLs may be queued already.
		startThread();
	}

	private void addFileToCache(String filename) {
		// The map key is the text before the first '.', which matches the CRC field that
		// Descriptor writes first.
		int pos = filename.indexOf('.');

		if (pos > -1) {
			mCacheFiles.put(filename.substring(0, pos), filename);
		}

	}

	private void removeFileFromCache(String filename) {
		int pos = filename.indexOf('.');

		if (pos > -1) {
			mCacheFiles.remove(filename.substring(0, pos));
		}

		mContext.deleteFile(filename);
	}
    
	// Downloader thread
	private void cacheListedFiles() {
		Thread thisThread = Thread.currentThread();

		// The thread runs only while it is the registered one. resetCache sets the field to null,
		// which ends this loop after the current item, and startThread creates a new thread only
		// when the field is null.
		while (mFileCacherThread == thisThread) {
			while (mCacheQueue.size() > 0 && mFileCacherThread == thisThread) {
				synchronized (mCacheQueue) {
					// get and remove happen under one lock so that a concurrent add at index 0 or
					// a removal cannot change which item is taken.
					mCurrentItem = mCacheQueue.get(0);
					mCacheQueue.remove(0);
				}

				try {
					
					// mFailedUrls is only written here and nothing shown clears it, so a URL that
					// failed once fails at once on every later request. The failure also deletes
					// any cached copy.
					String previousError = mFailedUrls.get(mCurrentItem.mUrl);

					if (mFailedUrls.get(mCurrentItem.mUrl) != null) {
						// don't bother with it
						throw new Exception(previousError);
					}

					downloadFileFromUrl();

					if (mCurrentItem != null && mCurrentItem.mCallback != null) {
						mCurrentItem.mCallback.handleFileCached(mCurrentItem.mUrl);
					}
				} catch (Exception e) {
					Log.e(TAG, "cacheListedFiles: error downloading file: " + e.getMessage());

					if (mCurrentItem != null) {
						mFailedUrls.put(mCurrentItem.mUrl, e.getMessage());
						deleteUrlFromCache(mCurrentItem.mUrl);
						// tell callback about failure, if there is one
						try {
							if (mCurrentItem.mCallback != null) {
								mCurrentItem.mCallback.handleFileCacheError(
																			mCurrentItem.mUrl, e);
							}
						} catch (Exception ex) {
						}
					}
				}
			}

			mCurrentItem = null;

			// wait for more work
			try {
				Thread.sleep(WAIT_FOR_WORK_TIME);
			} catch (InterruptedException e) {
			}
		}
	}

	public boolean isQueueEmpty() {
		if (mCacheQueue.size() > 0) {
			return false;
		} else {
			return true;
		}
	}

	public void addUrlToQueue(String url, Observer callback, boolean prioritised) {
		if (url != null && url.length() > 0) {
			synchronized (mCacheQueue) {
				if (prioritised == true) {
					// Prioritised items go to the front, so the most recently prioritised URL is
					// fetched first.
					mCacheQueue.add(0, new Item(url, callback));
				} else {
					mCacheQueue.add(new Item(url, callback));
				}
			}
		} else {
			Log.e(TAG, "addUrlToQueue: null url received");
		}
	}

	public void addUrlToQueue(Collection<String> urls, Observer callback, boolean prioritised) {
		for (String url : urls) {
			addUrlToQueue(url, callback, prioritised);
		}
	}

	public void removeUrlFromQueue(String url, Observer callback) {
		if (url != null) {
			synchronized (mCacheQueue) {
				int count = mCacheQueue.size();

				for (int i = 0; i < count; i++) {
					Item item = mCacheQueue.get(i);

					// Only the first matching entry is removed, so duplicate queued URLs remain.
					if (item.mUrl.equals(url)) {
						mCacheQueue.remove(i);
						break;
					}

				}
			}

			if (mCurrentItem != null) {
				if (mCurrentItem.mUrl.equals(url) == true) {
					mCurrentItem = null;
				}
			}
		}
	}

	public void removeUrlFromQueue(Collection<String> urls, Observer callback) {
		if (urls != null) {
			for (String url : urls) {
				removeUrlFromQueue(url, callback);
			}
		}
	}

	public void deleteUrlFromCache(String url) {
		if (url != null) {
			Descriptor fileDescriptor = fileDescriptorFromUrl(url);
			if (fileDescriptor != null) {
				removeFileFromCache(fileDescriptor.toString());
			}
		}
	}

	public void cancelCallback(Observer callback) {
		if (callback != null) {
			// detach callback from queued items
			synchronized (mCacheQueue) {
				for (Item item : mCacheQueue) {
					if (item.mCallback == callback) {
						item.mCallback = null;
					}

				}
			}
		}
	}

	public void resetCache() {
		// clear queue
		synchronized (mCacheQueue) {
			mCacheQueue.clear();
		}

		// delete expired files that are older than MAX_CACHE_TIMEOUT
		synchronized (mCacheFiles) {
			Descriptor cachefile = new Descriptor();

			// A copy of the keys is iterated, as removeFileFromCache drops the entry from mCacheFiles
			// together with the file on disk.
			for (String crc32Name : new ArrayList<String>(mCacheFiles.keySet())) {
				String filename = mCacheFiles.get(crc32Name);
				cachefile.initialiseFromFileName(filename);

				if (cachefile.hasExpired() == true) {
					Date now = new Date();
					Long age = now.getTime() - cachefile.getCacheTime();

					// MAX_CACHE_TIMEOUT is in seconds, the cache time in milliseconds.
					if (age > MAX_CACHE_TIMEOUT * 1000L) {
						removeFileFromCache(filename);
					}
				}
			}
		}

		// clear whatever it was currently downloading
		if (mCurrentItem != null) {
			synchronized (mCurrentItem) {
				mCurrentItem = null;
			}
		}

		// stop the downloader thread
		mFileCacherThread = null;
	}

	private HttpURLConnection openConnection(Descriptor cacheDescriptor) throws Exception {
		String destination = mCurrentItem.mUrl;
		int redirectionCount = 0;
		HttpURLConnection conn = null;
		
		// At most two redirects are followed: the first request plus two redirects uses all three
		// passes, and a third redirect response ends the loop with the counter at three, which
		// throws below. 301 and 302 must stay on the same host, while 307 may change host.
		for (; redirectionCount < MAXIMUM_REDIRECTIONS; redirectionCount++) {
			URL url = new URL(destination);
			String host = url.getHost();
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(URL_READ_TIMEOUT);
			conn.setConnectTimeout(URL_CONNECT_TIMEOUT);
			conn.addRequestProperty("Connection", "close");

			// send the default user agent
			if (mUserAgent != null && mUserAgent.length()>0) {
				conn.addRequestProperty("User-Agent",mUserAgent);
			}

			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			
			// add etag checking if hash included
			if (cacheDescriptor != null && cacheDescriptor.hasHash()) {
				// The ETag is stored without quotes (see the etag handling below), so the quotes
				// are put back here for If-None-Match.
				conn.addRequestProperty("If-None-Match","\""+ cacheDescriptor.getHash() +"\"");
			} else if (cacheDescriptor != null) {
				// no hash to revalidate with: cleanup old version (references to it and file on disk)
				removeFileFromCache(cacheDescriptor.toString());
			}
			
			// redirects are handled manually below
			conn.setInstanceFollowRedirects(false);
			conn.connect();
			
			if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
					|| conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || conn.getResponseCode() == 307) {
				
				destination = conn.getHeaderField("Location");
				conn.disconnect();
				
				if (destination == null) {
					throw new ProtocolException("Malformed redirection");
				}
				
				URL redirectedUrl = new URL(destination);
				
				if (!host.equalsIgnoreCase(redirectedUrl.getHost())
						&& conn.getResponseCode() != 307) {
					throw new ProtocolException("Redirect not supported");
				}
			} else
				break;
		}
		
		if (redirectionCount >= MAXIMUM_REDIRECTIONS) {
			throw new ProtocolException("too many redirects");
		}
		
		return conn;
	}

	public void downloadFileFromUrl() throws Exception {
		// if this url is not already in the cache
		if (isUrlCached(mCurrentItem.mUrl) == false) {

			// This turns keep-alive off for the whole process, together with the Connection: close
			// header.
			System.setProperty("http.keepAlive", "false");

			Descriptor cacheDescriptor = fileDescriptorFromUrl(mCurrentItem.mUrl);
			// do http request to get url
			HttpURLConnection conn = openConnection(cacheDescriptor);
			
			Log.d(TAG, "downloadFileFromUrl() http response code = " + conn.getResponseCode());

			if (mCurrentItem != null && mCurrentItem.mUrl != null) {
				Descriptor fileDescriptor = new Descriptor();
				fileDescriptor.initialiseFromUrl(mCurrentItem.mUrl);

				// On 304 the file is renamed so its cache time becomes now, from reset() via
				// initialiseFromUrl, while it keeps the old hash and expiry. addFileToCache
				// replaces the map entry because the CRC key is the same.
				if (cacheDescriptor != null && conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {

					// just update name in cache (timestamp)
					fileDescriptor.setHash(cacheDescriptor.getHash());
					fileDescriptor.setCacheExpiry(cacheDescriptor.getCacheExpiry());

					File cached = new File(mContext.getFilesDir(), cacheDescriptor.toString());
					File recached = new File(mContext.getFilesDir(), fileDescriptor.toString());

					// rename put it back in the cache
					cached.renameTo(recached);
					addFileToCache(fileDescriptor.toString());
				} else if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					if (cacheDescriptor != null) {
						// Delete old version of this file first..
						removeFileFromCache(cacheDescriptor.toString());
					}
					
					// add or change contents for the original file
					InputStream eis = null;
					
					// Check if GZip or Inflate compressed
					String encoding = conn.getContentEncoding();
					
					if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
						eis = new GZIPInputStream(conn.getInputStream());
					} else {
						if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
							// true selects raw deflate data without a zlib header or trailer.
							Inflater inf = new Inflater(true);
							eis = new InflaterInputStream(conn.getInputStream(), inf);
						} else {
							eis = conn.getInputStream();
						}
					}
					
					// wrap in buffered stream
					InputStream bufferedInput = new BufferedInputStream(eis, STREAM_BUFFER_SIZE);
					String hash = conn.getHeaderField("etag");
					// Quotes are removed here and setHash removes '/', so the weak tag W/"abc" is
					// stored as Wabc. A missing ETag becomes CACHE_DEFAULT_HASH, which hasHash
					// treats as no hash.
					if (hash != null) hash = hash.replaceAll("\"", "");
					fileDescriptor.setHash(hash);
					// With no usable max-age the expiry is zero, so hasExpired is true as soon as
					// any time passes. The next request then revalidates with If-None-Match if an
					// ETag was stored.
					fileDescriptor.setCacheExpiry(0L);

					String cacheControl = conn.getHeaderField("cache-control");
					if (cacheControl != null) {
						// multiple optional cache-control instructions are possible
						String[] header = cacheControl.split(",");

						// trim each
						for (String item : header) {
							item = item.trim();
							String[] keyValue = item.split("=");

							if (keyValue[0].equals("max-age")) {
								try {
									// max-age is in seconds and the expiry in milliseconds, so
									// max-age=3600 gives 3600000. Only the first max-age counts,
									// and a non-numeric value stops the scan and leaves the expiry
									// at zero.
									Long expiry = Integer.parseInt(keyValue[1]) * 1000L;

									fileDescriptor.setCacheExpiry(expiry);
									break;
								} catch (NumberFormatException e) {
									break;
								}
							}
						}
					}
					
					int contentLength = -1;
					String header = conn.getHeaderField("content-length");
					
					if (header != null) {
						// A value that is not numeric throws here, and cacheListedFiles reports it
						// as a failed download.
						contentLength = Integer.parseInt(header);
					}
					
					int bytesRead = 0;
					int percentageComplete = 0;

					byte[] buffer = new byte[STREAM_BUFFER_SIZE];
					String text = fileDescriptor.toString();
					// open output file for parts
					FileOutputStream fileOutputStream = mContext.openFileOutput(text, Context.MODE_PRIVATE);
					try {
						while (true) {
							int len = bufferedInput.read(buffer);

							// mCurrentItem is checked on every chunk, so removeUrlFromQueue or
							// resetCache on another thread stops the copy. The partial file is then
							// deleted below.
							if (len != -1 && mCurrentItem != null) {
								fileOutputStream.write(buffer, 0, len);
								bytesRead += len;

								// Read once, as another thread may clear it between the check and the call.
								Item item = mCurrentItem;
								if (contentLength != -1 && item != null && item.mCallback != null) {
									// 8192 of 16384 bytes gives 50. The callback fires only when this
									// integer changes.
									int pct = (int) ((bytesRead * 100L) / contentLength);

									// only report progress when the percentage changes
									if (pct != percentageComplete) {
										percentageComplete = pct;
										item.mCallback.handleProgress(item.mUrl,
																			  percentageComplete);
									}
								}
							} else {
								break;
							}
						}
					} catch (Exception e) {
						// A failed copy leaves no partial file, which initialise would take for a
						// cached one.
						fileOutputStream.close();
						bufferedInput.close();
						conn.disconnect();
						mContext.deleteFile(text);
						throw e;
					}

					fileOutputStream.flush();
					fileOutputStream.close();
					bufferedInput.close();
					
					// A null current item means the download was cancelled while it was running.
					if (mCurrentItem == null) {
						// download was cancelled, the file may be incomplete
						mContext.deleteFile(text);
					} else {
						addFileToCache(text);
					}
				} else {
					if (mCurrentItem != null) {
						Log.w(TAG, mCurrentItem.mUrl);
					}
					conn.disconnect();
					throw new Exception("bad http response: " + conn.getResponseMessage() + " "
							+ conn.getResponseCode());
				}

				conn.disconnect();
			} else {
				// disconnect from http server
				conn.disconnect();
			}
		}
	}

	/**
	 * The name is returned even if the entry has expired, and getFile and getFileOrNull rely on it
	 * without checking expiry.
	 */
	public String cacheFileFromUrl(String url) {
		Descriptor cacheDescriptor = fileDescriptorFromUrl(url);

		if (cacheDescriptor != null) {
			return cacheDescriptor.toString();
		} else {
			return null;
		}
	}

	public boolean isUrlCached(String url) {
		String urlHash = crc32(url);
		boolean isUrlInCache = false;

		if (mCacheFiles.containsKey(urlHash) == true) {
			Descriptor cacheDescriptor = new Descriptor();
			cacheDescriptor.initialiseFromFileName(mCacheFiles.get(urlHash));

			if (cacheDescriptor.hasExpired() == false) {
				isUrlInCache = true;
			}			
		}
		
		return isUrlInCache;
	}

	public Descriptor fileDescriptorFromUrl(String url) {
		Descriptor cacheFile = null;
		String urlHash = crc32(url);

		if (mCacheFiles != null) {
			if (mCacheFiles.containsKey(urlHash) == true) {
				String filename = mCacheFiles.get(urlHash);

				cacheFile = new Descriptor();
				cacheFile.initialiseFromFileName(filename);
			}
		}

		return cacheFile;
	}

	public FileInputStream getFile(String url) throws FileNotFoundException {
		String cachedFileName = cacheFileFromUrl(url);
		FileInputStream fileInputStream = null;

		// try to open the cache file
		if (cachedFileName == null) {
			throw new FileNotFoundException();
		} else {
			fileInputStream = mContext.openFileInput(cachedFileName);
		}

		return fileInputStream;
	}

	public FileInputStream getFileOrNull(String url) throws FileNotFoundException {
		String cachedFileName = cacheFileFromUrl(url);
		FileInputStream fileInputStream = null;

		// try to open the cache file
		if (cachedFileName != null) {
			fileInputStream = mContext.openFileInput(cachedFileName);
		}

		return fileInputStream;
	}

	public interface Observer {
		public void handleFileCacheError(String url, Exception e);

		public void handleFileCached(String url);

		public void handleProgress(String url, int progress);
	}

	/**
	 * The new expiry is written into the file name by renaming, and the map entry for the same key
	 * is replaced.
	 */
	public boolean overrideCachedFileTimeout(String url, long timeout) {
		String urlHash = crc32(url);
		boolean uriFound = false;

		if (mCacheFiles.containsKey(urlHash) == true) {
			Log.d(TAG, "setCachedFileTimeout: file found in cache");

			Descriptor cacheDescriptor = new Descriptor();
			cacheDescriptor.initialiseFromFileName(mCacheFiles.get(urlHash));

			Descriptor newDescriptor = new Descriptor();
			Date date = new Date();

			newDescriptor.initialiseFromFileName(mCacheFiles.get(urlHash));
			newDescriptor.setCacheExpiry(date.getTime() - newDescriptor.getCacheTime() + timeout);

			// rename file
			File cached = new File(mContext.getFilesDir(), cacheDescriptor.toString());
			File recached = new File(mContext.getFilesDir(), newDescriptor.toString());
			cached.renameTo(recached);
			addFileToCache(newDescriptor.toString());

			uriFound = true;
		} else {

			Log.d(TAG, "setCachedFileTimeout: file not found");
		}

		return uriFound;
	}

	// cache queue items
	public class Item implements Observer {
		private static final String TAG = "FileCache.Item";
		public Observer mCallback = null;
		public String mUrl = null;

		public Item (String url) {
			mUrl = url;
		}

		public Item(String url, Observer callback) {
			mCallback = callback;
			mUrl = url;
		}

		public void handleFileCached(String url) {
			if (mCallback != null) {
				try {
					mCallback.handleFileCached(url);
				} catch (Exception e) {
					Log.e(TAG, "handleFileObjectCached", e);
				}
			}

		}

		public void handleFileCacheError(String url, Exception exception) {
			if (mCallback != null) {
				try {
					mCallback.handleFileCacheError(url, exception);
				} catch (Exception e) {
					Log.e(TAG, "handleFileObjectCacheError", e);
				}
			}

		}

		public void handleProgress(String url, int progress) {
			if (mCallback != null) {
				try {
					mCallback.handleProgress(url, progress);
				} catch (Exception e) {
					Log.e(TAG, "handleDownloadProgress", e);
				}
			}
		}

		public String getUrl() {
			return mUrl;
		}
	}

	// describes a cached file by its file name: crc32 of url, hash, cache time and expiry
	public class Descriptor {
		static final String CACHE_DEFAULT_HASH = "0000000-0000-00000000";
		static final String CACHE_FILE_EXTENSION = ".cache";
		private String mCrc32Name;
		private String mHash;

		// time needs to be in ms for Date
		private Long mCacheTime;
		private Long mCacheExpiry;

		/**
		 * Each field ends at a '.', so "123.abc.1000.5000.cache" gives name 123, hash abc, time
		 * 1000 and expiry 5000. Fields that are absent keep their reset() values, and a '.' inside
		 * any field shifts all later fields.
		 */
		public void initialiseFromFileName(String fileName) {
			reset();

			int prevPosition = 0;
			int currentPosition = 0;
			int sep = 0;

			// loop through looking for period
			// once found assign one of 4 values to set:
			// internal filename, hash, time or expiry time
			while ((currentPosition = fileName.indexOf('.', prevPosition)) != -1) {
				switch (sep) {
				case 0:
					mCrc32Name = fileName.substring(prevPosition, currentPosition);
					break;
				case 1:
					mHash = fileName.substring(prevPosition, currentPosition);
					break;
				case 2:
					mCacheTime = Long.parseLong(fileName.substring(prevPosition, currentPosition));
					break;
				case 3:
					mCacheExpiry = Long.parseLong(fileName.substring(prevPosition,
							currentPosition));
					break;
				}

				prevPosition = currentPosition + 1;
				sep++;
			}
		}

		public void initialiseFromUrl(String url) {
			reset();
			mCrc32Name = crc32(url);
		}

		public void reset() {
			mCrc32Name = "";
			mHash = "0";

			Date date = new Date();
			mCacheTime = date.getTime();
			mCacheExpiry = DEFAULT_CACHE_EXPIRY;
		}

		public String getMd5Name() {
			return mCrc32Name;
		}

		public void setmCrc32Name(String md5Name) {
			mCrc32Name = md5Name;
		}

		public String getHash() {
			return mHash;
		}

		public void setHash(String hash) {
			if (hash == null) {
				mHash = CACHE_DEFAULT_HASH;
			} else if (hash.contains("/")) {
				// strip "/" so the hash can be part of a file name
				mHash = hash.replaceAll("/", "");
			} else {
				mHash = hash;
			}

		}

		public Long getCacheTime() {
			return mCacheTime;
		}

		public void setCacheTime(Long cacheTime) {
			this.mCacheTime = cacheTime;
		}

		public Long getCacheExpiry() {
			return mCacheExpiry;
		}

		public void setCacheExpiry(Long cacheTimeOut) {
			this.mCacheExpiry = cacheTimeOut;
		}

		public boolean matchesUrl(String url) {
			String crc32Name = crc32(url);

			if (mCrc32Name.equals(crc32Name)) {
				return true;
			} else {
				return false;
			}
		}

		public boolean matchesHash(String hash) {
			if (mHash.equals(hash)) {
				return true;
			} else {
				return false;
			}
		}

		public String toString() {
			String fileName = mCrc32Name + "." + mHash + "." + mCacheTime + "." + mCacheExpiry
					+ CACHE_FILE_EXTENSION;

			return fileName;
		}

		/**
		 * The expiry is relative to the cache time, both in milliseconds. With time 1000 and
		 * expiry 5000 the file counts as expired after 6000.
		 */
		public boolean hasExpired() {
			boolean expired = false;

			Date now = new Date();
			Date expiry = new Date();
			expiry.setTime(mCacheTime + mCacheExpiry);

			if (now.after(expiry) == true) {
				expired = true;
			}

			return expired;
		}

		public boolean isCacheFile(String filename) {
			if (filename.endsWith(CACHE_FILE_EXTENSION)) {
				return true;
			} else {
				return false;
			}
		}

		public boolean hasHash() {
			if (mHash == null || mHash.equals(CACHE_DEFAULT_HASH)) {
				return false;
			} else {
				return true;
			}
		}
	}

}
