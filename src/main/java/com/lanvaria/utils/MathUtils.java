/*
 * Static helpers for screen geometry and for binary encoding. The geometry methods work in Android
 * screen coordinates, where y grows downward. getRadian gives the direction from a centre point to
 * another point, getBorderPoint walks a fixed distance along that direction, and getAngleCouvert
 * turns such a radian into whole degrees. The byte methods write and read primitives
 * little-endian, low byte first, and each getBytes overload has a reader (getShort, getInt,
 * getLong and so on) that rebuilds the value. Float and double go through their IEEE 754 bit
 * patterns. No state is kept between calls.
 */
package com.lanvaria.utils;

import android.content.Context;
import android.graphics.Point;

import java.nio.charset.Charset;
import java.util.Arrays;

/**  
 * 类说明：距离工具类
 */

public class MathUtils {
	
	/** 
     * 两个点的长度
     *  
     */  
    public static int getLength(float x1, float y1,float x2, float y2) {  
          
        // Truncates toward zero rather than rounding, so a distance of 4.9 comes back as 4.
        // Argument order does not matter because each difference is squared.
        return (int)Math.sqrt(Math.pow(x1-x2, 2)+Math.pow(y1-y2, 2)) ;  
          
    }
	
	/** 
     * 两个点的长度
     *  
     */  
    public static int getLength(Point p1,Point p2) {  
          
        // Point coordinates are ints, so they widen to float before reaching the float overload.
        return getLength(p1.x, p1.y,p2.x,p2.y) ;  
          
    }
	
	
	/** 
     * 根据角度计算边界上的点
     *  
     */  
    public static Point getBorderPoint(Point corePoint,Point point,int length){
        // Worked case: centre (100,100), point (100,50), length 20. The point lies straight up on
        // screen, so the radian is -π/2, cos is 0 and sin is -1, giving (100,80). That is the spot
        // 20 away from the centre on the line toward the second point; each coordinate is
        // truncated by its int cast.
        float radian = getRadian(corePoint,point);

        int x1=(int)(corePoint.x+(length*Math.cos(radian)));
        int y1=(int)(corePoint.y+(length*Math.sin(radian)));
        
        return new Point(x1, y1);
    }
	
	/** 
     * 根据两个点获取线条弧度
     *  
     */  
    public static float getRadian(Point corePoint,Point point) {
    	
    	// lenB is the vertical offset with its sign flipped, so positive means above the centre on
    	// screen. Only its square is used in the acos below, so its sign plays no part there.
    	float lenA = point.x - corePoint.x;  
        float lenB = corePoint.y - point.y;  
        // 根据参数计算新位置的点的角度  
        float radian = (float) Math.acos(lenA / (float) Math.sqrt(lenA * lenA + lenB * lenB));  
        // acos only covers 0..π, so the half-plane is restored here: a point above the centre
        // (smaller y) gets a negative radian. The result equals atan2(point.y - corePoint.y,
        // point.x - corePoint.x), from -π to π. Example: point (50,100) with centre (100,100)
        // gives lenA -50 and acos(-1) = π, and equal y keeps it positive. Two identical points
        // give 0/0, which is NaN.
        radian = radian * (point.y < corePoint.y ? -1 : 1);
        
        return radian;
          
    }
	
	/**
	 * 判断点是否在以center为圆心、radius为半径的圆内
	 * offsetX   点的X坐标
	 * offsetY   点的Y坐标
	 */
	public static boolean inCircle(float offsetX, float offsetY,Point center,int radius) {
		
		// Points on the boundary count as inside because the test is <=. Centre (0,0), radius 5
		// and point (3,4) give length 5 and return true.
		float length = (float) Math.sqrt((offsetX - center.x) * (offsetX - center.x) + (offsetY - center.y) * (offsetY - center.y));
		
		if (length <= radius) {
			
			return true;
			
		} else{
			
			return false;
			
		}
		
	}
	
	/** 
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
     */  
	public static int dip2px(Context context, float dpValue) {   
		
		// density is the display's scale factor, 1.0 at the baseline density.
		final float scale = context.getResources().getDisplayMetrics().density;  
		
		// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values.
		// Density 2.0 and 10.3dp give 20.6 + 0.5 = 21.1, so 21.
		return (int) (dpValue * scale + 0.5f);   
		
	}  

	/** 
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
	 */  
	
