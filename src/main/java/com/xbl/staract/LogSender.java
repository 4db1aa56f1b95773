/*
 * Uploads a log file in pieces on its own thread. Each pass reads the next unsent bytes, POSTs
 * them as the form field log, and advances the sent offset only on success, so a failed block is
 * read and sent again. At end of file it waits and polls again. It stops once logLimitSize bytes
 * have gone out or at the first exception.
 */
package com.xbl.staract;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * 日志发送线程：把日志文件中尚未发送的内容分块POST到url_（表单字段log），
 * 共发送log_limit_size字节后结束
 */
public class LogSender extends Thread {
    private final File logFile;
    private String url;
    private int sleepTime, fileEndInterval, blockSize, logLimitSize;
    /**
     * Byte offset in the log file of the first unsent byte, which is also the count of bytes
     * confirmed sent.
     */
    private long sent = 0;
    private boolean success;

    public LogSender(Staract activity) {
        logFile = new File(activity.getFilesDir(), SysConstant.LOG_FILE);
    }

    /**
     * Must be called before start: with logLimitSize still 0, the loop in run never executes.
     */
    public void setParams(String url_, int sleep_time, int file_end_interval,
            int block_size, int log_limit_size) {
        url = url_;
        sleepTime = sleep_time;
        fileEndInterval = file_end_interval;
        blockSize = block_size;
        logLimitSize = log_limit_size;
    }

    @Override
    public void run() {
        SyncHttpClient client = new SyncHttpClient();
        try {
            while (sent < logLimitSize) {
                byte[] block = readBlock();
                if (block.length == 0) {
                    // 已到文件末尾，等待新日志
                    Thread.sleep(fileEndInterval);
                    continue;
                }
                RequestParams params = new RequestParams();
                params.put("log", new String(block, "UTF-8"));
                success = false;
                // SyncHttpClient runs the request and its handler before post returns, so success
                // is settled by the check below.
                client.post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String resp) {
                        success = true;
                    }
                });
                if (success) {
                    sent += block.length;
                }
                Thread.sleep(sleepTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 读取下一块未发送的内容，不把一个UTF-8字符拆到两块里
    private byte[] readBlock() throws Exception {
        long available = logFile.exists() ? logFile.length() - sent : 0;
        int size = (int) Math.min(Math.min(available, blockSize), logLimitSize - sent);
        if (size <= 0) {
            return new byte[0];
        }
        // Reads one byte past size so that the byte after the cut can be checked; at end of file
        // nothing extra is read and the block stays whole.
        byte[] block = new byte[(int) Math.min(size + 1, available)];
        RandomAccessFile raf = new RandomAccessFile(logFile, "r");
        try {
            raf.seek(sent);
            raf.readFully(block);
        } finally {
            raf.close();
        }
        int end = size;
        // With 999 one-byte characters followed by a three-byte one and size 1000, block[1000] is
        // that character's second byte (10xxxxxx), so end drops to 999 and the character starts
        // the next block; if the walk reaches 0, the cut stays at size.
        while (end > 0 && end < block.length && (block[end] & 0xC0) == 0x80) {
            end--;
        }
        return Arrays.copyOf(block, end == 0 ? size : end);
    }
}
