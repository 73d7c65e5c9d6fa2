/*
 * Declares Java entry points into a native library, along with integer codes naming the results
 * its calls return. Every method is static and native, so there is no Java state; the static block
 * binds the library when the class is first initialized. If that binding fails, the error is only
 * printed. The class still initializes, but the first native method called will throw
 * UnsatisfiedLinkError. Error codes are 0 for no error and negative numbers for every named
 * failure.
 */
package com.torbemex.ndt;

public class NDT_API {
	
	/**
	 * Every failure code defined here is negative, so a result below 0 is one of them or another
	 * error.
	 */
	public static final int NDT_ERROR_NoError				= 0;
	public static final int NDT_ERROR_AlreadyInitialized 		= -1;
	public static final int NDT_ERROR_NotInitialized			= -2;
	public static final int NDT_ERROR_TimeOut				= -3;

	public static final int NDT_ERROR_ScketCreateFailed		= -4;
	public static final int NDT_ERROR_ScketBindFailed			= -5;
	public static final int NDT_ERROR_HostResolveFailed		= -6;
	public static final int NDT_ERROR_ThreadCreateFailed		= -7;
	public static final int NDT_ERROR_MemoryAllocFailed		= -8;
	public static final int NDT_ERROR_NotEnoughBufferSize		= -9;
	public static final int NDT_ERROR_InvalidInitString		= -10;
	public static final int NDT_ERROR_InvalidAES128Key		= -11;
	public static final int NDT_ERROR_InvalidDataOrSize		= -12;
	public static final int NDT_ERROR_InvalidDID				= -13;
	public static final int NDT_ERROR_InvalidNDTLicense		= -14;
	public static final int NDT_ERROR_InvalidHandle			= -15;
	public static final int NDT_ERROR_ExceedMaxDeviceHandle	= -16;
	public static final int NDT_ERROR_ExceedMaxClientHandle	= -17;
	public static final int NDT_ERROR_NetworkDetectRunning		= -18;
	public static final int NDT_ERROR_SendToRunning			= -19;
	public static final int NDT_ERROR_RecvRunning				= -20;
	public static final int NDT_ERROR_RecvFromRunning			= -21;
	public static final int NDT_ERROR_SendBackRunning			= -22;
	public static final int NDT_ERROR_DeviceNotOnRecv			= -23;
	public static final int NDT_ERROR_ClientNotOnRecvFrom		= -24;

	public static final int NDT_ERROR_NoAckFromCS				= -25;
	public static final int NDT_ERROR_NoAckFromPushServer	= -26;
	public static final int NDT_ERROR_NoAckFromDevice			= -27;
	public static final int NDT_ERROR_NoAckFromClient			= -28;
	public static final int NDT_ERROR_NoPushServerKnowDevice	= -29;
	public static final int NDT_ERROR_NoPushServerKnowClient	= -30;
	public static final int NDT_ERROR_UserBreak				= -31;

	public static final int NDT_ERROR_SendToNotRunning		= -32;
	public static final int NDT_ERROR_RecvNotRunning			= -33;
	public static final int NDT_ERROR_RecvFromNotRunning		= -34;
	public static final int NDT_ERROR_SendBackNotRunning		= -35;
	public static final int NDT_ERROR_RemoteHandleClosed		= -36;

	/**
	 * These two sit apart from the run -1 to -36, so code that checks error ranges cannot assume
	 * the codes are contiguous.
	 */
	public static final int NDT_ERROR_InvalidParameter		= -100;
	public static final int NDT_ERROR_FAESupportNeeded		= -99;
    
	// Init                                                                                         
	public static native int NDT_PPCS_Initialize(String initStr,     
			               int maxHandle, String pNDTLicense, String localInfo);      // Initialize internal resources
	public static native String NDT_PPCS_GetAPIVersion(int[] nVer);           // Get the version of NDT Platform API.
	public static native int NDT_PPCS_NetworkDetect(st_NDT_NetInfo pNDI,int nMaxDetectTime); 
	public static native int NDT_PPCS_DeInitialize();                                        

	
	// SendTo SendTo_Break RecvFrom RecvFrom_Break
	public static native int NDT_PPCS_SendTo(String did, byte[]  pData, int size, int wantedTime); // Device sends data to client.                                                      
	public static native int NDT_PPCS_SendTo_Break(String did);                              // Break NDT_PPCS_SendTo.                                                            
	/**
	 * pSize is an int array rather than an int, so a value the native side writes into it is
	 * visible to the caller after the call returns.
	 */
	public static native int NDT_PPCS_RecvFrom(int clientHandle, byte[] pData, int[] pSize, int wantedTime); // Device receives data from client.                                                    
	public static native int NDT_PPCS_RecvFrom_Break(int clientHandle);                      // Break NDT_PPCS_RecvFrom                                                                

	// SendBack SendBack_Break Recv Recv_Break
	public static native int NDT_PPCS_SendBack(int clientHandle, byte[] pData, int size, int wantedTime); // Device sends data back to client.        
	public static native int NDT_PPCS_SendBack_Break(int clientHandle); // Device break sending back data to client.                                           
	/**
	 * pSize is an array here too, for the same reason as in NDT_PPCS_RecvFrom.
	 */
	public static native int NDT_PPCS_Recv(byte[] pData, int[] pSize, int nRecvId, int wantedTime); // Client receives data from device                                   
	public static native int NDT_PPCS_Recv_Break();                                        

	// Close CloseHandle
	public static native int NDT_PPCS_CloseHandle(int clientHandle);      // Close a client handle                                         

	public static native int NDT_PPCS_SendToByServer(String did, byte[] pData,
			               int size, int nWantedTime, String pServerHost, String pServerType);
	
	
	
	static {                                                                                        
        // Runs once, when the class is first initialized, before any native method can be called.
        try {                                                                                       
            // The name is mapped to the platform's file name for a shared library, such as lib
            // prefix and .so suffix on Android.
            System.loadLibrary("NDT_API_PPCS"); 
        } catch( UnsatisfiedLinkError ule ) {                                                       
            // The error is only printed to standard output and not rethrown, so initialization
            // completes; any later native call then fails with UnsatisfiedLinkError.
            System.out.println("!!!!! loadLibrary(NDT_API_PPCS), Error:" + ule.getMessage());                               
        }                                                                                           
    }                                                                                               
	
	

}