	public static int px2dip(Context context, float pxValue) {   
		
		final float scale = context.getResources().getDisplayMetrics().density;  
		
		// The same half-up rounding in the other direction: 45px at density 2.0 gives 22.5 + 0.5 =
		// 23.
		return (int) (pxValue / scale + 0.5f);   
		
	} 
	
	/**
	 * 根据弧度返回对应的角度
	 */
	public static int getAngleCouvert(float rotation) {
		
		// Converts radians to degrees and rounds, so -π/2 gives -90 and π/4 gives 45.
		int angle=(int)Math.round(rotation/Math.PI*180);
		
		// Negative angles, meaning points above the centre in getRadian's convention, become
		// 1..180 by a sign flip. Zero and positive ones become 360 - angle, so 45 gives 315 and 0
		// gives 360, never 0. For input from getRadian, the result is the counter-clockwise angle
		// as seen on screen.
		if(angle<0){
			
			return (-angle);
			
		} else{
			
			return (180-angle)+180;
			
		} 
		
	}
	
	  /*** 
     * 把字节数组指定的位置的子数组拷贝出来 
     * @param bytes 字节数组 
     * @param start 开始位置 
     * @param length 长度 
     * @returns {byte[]} 复制出来的子数组 
     */  
    public static byte[] copy(byte[] bytes, int start, int length) {  
        // A start at or past the end returns null instead of throwing. Otherwise
        // Arrays.copyOfRange always returns exactly length bytes and pads with zeros past the
        // source end, so copy({1,2,3}, 2, 3) gives {3,0,0}. A negative start or length still
        // throws.
        if(start >= bytes.length) return null;  
        return Arrays.copyOfRange(bytes, start, start + length);  
    }  
	
	/** 
     * 将short转化为小端模式byte[].返回长度为2 
     * @param value 
     * @returns {byte[]} 
     */  
    public static byte[] getBytes(short value) {  
        byte[] result = new byte[2];  
        // Low byte first: 0x1234 gives {0x34, 0x12}.
        result[0] = (byte) (value & 0xFF);  
        result[1] = (byte) ((value & 0xFF00) >> 8);  
        return result;  
    }  
      
    /** 
     * 将char转化为小端模式byte[].返回长度为2 
     * @param value 
     * @returns {byte[]} 
     */  
    public static byte[] getBytes(char value) {  
        byte[] result = new byte[2];  
        // The byte cast keeps only the low 8 bits, so no mask is needed.
        result[0] = (byte) value;  
        result[1] = (byte) (value >> 8);  
        return result;  
    }  
  
    /** 
     * 将int转化为小端模式byte[].返回长度为4 
     * @param value 
     * @returns {byte[]} 
     */  
    public static byte[] getBytes(int value) {  
        byte[] result = new byte[4];  
        result[0] = ((byte) (value & 0xFF));  
        result[1] = ((byte) ((value & 0xFF00) >> 8));  
        result[2] = ((byte) ((value & 0xFF0000) >> 16));  
        // The arithmetic shift copies the sign bit into the upper bits, but the byte cast drops
        // them, so -1 still yields 0xFF here.
        result[3] = ((byte) ((value & 0xFF000000) >> 24));  
        return result;  
    }  
  
    /** 
     * 将long转化为小端模式byte[].返回长度为8 
     * @param value 
     * @returns {byte[]} 
     */  
    public static byte[] getBytes(long value) {  
        byte[] result = new byte[8];  
        result[0] = (byte) (value & 0xFF);  
        result[1] = (byte) (value >> 8 & 0xFF);  
        result[2] = (byte) (value >> 16 & 0xFF);  
        result[3] = (byte) (value >> 24 & 0xFF);  
        result[4] = (byte) (value >> 32 & 0xFF);  
        result[5] = (byte) (value >> 40 & 0xFF);  
        result[6] = (byte) (value >> 48 & 0xFF);  
        result[7] = (byte) (value >> 56 & 0xFF);  
        return result;  
    }  
      
    /** 
     * 将浮点型转化为小端模式byte[].返回长度为4 
     * @param value 
     * @returns {byte[]} 
     */  
    public static byte[] getBytes(float value) {  
        // The float's raw bits are encoded as an int, giving 4 bytes. 1.0f has bits 0x3F800000 and
        // comes out as {0x00, 0x00, 0x80, 0x3F}.
        int bits = Float.floatToIntBits(value);  
        return getBytes(bits);  
    }  
  
