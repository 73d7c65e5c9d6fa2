/*
 * Handles two kinds of files. An instance records a byte stream: the constructor creates the
 * recording directory and a timestamped file and opens a stream, WriteData appends and counts
 * bytes, and Close ends it. The static helpers keep line-based text files in the app's internal
 * files directory, appending lines, trimming old ones and deleting by prefix; those writers share
 * one static _mutex across all instances and threads.
 */
package com.welteren.c365.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Scanner;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileOperation {
    public static String AlarmFile = "Alarm";
    public static String SubFile = "SUB";

    /**
     * Fair lock shared by the static helpers. It covers appends, rewrites and the reads done by
     * check1000Line and delete2File2; other reads happen outside it.
     */
    private static final Lock _mutex = new ReentrantLock(true);

    /**
     * Root of external storage plus a fixed subfolder; the trailing slash matters because
     * CreateFile appends the file name by plain string concatenation.
     */
    private String filepath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/p2pviewcam/Record/";

    FileOutputStream out = null;
    /**
     * True only if CreateFile succeeded in the constructor; while false, WriteData returns without
     * writing.
     */
    boolean mState = false;
    /**
     * Bytes successfully written by WriteData; as an int it wraps negative after Integer.MAX_VALUE
     * bytes.
     */
    int nFileLen = 0;
    /**
     * Zero-based; the file name shows it plus one, so channel 0 gives _CH01.
     */
    public int nChannel = 0;

    public FileOperation(String uid, int nChannel) {
        LogManager.i(this.getClass(), "filepath =" + filepath);
        // Must be set before CreateFile, because the file name it builds includes this channel.
        this.nChannel = nChannel;
        if (!CreateFile(filepath))
        {
            LogManager.i(this.getClass(), "create file failed");
            mState = false;
        }
        else {
            mState = true;
        }
    }

    /**
     * Creates the directory if needed, then the timestamped file, then opens the stream; returns
     * true only when the stream opened, false when createNewFile or the open throws.
     */
    public boolean CreateFile(String filepath) {
        File file = new File(filepath);
        boolean ret = false;

        if(!file.exists())
            file.mkdirs();

        String filename = filepath + getFileNameWithTime();
        File destfile = new File(filename);

        if(!destfile.exists())
        {
            try {
                destfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return ret;
            }
        }

        if(file.exists())
        {
            try {
                // Opens without append mode, so an existing file of that name is truncated; names
                // go only to the second, so two recorders on one channel started in the same
                // second share one file.
                out = new FileOutputStream(filename);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            if(out != null)
            {
                ret = true;
            }
        }

        return ret;
    }

    public int GetFileLen()
    {
        return nFileLen;
    }

    public void WriteData(byte[] data, int len)
    {
        if(!mState)
            return;
        try {
            // Writes the first len bytes; a len beyond data.length throws
            // IndexOutOfBoundsException, which is not caught here, and on IOException nFileLen is
            // left unchanged.
            out.write(data, 0, len);

            nFileLen += len;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves mState true and out set, so a later WriteData still targets the closed stream and its
     * IOException is only printed.
     */
    public void Close()
    {
            if(out != null)
            {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
    }

    private String getFileNameWithTime()
    {
        Calendar cal = Calendar.getInstance();

        int mYear = cal.get(Calendar.YEAR);
        int mMonth = cal.get(Calendar.MONTH);
        mMonth += 1; // the value is form 0 - 11

        int mDate = cal.get(Calendar.DATE);
        int mHour = cal.get(Calendar.HOUR_OF_DAY);
        int mMinute = cal.get(Calendar.MINUTE);
        int mSecond = cal.get(Calendar.SECOND);

        // Every field is zero-padded to a fixed width, so these names sort lexically in time order
        // and always have the same length.
        String format = "REC_%04d%02d%02d_%02d%02d%02d_CH%02d.264";
        String file = String.format(format, mYear, mMonth, mDate, mHour, mMinute, mSecond, nChannel + 1);
        return file;
    }

    /**
     * First trims the file under the lock. Then, under the lock, it appends data plus a newline
     * and logs it with tag DPS.
     */
    public static void writeToFile(Context context, String filename, String data) {
        // check1000Line takes and releases _mutex on its own, so the lock is free for a moment
        // between trimming and appending.
        check1000Line(context, filename);
        _mutex.lock();
        Log.v("DPS", data);
        data = data + "\n";
        FileWriter out = null;
        try {
            out = new FileWriter(new File(context.getFilesDir(), filename), true);
            out.write(data);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        _mutex.unlock();
    }

    /**
     * Drops every line that starts with deleteStr; an empty deleteStr drops them all. Read, delete
     * and rewrite happen under the lock. If the read fails, data is "" and the file is rewritten
     * empty.
     */
    public static void delete2File2(Context context, String file, String deleteStr) {
        String data = "";
        _mutex.lock();
        try {
            FileReader in = new FileReader(new File(context.getFilesDir(), file));
            BufferedReader br = new BufferedReader(in);
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.startsWith(deleteStr)) {
                    text.append(line);
                    text.append('\n');
                }
            }
            br.close();
            data = text.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // split drops trailing empty strings and yields "" for each blank line, which is written
        // as nothing, so blank lines vanish too; e.g. "a\n\nb\n" becomes "a\nb\n".
        String lines[] = data.split("\n");
        FileWriter out = null;
        File file1 = new File(context.getFilesDir(), file);
        // The file is deleted before reopening in append mode so the rewrite starts from zero
        // length instead of adding after the old content.
        file1.delete();
        try {
            out = new FileWriter(new File(context.getFilesDir(), file), true);
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].length() == 0) {
                    out.write("");
                } else {
                    out.write(lines[i] + "\n");
                }
                out.flush();
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        _mutex.unlock();
    }

    public static void check1000Line(Context context, String FILENAME) {
        _mutex.lock();
        // readFromFile does not lock itself, so holding _mutex here keeps read and rewrite
        // together against the other locked helpers; it also creates the file if missing.
        String data = readFromFile(context, FILENAME);
        String lines[] = data.split("\n");
        if (lines.length > 1000) {
            // drop the oldest 300 lines
            String new_data[] = new String[lines.length - 300];
            System.arraycopy(lines, 300, new_data, 0, new_data.length);
            FileWriter out = null;
            File file1 = new File(context.getFilesDir(), FILENAME);
            file1.delete();
            try {
                out = new FileWriter(new File(context.getFilesDir(), FILENAME), true);
                for (int i = 0; i < new_data.length; i++) {
                    if (new_data[i].length() == 0) {
                        out.write("");
                    } else {
                        out.write(new_data[i] + "\n");
                    }
                    out.flush();
                }
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        _mutex.unlock();

    }

    /**
     * Creates the file first, so a missing file reads as an empty string; each line, the last
     * included, comes back ending in '\n'.
     */
    public static String readFromFile(Context context, String filename) {
        String ret = "";
        createFile(context, filename);
        try {
            FileReader in = new FileReader(new File(context.getFilesDir(), filename));
            BufferedReader br = new BufferedReader(in);
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
            ret = text.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Scans the lines with Scanner and returns the final one without its separator, e.g. "a\nb\n"
     * gives "b"; an empty or missing file gives null. It takes no lock.
     */
    public static String lastLine(Context context, String filename) {
        String line = null;
        createFile(context, filename);
        try {
            Scanner sc = new Scanner(new FileReader(new File(context.getFilesDir(), filename)));
            while (sc.hasNextLine()) {
                line = sc.nextLine();
                if (line == null) {
                    sc.close();
                    return line;
                }
                if (!sc.hasNextLine()) break;
            }
            sc.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return line;
    }

    public static void createFile(Context context, String filename) {
        File file = null;
        file = new File(context.getFilesDir(), filename);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
