/*
 * Holds the app's shared ERP settings: login fields kept in mutable static strings, a DES key, and
 * the full URL of each ERP web endpoint. Every URL is made by joining ERP_ROOT with a fixed path
 * when the class is first loaded, so none of them can change afterward.
 */
package com.welteren.erp.constants;

public class ErpConstants {
    
    /**
     * Starts as null; nothing in this class gives it a value.
     */
    public static String WELTEREN_APPKEY;
    public static String WELTEREN_USERNAME = "YOUR_USERNAME";
    public static String WELTEREN_PASSWORD = "YOUR_PASSWORD";
    /**
     * Picked once per class load from a random whole number 0 to 9999: for instance Math.random()
     * returning 0.42719 gives 4271 and the id android4271, and each new process gets a fresh one.
     */
    public static String WELTEREN_MID = "android" + (int) (Math.random() * 10000);
    
    
	/**
	 * 密钥
	 */
	public static final String DES_ENCRYPT_DECRYPT_KEY = "YOUR_DES_KEY";
	
	/**
	 * Every endpoint below is built from this root, read once at start from the system property
	 * erp.root (the cloud stand-in's address in runs and tests).
	 */
	public static final String ERP_ROOT = System.getProperty("erp.root", "http://erp.example:8080/p6s");//ERP资源路径
	
	/**
	 * Because these are static final and built from ERP_ROOT at class load, erp.root has to be set
	 * before anything first touches ErpConstants; setting it later changes no URL.
	 */
	public static final String TERMINAL_LOGIN = ERP_ROOT + "/api/mgr/terminal/loginVerify";//登录
	public static final String TERMINAL_REGISTER = ERP_ROOT + "/api/mgr/terminal/register";//注册
	public static final String CHECK_CODE = ERP_ROOT + "/api/mgr/terminal/vcode";//注册验证码**
	public static final String EMAIL_GET_PWD = ERP_ROOT + "/api/mgr/terminal/sendmsg";//通过邮箱找回密码
	public static final String MODIFY_PASSWORD = ERP_ROOT + "/api/mgr/terminal/modifyPwd";//修改密码
	public static final String QUERY_CODE = ERP_ROOT + "/api/mgr/terminal/code";//根据注册用户名，获取到绑定的邮箱和手机**
	public static final String FORGET_PWD_CODE = ERP_ROOT + "/api/mgr/terminal/fcode";//校验身份验证码**
	public static final String MODIFY_PWD_CODE = ERP_ROOT + "/api/mgr/terminal/rcode";//重置密码，校验身份验证码**
	
	public static final String ENTERPRISE_INFO = ERP_ROOT + "/api/mgr/enterprise/info";//获取企业信息
	public static final String ENTERPRISE_VERIFYKEY = ERP_ROOT + "/api/mgr/enterprise/verifyKey";//校验用户
	
	public static final String ADD_DEVICE = ERP_ROOT + "/api/mgr/userDevice/addDevice";//添加设备到用户下
	public static final String ADD_NEW_DEVICE = ERP_ROOT + "/api/mgr/userDevice/addNewDevice";//添加新的设备到用户下
	public static final String ADD_LOCAL_DEVICE = ERP_ROOT + "/api/mgr/localDevice/addDevice";//本地添加设备到用户下
	public static final String REMOVE_DEVICE = ERP_ROOT + "/api/mgr/userDevice/remove";//删除设备用户关系
	public static final String MODIFY_DEVICE = ERP_ROOT + "/api/mgr/userDevice/modify";//修改设备信息
	public static final String FIND_DEVICE_BY_ACCOUNT = ERP_ROOT + "/api/mgr/userDevice/findByAccount";//根据账号查询设备信息
	/**
	 * The net and local status URLs differ only in the userDevice versus localDevice segment,
	 * matching the ADD_DEVICE and ADD_LOCAL_DEVICE pair.
	 */
	public static final String STATISTICS_STATUS_NET = ERP_ROOT + "/api/mgr/userDevice/modifyStatus";//网络方式接收到设备事件消息，通知我们服务器，作出相应处理
	public static final String STATISTICS_STATUS_LOCAL = ERP_ROOT + "/api/mgr/localDevice/modifyStatus";//本地方式接收到设备事件消息，通知我们服务器，作出相应处理
	
	public static final String ADD_GROUP = ERP_ROOT + "/api/mgr/group/addGroup";//添加分组到用户下
	public static final String REMOVE_GROUP = ERP_ROOT + "/api/mgr/group/removeGroup";//删除分组
	public static final String MODIFY_GROUP = ERP_ROOT + "/api/mgr/group/modifyGroup";//修改分组信息
	public static final String FIND_GROUP = ERP_ROOT + "/api/mgr/group/findGroup";//根据用户查询分组信息
	
	public static final String FIND_DEMO_CENTER = ERP_ROOT + "/api/mgr/demo/findDemo";//查询演示中心信息
	public static final String MODIFY_DEMO_CENTER = ERP_ROOT + "/api/mgr/demo/modifyDemo";//修改演示中心
	
	
	
	
}
