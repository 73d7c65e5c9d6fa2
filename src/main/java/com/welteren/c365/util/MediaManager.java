/*
 * Stores camera media on external storage. recordPrepare builds a timestamped .mp4 name under the
 * videos folder and opens the native MP4 writer, saveRecord feeds it frames and saveRecordOver
 * closes it, so the calls must come in that order. The two screenshot methods compress a Bitmap to
 * JPEG under the screenshot folder and register the file with the MediaStore. The query methods
 * list the videos folder and parse the device ID, channel, timestamp and device name back out of
 * the file names that recordPrepare builds, then sort them newest first.
 */
package com.welteren.c365.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.model.VideoFileModel;
import com.seuic.jni.AppCameraShooting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaManager
{
  private static final String TAG = "MediaManager";
  
  /**
   * The paths are built once, when the class loads, from the external storage root.
   * SCREEN_SHOT_PATH and RECORD_VIDEO_PATH end in "/", which the query methods and delSelectVideo
   * rely on when they append a bare file name.
   */
  private static final String BASE_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

  private static final String IMAGE_TYPE = ".jpg";
  /**默认的截屏文件存储路径*/
  public static final String SCREEN_SHOT_PATH = BASE_STORAGE_PATH + "/p2pviewcam/screenshot/";

  private static final String VIDEO_TYPE = ".mp4";
  /**默认的录像文件存储路径*/
  public static final String RECORD_VIDEO_PATH = BASE_STORAGE_PATH + "/p2pviewcam/videos/";

  public static final String ALBUM_PATH = BASE_STORAGE_PATH + "/DCIM/Camera/";
  
  /**
   * 获取媒体文件存储父路径，目录不存在时创建
   * 
   * @return String -- 返回父路径
   */
  private static String getParentPath(String executor)
  {
    // Creates any missing folders. The result of mkdirs is not checked, so the path is returned
    // even if creation fails. The returned path has no trailing "/", which is why callers add one.
    File file = new File(executor);
    if (!file.exists())
    {
      file.mkdirs();
    }
    return file.getAbsolutePath();
  }
  
  /**
   * 准备录像
   * @param did -- 设备的ID
   * @param channel -- 视频Channel（从0开始）
   * @param bmpWidth -- 视频宽度
   * @param bmpHeight -- 视频高度
   * @return  返回设备id+时间戳+channel+".mp4";
   */
  public static String recordPrepare(String did, int channel, int bmpWidth, int bmpHeight,String mName)
  {
    // The method returns only the bare name in filePath. delSelectVideo and the query methods
    // resolve such names against RECORD_VIDEO_PATH.
    String videoName = getParentPath(RECORD_VIDEO_PATH);
    String fileName = "";
    String filePath="";
    if(did.startsWith("p6s---")){
      // For IDs that start with "p6s---", colons become dashes, so no colon reaches the file name.
      did=did.replace(":","-");
       // The name is the ID, "_", a timestamp, "_CH_", the channel plus one, "_deviceName", the
       // name and ".mp4". For example, did "dev1", channel 0 and mName "Cam" give
       // "dev1_T_CH_1_deviceNameCam.mp4", where T is getFormatTime1(). The query methods split
       // names on these markers.
       filePath=did + "_" + TimeUtils.getFormatTime1() + "_" + "CH_" + (channel + 1)+"_deviceName"+mName+VIDEO_TYPE;
       fileName = videoName + "/" + filePath; //以当前时间给视频文件命名

    }else{

       filePath=did + "_" + TimeUtils.getFormatTime1() + "_" + "CH_" + (channel + 1)+"_deviceName"+mName+VIDEO_TYPE;
       fileName = videoName + "/" + filePath; //以当前时间给视频文件命名
    }

    // Opens the native writer at the full path. The class keeps no writer state of its own, so
    // saveRecord and saveRecordOver act on whatever this call opened.
    AppCameraShooting.mp4init(fileName, 1, bmpWidth, bmpHeight, 90000, 10); //初始化视频合成器
    return filePath;
  }
  
  /**
   * 结束录像
   */
  public static void saveRecordOver()
  {
    // Closes the writer that the latest recordPrepare opened.
    AppCameraShooting.mp4close();
  }
  
  /**
   * 执行录像操作
   * @param data -- 视频帧数据
   * @param dataSize -- 视频帧数据的大小
   * @param isKeyFrame -- 是否为关键帧：1-是，0-不是
   */
  public static void saveRecord(byte[] data, int dataSize, int isKeyFrame)
  {
    // Appends one frame to the file opened by recordPrepare; call it only before saveRecordOver.
    AppCameraShooting.mp4packVideo(data, dataSize, isKeyFrame); //开始录像
  }
  
  /**
   * 执行截屏操作
   * @param context  Context
   * @param did      设备id
   * @param channel  第几路视频
   * @param bitmap   图片数据
   * @return 返回截屏操作执行结果：true-执行成功、false-执行失败
   */
  @SuppressWarnings("resource")
  public static boolean saveScreenShot(Context context, String did, int channel, Bitmap bitmap,String mickName)
  {
    // A null bitmap returns false before any folder or file is created.
    if (null == bitmap)
    {
      return false;
    }

    String imageName = getParentPath(SCREEN_SHOT_PATH);
    // Same layout as video names, but with the "_imageName" marker and ".jpg", e.g.
    // "dev1_T_CH_2_imageNameCam.jpg" for channel 1.
    String fileName = imageName + "/" + did + "_" + TimeUtils.getFormatTime1() + "_CH_" + (channel + 1)+"_imageName"+mickName+IMAGE_TYPE;
    LogManager.i(TAG, "screenShot image path->" + fileName);
    FileOutputStream outStream = null;
    try
    {
      outStream = new FileOutputStream(fileName);
      // Writes the bitmap as a JPEG at quality 100.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
      outStream.flush();
      outStream.close();
    }
    catch (Exception e)
    {
      Log.e(TAG, e.toString(), e);
      // Any failure to open, compress or flush returns false, and the gallery insert below is
      // skipped.
      return false;
    }
    finally
    {
      // Runs on both paths, so the stream is released even when compress or flush throws.
      if (null != outStream)
      {
        try
        {
          outStream.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    // 其次把文件插入到系统图库
    File file = new File(fileName);
    // Registers the saved file with the MediaStore by its DATA path so that it shows in the
    // gallery. The result of insert is not checked, so true is returned once the file has been
    // written.
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
    context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

    return true;
  }


  /**
   * 查询所有录像
   */
  public static List<VideoFileModel> queryForAllVideo()
  {
    // Collects only names ending in ".mp4" in RECORD_VIDEO_PATH. If the folder is missing, list
    // returns null and the empty list is returned.
    List<VideoFileModel> videoFileModels = new ArrayList<VideoFileModel>();
    FilenameFilter fileFilter = new FilenameFilter()
    {
      @Override
      public boolean accept(File dir, String filename)
      {
        return filename.endsWith(VIDEO_TYPE);
      }
    };
    File dirs = new File(RECORD_VIDEO_PATH);
    String[] videoArr = dirs.list(fileFilter);
    if(videoArr!=null&&videoArr.length>0){
      for (int i = 0; i < videoArr.length; i++)
      {
        VideoFileModel videoFileModel = new VideoFileModel();
        videoFileModel.setFileName(videoArr[i]);
        // Each bare name is resolved against RECORD_VIDEO_PATH, which already ends in "/".
        videoFileModel.setLastModified(new File(RECORD_VIDEO_PATH + videoArr[i]).lastModified()); //文件最后修改时间
        LogManager.i(TAG, "Cur file path->" + videoArr[i] + ", " + new File(RECORD_VIDEO_PATH + videoArr[i]).lastModified());
        videoFileModel.setSize(getFileSize(new File(RECORD_VIDEO_PATH + videoArr[i])));
        // The device ID is the text before the first "_": "dev1_T_CH_2_deviceNameCam.mp4" gives
        // "dev1".
        String did = videoArr[i].substring(0, videoArr[i].indexOf("_"));
        videoFileModel.setDid(did); //设备ID
        // The channel is the text after "_CH_" up to "_deviceName", or up to the first "." for
        // names without that marker. The example above gives "2", which is the 1-based channel.
        String channel = videoArr[i].substring(videoArr[i].indexOf("_CH_") + 4, videoArr[i].contains("_deviceName") ? videoArr[i].indexOf("_deviceName") : videoArr[i].indexOf("."));
        videoFileModel.setChannel(channel); //设备视频ID
        // The timestamp is taken from after the first "_" up to the first "_CH_" marker.
        String time = TimeUtils.formatP6SToMillsByString(videoArr[i].substring(videoArr[i].indexOf("_") + 1, videoArr[i].indexOf("_CH_")));//文件创建时间
        videoFileModel.setFileTime(time);

        videoFileModels.add(videoFileModel);
      }
      //排序
      Collections.sort(videoFileModels, new FileComparatorUp());
    }

    return videoFileModels;
  }


  /**
   * 查询所有录像 根据设备分组
   */
  public static List<VideoFileModel> queryForAllVideoByDevice()
  {
    // Builds lighter models holding only lastModified, the device ID and, when present, the device
    // name, so the list can be grouped by device.
    List<VideoFileModel> videoFileModels = new ArrayList<VideoFileModel>();
    FilenameFilter fileFilter = new FilenameFilter()
    {
      @Override
      public boolean accept(File dir, String filename)
      {
        return filename.endsWith(VIDEO_TYPE);
      }
    };
    File dirs = new File(RECORD_VIDEO_PATH);
    String[] videoArr = dirs.list(fileFilter);
    if(videoArr!=null&&videoArr.length>0){
      for (int i = 0; i < videoArr.length; i++)
      {
        VideoFileModel videoFileModel = new VideoFileModel();
        videoFileModel.setLastModified(new File(RECORD_VIDEO_PATH + videoArr[i]).lastModified()); //文件最后修改时间
        String did = videoArr[i].substring(0, videoArr[i].indexOf("_"));
        videoFileModel.setDid(did); //设备ID
        boolean flag=videoArr[i].contains("_deviceName");
        if(flag){//包含有设备名称
          // The +11 skips the 11 characters of "_deviceName" after the last "_", and the name ends
          // at the last ".". "dev1_T_CH_2_deviceNameCam.mp4" gives "Cam". This holds only when the
          // device name has no "_" of its own.
          String dName=videoArr[i].substring(videoArr[i].lastIndexOf("_")+11,videoArr[i].lastIndexOf("."));//获取设备名称
          videoFileModel.setDeviceName(dName);
        }

        videoFileModels.add(videoFileModel);
      }
      //排序
      Collections.sort(videoFileModels, new FileComparatorUp());
    }

    return videoFileModels;
  }

  /**文件排序*/
  public static class FileComparatorUp implements Comparator<VideoFileModel>
  {
    @Override
    public int compare(VideoFileModel file1, VideoFileModel file2)
    {
      // Sorts in descending order of lastModified, so the newest comes first. For times 100 and
      // 200, file1 gets 1 and is placed after file2.
      if (file1.getLastModified() < file2.getLastModified())
      {
        return 1;
      }
      else if (file1.getLastModified() > file2.getLastModified())
      {
        return -1;
      }
      else
      {
        return 0;
      }
    }
  }

  /**
   * 删除录像
   */
  public static void delSelectVideo(String path)
  {
    // path is a bare file name relative to RECORD_VIDEO_PATH. The result of delete is ignored.
    new File(RECORD_VIDEO_PATH + path).delete();
  }

  /**格式化文件大小*/
  private static String getFileSize(File f)
  {
    long size = 0;
    InputStream fis = null;
    // "0K" stays as the result when the file cannot be opened or read.
    String strSize = "0K";
    try
    {
      fis = new FileInputStream(f);
      size = fis.available();

      // The byte count is divided by 1024 with integer truncation, so 5120 bytes give "<size
      // label>:5K" and anything under 1024 gives 0K. The label comes from R.string.size.
      strSize = String.format("%s:%dK", MyApplication.app.getResources().getString(R.string.size), size / 1024);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (fis != null)
      {
        try
        {
          fis.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    return strSize;
  }

  /**
   * 执行截屏操作
   * @param context  Context
   * @param did      设备id
   * @param channel  第几路视频
   * @param bitmap   图片数据
   * @return 返回截屏操作执行结果：true-执行成功、false-执行失败
   */
  @SuppressWarnings("resource")
  public static boolean saveScreenShotByVideo(Context context, String did, int channel, Bitmap bitmap,String fileNames)
  {
    // Works like saveScreenShot, including the null check, the false on write failure and the
    // gallery insert. Only the name marker differs.
    if (null == bitmap)
    {
      return false;
    }

    String imageName = getParentPath(SCREEN_SHOT_PATH);
    // Uses "_video_" plus fileNames in place of "_imageName", e.g. "dev1_T_CH_1_video_clip.jpg"
    // for channel 0 and fileNames "clip".
    String fileName = imageName + "/" + did + "_" + TimeUtils.getFormatTime1() + "_CH_" + (channel + 1)+"_video_"+fileNames+IMAGE_TYPE;
    LogManager.i(TAG, "screenShot image path->" + fileName);
    FileOutputStream outStream = null;
    try
    {
      outStream = new FileOutputStream(fileName);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
      outStream.flush();
      outStream.close();
    }
    catch (Exception e)
    {
      Log.e(TAG, e.toString(), e);
      return false;
    }
    finally
    {
      if (null != outStream)
      {
        try
        {
          outStream.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    // 其次把文件插入到系统图库
    File file = new File(fileName);
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
    context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

    return true;
  }




}
