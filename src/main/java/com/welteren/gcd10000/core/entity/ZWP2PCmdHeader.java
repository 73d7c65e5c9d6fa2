package com.welteren.gcd10000.core.entity;

/**
 * Command header of ZWP2P_CMD_HEADER (16) bytes. cmd_code is not set by the constructor and stays
 * 0.
 */
public class ZWP2PCmdHeader {
	public final static int ZWP2P_CMD_HEADER=16;
	int sync_code;      /* 0xFF0001A3 */
	int reseved_w1;
	int reseved_d2;
	int cmd_code;
	int cmd_length;
	
	
	public ZWP2PCmdHeader(){
		sync_code = 0xFF0001A3;
		reseved_w1 = 0;
		reseved_d2 = 0;
		cmd_length = 0;		
	}
	/**
	 * @return 始终为 false
	 */
	
	public Boolean init(byte in_pData[],int in_iDataLength){
		Boolean ret=false;
		if( in_pData != null && ZWP2P_CMD_HEADER == in_pData.length &&
				ZWP2P_CMD_HEADER == in_iDataLength){
		}
		
		return ret;
	}
	
	
	/*****************************************************
	十六进制转为long

	参数：      
		[begin,end]间的数据按十六进制将作为输出
		[0,255]之间
		仅仅支持大端的
		begin:        起始值
	    end:          结束值
	    数组中的每个值作为8位的值

	返回值：
		返回十六进制作10进制的数

	 *****************************************************/
	private int getLong(byte[] in_pData, int begin,int end )
	{
		// Bytes are read big-endian: 0x01,0x02 gives 258. Past four bytes, the earlier ones are
		// shifted out of the int.
		int iLong = 0;
		while(end >= begin)
		{
			iLong <<= 8;
			iLong += in_pData[begin]&0xff;
			begin++;
		}
		return iLong & ~0;
	}

	/*****************************************************
	十进制转为十六进制

	参数：      
		lContent:     输入参数，待转换为16进制的10进制数
		begin:        起始值
	    end:          结束值
	    数组中的每个值作为8位的值
	结果按大端写入 io_pData 的 [begin,end]

	 *****************************************************/
	private void setLong(byte[] io_pData, long lContent, int begin, int end)
	{
		while(end >= begin)
		{
			// Writes from end back to begin, low byte last, so 258 into [0,1] gives 0x01,0x02.
			io_pData[end] = (byte) (lContent % 256);
			lContent >>= 8;
			end--;
		}
	}


	
}
