/*
 * File helpers that resolve and create per-app storage directories, append timestamped log lines
 * to daily files, download a URL into the app file directory with progress callbacks, hash a file
 * with MD5 and delete files older than a given age. Logging and downloads run as tasks on one
 * shared single-thread executor, so they execute one at a time in submission order, and a long
 * download holds back later log writes. Download results reach the caller only through the
 * DownloadListener callbacks, which run on that worker thread.
 */
package com.syrerex.mob.xiaohua.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UtilFile {

    /**
     * All three callbacks are invoked on the executor thread, not on the thread that called
     * downloadFile.
     */
    public interface DownloadListener {
        public void updateProgress(int progress);
        public void updateFinish();

        public void updateException(Exception ex);
    }

	public static final String DIR_FILE = "file";
	public static final String DIR_IMG = "img";

	public static String getFileDir(Context context) {
		return getCacheFileDir(context, DIR_FILE);
	}

	public static String getImageDir(Context context) {
		return getCacheFileDir(context, DIR_IMG);
	}

	/**
	 * Uses the app-specific external directory when external storage is mounted, otherwise a
	 * subfolder of the internal files dir, and creates it if missing. Any exception is dropped,
	 * and the path is returned even when mkdirs fails.
	 */
	public static String getCacheFileDir(Context context, String sDir) {
		String cachePath = "";
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				cachePath = context.getExternalFilesDir(sDir).getAbsolutePath();
			} else {
				cachePath = context.getFilesDir() + File.separator + sDir;
			}

			File cacheFile = new File(cachePath);
			if (!cacheFile.exists()) {
				cacheFile.mkdirs();
			}
		} catch (Exception ex) {

		}
		return cachePath;
	}

    static ExecutorService threadPool = Executors.newSingleThreadExecutor();
    //保存日志到文件（方便查看日志）
    public static void saveLog(final String tag , final String method ,final String msg) {
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                // When external storage is not mounted, nothing is written and the message is
                // dropped.
                boolean sdCardExist = Environment.getExternalStorageState()
                        .equals(android.os.Environment.MEDIA_MOUNTED);
                if (sdCardExist) {
                    try {
                        //filedir写到外部存储的youshenghuo目录下面
                        File fileDir = new File(Environment.getExternalStorageDirectory()
                                .toString(), "youshenghuo"
                        );
                        if (!fileDir.exists()) {
                            boolean b = fileDir.mkdirs();
                            if (!b) {
                                return;
                            }
                        }
                        // The formatters are created per task; the date pattern gives one file
                        // name per day, so every entry of that day is appended to the same .txt
                        // file.
                        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat SDF_DATE = new SimpleDateFormat("yyyy_MM_dd");

                        // Each entry has the form "time : tag : [method] msg" and ends with CRLF.
                        String text = SDF.format(System.currentTimeMillis()) + " : "+tag+" : [" + method + "] "+msg + "\r\n";
                        String day = SDF_DATE.format(System.currentTimeMillis())+".txt";
                        File file = new File(fileDir, day);
                        FileOutputStream outStream = new FileOutputStream(file,
                                true);
                        // Uses the platform default charset.
                        try {
                            outStream.write(text.getBytes());
                        } finally {
                            outStream.close();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
	
	public static void downloadFile(final Context context, final String httpURL, final String filename, final DownloadListener listener) {
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpURLConnection = null;
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    URL url = new URL(httpURL);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.connect();
                    // Content length is -1 when the server sends none; progress is then not
                    // reported.
                    int length = httpURLConnection.getContentLength();
                    inputStream = httpURLConnection.getInputStream();
                    // Written under a temporary name that replaces an existing file of the same
                    // name only once the whole file is read; a failed download leaves it alone.
                    File fileSD = new File(getFileDir(context), filename + ".tmp");
                    outputStream = new FileOutputStream(fileSD);
                    byte[] buf = new byte[1024];

                    int count = 0;
                    int numRead;
                    while ((numRead = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, numRead);
                        count += numRead;
                        // The float cast keeps the division from truncating to 0; with length 2048
                        // and full 1024-byte reads, progress is 50 after the first read and 100
                        // after the second.
                        int progress = (int) (((float) count / length) * 100);
                        if (listener != null && length > 0) {
                            listener.updateProgress(progress);
                        }
                    }
                    // Closed before the rename so all bytes are written out; the finally block
                    // closes it again, which has no effect on an already closed FileOutputStream.
                    outputStream.close();
                    // The final name is resolved through getFileDir again, which is the same
                    // directory the .tmp file was written to.
                    fileSD.renameTo(new File(getFileDir(context), filename));
                    if (listener != null) {
                        listener.updateFinish();
                    }
                } catch (Exception ex) {
                    if (listener != null) {
                        listener.updateException(ex);
                    }
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                        }
                    }
                    if (httpURLConnection != null) {
                        try {
                            httpURLConnection.disconnect();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
	}

	/**
	 * Only builds the path in the directory used by downloadFile; it does not check that the file
	 * exists.
	 */
	public static File getDownloadFile(Context context, String filename) {
		File fileSD = new File(getFileDir(context), filename);
		return fileSD;
	}

	/**
	 * Returns null when the argument is not a regular file or reading fails. The digest is read as
	 * a positive BigInteger and printed in base 16 without leading zeros, so the result can be
	 * shorter than 32 characters.
	 */
	public static String getFileMD5(File file) {
		String value = null;
		byte[] buffer = new byte[1024];
		int len;
		if (file.isFile()) {
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				InputStream in = new FileInputStream(file);
				try {
					while ((len = in.read(buffer, 0, 1024)) != -1) {
						digest.update(buffer, 0, len);
					}
				} finally {
					in.close();
				}
				BigInteger bigInt = new BigInteger(1, digest.digest());
				value = bigInt.toString(16);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}

    /**清除文件或文件夹下的过期文件
     * @param hours      文件上次修改的时间超过这个时长就删除这个文件
     */
    public static void removeFile(String absolutePath, int hours) {
        File file = new File(absolutePath);
        if (file.exists()) {
            // Computed in long: 24 hours gives 86,400,000 ms, and the 60L keeps large hour counts
            // from overflowing int.
            long mTimeDiff = hours * 60L * 60 * 1000;
            // Directories are walked recursively but never deleted themselves; only plain files
            // whose age exceeds the limit are removed.
            if (file.isDirectory()) {
                File[] files = file.listFiles();//获取所有文件
                if (files != null) {
                    for (File f : files) {
                        // 递归处理每一个文件
                        removeFile(f.getAbsolutePath(),hours);
                    }
                }
            } else {
                long diff = System.currentTimeMillis() - file.lastModified();
                if (diff > mTimeDiff) {
                    file.delete();
					UtilCommon.MyLog("UtilFile","removeFile","delete:" + file.getName() + ",diff:" + diff);
                }
            }
        }
    }
}