    /** 
     * 将double类型转化为小端模式byte[]。返回长度为8 
     * @param value 
     * @returns {byte[]} 
     */  
    public static byte[] getBytes(double value) {  
        // Same approach through the 64-bit pattern, giving 8 bytes.
        long bits = Double.doubleToLongBits(value);  
        return getBytes(bits);  
    }  
  
    /** 
     * 将字符串编码成小端模式byte[]。返回长度依赖于字符编码方式 
     * @param str 要编码的字符串 
     * @param charsetName 字符编码方式 
     * @returns {byte[]} 
     */  
    public static byte[] getBytes(String str, String charsetName) {  
        // Byte order here is set by the charset, not by this class. An unknown charset name makes
        // Charset.forName throw.
        return str.getBytes(Charset.forName(charsetName));  
    }  
      
    /** 
     * 将字符串编码成utf-8小端模式的byte[]。返回长度依赖于字符编码方式 
     * @param str 要编码的字符串 
     * @returns {byte[]} 
     */  
    public static byte[] getBytes(String str) {  
        return getBytes(str, "UTF-8");  
    }  
  
    /** 
     * 将byte[]转化为short类型。前提是 byte利以小端模式存储 
     * @param bytes byte数组。长度至少为2 
     * @returns {number} short类型 
     */  
    public static short getShort(byte[] bytes) {  
        // 0xFF & bytes[0] undoes Java's sign extension of the low byte, and bytes[1]<<8 is masked
        // to bits 8-15. {0x34, 0x12} gives 0x1234, and {0xFF, 0xFF} gives -1 after the short cast.
        return (short) (0xFF & bytes[0] | 0xFF00 & bytes[1] << 8);  
    }  
  
    /** 
     * 将byte[]转化为char类型。前提是 byte利以小端模式存储 
     * @param bytes byte数组。长度至少为2 
     * @returns {number} char类型 
     */  
    public static char getChar(byte[] bytes) {  
        return (char) (0xFF & bytes[0] | 0xFF00 & bytes[1] << 8);  
    }   
  
    /** 
     * 将byte[]转化为int类型。前提是 byte利以小端模式存储 
     * @param bytes byte类型。长度至少为4 
     * @returns {number} int类型 
     */  
    public static int getInt(byte[] bytes) {  
        // Only the first four elements are read. Longer arrays are accepted, and shorter ones
        // throw ArrayIndexOutOfBoundsException.
        return 0xFF & bytes[0] | 0xFF00 & bytes[1] << 8 | 0xFF0000 & bytes[2] << 16| 0xFF000000 & bytes[3] << 24;  
    }  
  
    /** 
     * 将byte[]变成 long类型
     * @param bytes  长度为8的 byte数组
     * @returns 返回 long
     */  
    public static long getLong(byte[] bytes){  
        // Each byte is widened to long with sign extension, then masked to its own 8-bit lane
        // before the OR. This stops a byte such as 0x80 from spilling ones into the higher lanes.
        return (0xFF& (long)bytes[0] |   
                0xFF00& (long)bytes[1]<<8|   
                0xFF0000& (long)bytes[2]<<16|  
                0xFF000000L&(long)bytes[3]<<24|  
                0xFF00000000L&(long)bytes[4]<<32|  
                0xFF0000000000L&(long)bytes[5]<<40|  
                0xFF000000000000L&(long)bytes[6]<<48|  
                0xFF00000000000000L&(long)bytes[7]<<56);    
    }  
      
    /** 
     * 将一个长度至少为4的byte数组转换为float 
     * @param bytes 
     */  
    public static float getFloat(byte[] bytes){  
        int bits = getInt(bytes);  
        return Float.intBitsToFloat(bits);  
    }  
      
    /** 
     * 将一个byte数组转化为double 
     * @param bytes 
     */  
    public static double getDouble(byte[] bytes){  
        long bits = getLong(bytes);  
        // Also prints the raw bits to standard output on every call.
        System.out.println(bits);  
        return Double.longBitsToDouble(bits);  
    }   
      
    /** 
     * 将一个byte数组变成 String
     * @param bytes  存储有String 的数组
     * @returns 返回按指定字符集解码的String 
     */  
    public static String getString(byte[] bytes,String characterSet){  
          
        // An unknown charset name throws. Malformed input is replaced by the charset's replacement
        // character rather than failing.
        return new String(bytes,Charset.forName(characterSet));      
    }  
      
    public static String getString(byte[] bytes) {  
        return getString(bytes, "UTF-8");  
    }  
	
	
}
