/*
 * Bitmap helpers. One decodes a raw resource into a Bitmap. The other copies a bitmap onto a new
 * RGB_565 canvas and overlays a grid of a blue centre line, white horizontal bands and red
 * vertical lines.
 */
package com.welteren.opengles.halfspherefisheye.bmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.IOException;
import java.io.InputStream;

public class BmpOper {
	
	/**
	 * 从Raw目录获取Bitmap
	 * @param cx Context
 	 * @param imgId 图片个resourceID
	 * @return Bitmap
	 */
	public static Bitmap getBmpFromRaw(Context cx, int imgId) {
		InputStream is = cx.getResources().openRawResource(imgId);
		Bitmap resBMP = null; 
		// The stream is closed in finally even if decoding throws. decodeStream returns null for
		// data it cannot decode.
		try {
			resBMP = BitmapFactory.decodeStream(is);
		}
		finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		
		return resBMP;
	}
	
	/**
	 * 设置中间横线、24列竖线、上下各六条横线
	 * @param src 需要修饰的图片
	 * @return Bitmap
	 */
	public static Bitmap decorateBmp(Bitmap src) {		
		// 图片宽度
		int w = src.getWidth();
		// 图片高度
		int h = src.getHeight();		
		// 竖线24列
		int colLine = 24;
		// 所切割半边圆格子数
		int halfRowLine = 6;
		// 每格多宽
		float dCol = w / (float) colLine;
		// 每格多高
		float dRow = h / (float) halfRowLine / 2;		
		
		// 创建一个与原图片同样大小的RGB_565空位图
		Bitmap canvasBmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		
		// 创建画笔
		Paint paint = new Paint();
		// 创建画布
		Canvas can = new Canvas(canvasBmp);
		
		// 求画布内加入图片
		can.drawBitmap(src, 0, 0, null);
		// 线宽度 绘制横中线（蓝色）
		paint.setStrokeWidth(0.3f);
		paint.setColor(0xFF0000FF);
		can.drawLine(0, h >> 1, w, h >> 1, paint);
		
		// 线宽 绘制上六条、下六条（白色）
		paint.setStrokeWidth(0.15f);
		paint.setColor(0xFFFFFFFF);
		// Example with h = 960: dRow = 80. White lines sit at y = 0, 80 … 400 from the top and at
		// 960, 880 … 560 from the bottom, leaving a clear band around the blue line at 480.
		for(int i=0; i<halfRowLine; i++) {
			can.drawLine(0, i * dRow, w, i * dRow, paint);
			can.drawLine(0, h - i * dRow, w, h - i * dRow, paint);
		}
		
		// 竖线（红色）
		paint.setColor(0xFFFF0000);
		// The inclusive bound draws 25 lines, so both x = 0 and x = w get one. w = 1920 gives a
		// line every 80 pixels.
		for(int i=0; i<=colLine; i++) {
			can.drawLine(i * dCol, 0, i * dCol, h, paint);
		}	
		
		return canvasBmp;
	}
}
