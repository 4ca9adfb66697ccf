/*
 * Builds and fires the app's HTTP requests, one static method per server operation. Each method
 * packs its arguments into an ordered list of name/value form pairs, adds any fixed fields the
 * endpoint expects, and hands the list to a new HttpTask with one of the endpoint URL constants
 * below, the caller's Handler, an integer request id and three boolean flags, then calls
 * execute(). The URL constants are all built from baseUrl, and the integer ids let one Handler
 * tell apart responses from several request kinds. The only state shared between calls is
 * offlineRequestCount.
 */
package com.fenrimex.jst.net;

import android.content.Context;
import android.os.Handler;

import com.fenrimex.jst.utils.MyLogger;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NetUtils{
	private MyLogger logger = MyLogger.getLogger("NetUtils");
	/**
	 * Every endpoint constant below is formed by string concatenation onto this value at class
	 * initialisation, so changing the host or port here moves every request at once.
	 */
	public static final String baseUrl = "https://app.example:9085";
	public static final String http_upload_file = baseUrl + "/jst/JST/uploadFile.do";
	
	/**
	 * These two URLs, unlike the others, are not final, so any code can reassign them at runtime;
	 * the final constants cannot be reassigned.
	 */
	public static String SELECTURL = baseUrl + "/jst/JST/CustInfoSearch.do";
	public static String MESSAGEURL = baseUrl + "/jst/JST/PayBack.do";
	/**
	 * Each request method below pairs one of these URLs with the matching *_id constant further
	 * down, except where noted at the method.
	 */
	public static final String http_login = baseUrl + "/jst/JST/OprLogin.do";
	public static final String http_getContact = baseUrl + "/jst/JST/GetLinkManInformation.do";
	public static final String http_update = baseUrl + "/jst/JST/updateVersion.do";
	public static final String http_addContact = baseUrl + "/jst/JST/addContact.do";
	public static final String http_deleteContact = baseUrl + "/jst/JST/deleteContact.do";
	public static final String http_updateMessage = baseUrl + "/jst/JST/updateMsgStatus.do";
	public static final String http_getCustomers = baseUrl + "/jst/JST/getCustomerList.do";
	public static final String http_getCustomerPolicy = baseUrl + "/jst/JST/getCustomerRiskconList.do";
	public static final String http_getPolicyDetail = baseUrl + "/jst/JST/getRiskconInfo.do";
	public static final String http_getPublicServiceInfo = baseUrl + "/jst/JST/getPublicServiceInfo.do";
	public static final String http_getRevertPolicy = baseUrl + "/jst/JST/getCallBackRiskconList.do";
	public static final String http_getRevertResult = baseUrl + "/jst/JST/getCallBackInfo.do";
	//任务调度接口  开始
	public static final String http_gettasklist = baseUrl + "/jst/JST/getTaskList.do";
	public static final String http_taskhistorylist = baseUrl + "/jst/JST/getTaskHistoryList.do";
	public static final String http_updatetaskstatus = baseUrl + "/jst/JST/updateTaskStatus.do";
	//任务调度接口  结束
	public static final String http_sendMessage = baseUrl + "/jst/JST/sendMsg.do";
	public static final String http_getOfflineMessage = baseUrl + "/jst/JST/offLineMsg.do";
	/**
	 * The rename, remove and group-member URLs are the same string. The server action is chosen
	 * only by the "type" form field each method adds, not by the path.
	 */
	public static final String http_renameGroup = baseUrl + "/jst/JST/updateGroupInfo.do";
	public static final String http_removeGroup = baseUrl + "/jst/JST/updateGroupInfo.do";
	public static final String http_updateGroupMember = baseUrl + "/jst/JST/updateGroupInfo.do";
	public static final String http_getGroupInfo = baseUrl + "/jst/JST/getGroupInfoById.do";
	
	public static final String http_createGroup = baseUrl + "/jst/JST/createGroup.do";
	public static final String http_search = baseUrl + "/jst/JST/findOprInfoByName.do";
	public static final String http_uploadPhoto = baseUrl + "/jst/JST/UpdateOprPhoto.do";
	public static final String http_updateStatus = baseUrl + "/jst/JST/updateLinkStatus.do";
	/**实增保接口*/
	public static final String http_register = baseUrl + "/jst/JST/register.do";
	
	public static final String http_rod = baseUrl + "/jst/JST/grabTask.do";
	
	public static final String http_revert = baseUrl + "/jst/JST/springRecallReqP17.do";
	
	/**网销业务包**/
	public static final String http_custInfoSearch = baseUrl + "/jst/JST/custInfoSearch.do";
	public static final String http_fycQuery=baseUrl + "/jst/JST/fycQuery.do";
	public static final String http_jobCodeQuery=baseUrl + "/jst/JST/jobCodeQuery.do";
	public static final String http_getWarnListQuery=baseUrl + "/jst/JST/getWarnList.do";
	public static final String http_getWarnInfo=baseUrl + "/jst/JST/getWarnInfo.do";
	public static final String http_closeWarn=baseUrl + "/jst/JST/closeWarn.do";
	public static final String http_getHistoryRecord=baseUrl + "/jst/JST/getHistoryWarnList.do";
	
	
	/**
	 * Request ids passed to HttpTask so the receiving Handler can identify which call a response
	 * belongs to. They run without gaps from 0x00 to 0x22, so each constant is distinct from every
	 * other.
	 */
	public static final int http_login_id = 0x00;
	public static final int http_getContact_id = 0x01;
	public static final int http_sendMessage_id = 0x02;
	public static final int http_getOfflineMessage_id = 0x03;
	public static final int http_update_id = 0x04;
	public static final int http_uploadPhoto_id = 0x05;
	public static final int http_updateStatus_id = 0x06;
	public static final int http_getGroupInfo_id = 0x07;
	public static final int http_createGroup_id = 0x08;
	public static final int http_removeGroup_id = 0x09;
	public static final int http_renameGroup_id = 0x0a;
	public static final int http_updateGroupMember_id = 0x0b;
	public static final int http_search_id = 0x0c;
	public static final int http_addContact_id = 0x0d;
	public static final int http_deleteContact_id = 0x0e;
	public static final int http_updateMessage_id = 0x0f;
	public static final int http_getCustomers_id = 0x10;
	public static final int http_getCustomerPolicy_id = 0x11;
	public static final int http_getPolicyDetail_id = 0x12;
	public static final int http_getPublicServiceInfo_id = 0x13;
	public static final int http_getRevertPolicy_id = 0x14;
	public static final int http_getRevertResult_id = 0x15;
	public static final int http_revert_id = 0x16;
	public static final int http_register_id = 0x17;
	public static final int http_rod_id = 0x18;
	//任务调度接口  开始
	public static final int http_taskhistorylist_id = 0x19;
	public static final int http_gettasklist_id = 0x1a;
	public static final int http_updatetaskstatus_id = 0x1b;
	//任务调度接口  结束
	
	/**网销业务包**/
	public static final int http_custInfoSearch_id = 0x1c;
	public static final int http_fycQuery_id = 0x1d;
	public static final int http_jobCodeQuery_id = 0x1e;
	public static final int http_getWarnListQuery_id = 0x1f;
	public static final int http_getWarnInfo_id = 0x20;
	public static final int http_closeWarn_id = 0x21;
	public static final int http_getHistoryRecord_id = 0x22;
	
	
	/**
	 * Counts calls to getOfflineMessageRequest for the debug print there. It is static and
	 * package-private, so it is shared across every caller for the life of the class, and it is
	 * never reset in this class.
	 */
	static int offlineRequestCount = 0;
	
	/**
	 * Reports under http_closeWarn_id, with flags false, true, false, the same combination used by
	 * the other warn queries below.
	 */
	public static void getcloseWarn(Context context, String oprCode, String taskId, Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oprCode",oprCode));
		params.add(new BasicNameValuePair("taskId",taskId));
		HttpTask httpTask = new HttpTask(context,http_closeWarn,
				params,handler,http_closeWarn_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * Same two fields as getcloseWarn (oprCode then taskId), but sent to the warn-info endpoint
	 * and reported with http_getWarnInfo_id.
	 */
	public static void getWarnInfo(Context context, String oprCode, String taskId, Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oprCode",oprCode));
		params.add(new BasicNameValuePair("taskId",taskId));
		HttpTask httpTask = new HttpTask(context,http_getWarnInfo,
				params,handler,http_getWarnInfo_id,false,true,false);
		httpTask.execute();
	}
	
	
	/**
	 * Sends only the operator code; the list endpoint takes no task id, unlike the warn-info and
	 * close-warn calls.
	 */
	public static void getWarnListQuery(Context context, String oprCode, Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oprCode",oprCode));
		HttpTask httpTask = new HttpTask(context,http_getWarnListQuery,
				params,handler,http_getWarnListQuery_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * Identical in shape to getWarnListQuery, differing only in URL and in the id the Handler
	 * receives.
	 */
	public static void getHistoryRecord(Context context, String oprCode, Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oprCode",oprCode));
		HttpTask httpTask = new HttpTask(context,http_getHistoryRecord,
				params,handler,http_getHistoryRecord_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * The type argument is forwarded unchanged as the "type" field; no value is checked or
	 * defaulted here.
	 */
	public static void  fycQueryRequest(Context context,String type,String empNo, Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type",type));
		params.add(new BasicNameValuePair("empNo",empNo));
		HttpTask httpTask = new HttpTask(context,http_fycQuery,
				params,handler,http_fycQuery_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * Only "empNo" is sent, the same key fycQueryRequest uses for the employee number.
	 */
	public static void  jobCodeQueryRequest(Context context,String empNo, Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("empNo",empNo));
		HttpTask httpTask = new HttpTask(context,http_jobCodeQuery,
				params,handler,http_jobCodeQuery_id,false,true,false);
		httpTask.execute();
	}
	
	
	
	/**
	 * The customerId argument is sent under the key "searchText", not "customerId", so the server
	 * receives it as free search text.
	 */
	public static void custInfoSearchRequest(Context context,String oprId,String customerId, Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oprId",oprId));
		params.add(new BasicNameValuePair("searchText",customerId));
		HttpTask httpTask = new HttpTask(context,http_custInfoSearch,
				params,handler,http_custInfoSearch_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * The literal "123456" is sent as loginSessionId on every call rather than any value passed
	 * in. This variant sets the first flag to true, which only it and getPublicServiceInfo do.
	 */
	public static void getContactRequest(Context context,String userCode, Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code",userCode));
		params.add(new BasicNameValuePair("loginSessionId","123456"));
		HttpTask httpTask = new HttpTask(context,http_getContact,
				params,handler,http_getContact_id,true,true,false);
		httpTask.execute();
	}
	
	/**
	 * Same URL, fields and id as getContactRequest; only the first two HttpTask flags differ
	 * (false, false instead of true, true).
	 */
	public static void getContactRequestNoLoading(Context context,String userCode, Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code",userCode));
		params.add(new BasicNameValuePair("loginSessionId","123456"));
		HttpTask httpTask = new HttpTask(context,http_getContact,
				params,handler,http_getContact_id,false,false,false);
		httpTask.execute();
	}
	
	/**
	 * Same request as getContactRequestNoLoading except the third HttpTask flag is true, the
	 * setting the two send-message methods also use.
	 */
	public static void getContactRequestNoLoadingAndReturnError(Context context,String userCode, Handler handler){
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_code",userCode));
			params.add(new BasicNameValuePair("loginSessionId","123456"));
			HttpTask httpTask = new HttpTask(context,http_getContact,
					params,handler,http_getContact_id,false,false,true);
			httpTask.execute();
	}
	
	/**
	 * The password is placed as plain form field "pwd" in the pair list; any encoding is left to
	 * HttpTask. "Agent" is fixed to "2" here, while loginRequestNoLoading sends "1", so the two
	 * login paths differ on the wire and not just in flags.
	 */
	public static void loginRequest(Context context,String userCode, String password, Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method","login"));
		params.add(new BasicNameValuePair("logId",userCode));
		params.add(new BasicNameValuePair("pwd",password));
		params.add(new BasicNameValuePair("loginSessionId","123456"));
		params.add(new BasicNameValuePair("Agent","2"));
		HttpTask httpTask = new HttpTask(context,http_login,
				params,handler,http_login_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * Seven caller fields are added in a fixed order, oprCode through countyId; none are checked
	 * for null or empty before sending.
	 */
	public static void registerRequest(Context context, String oprCode,String oprName,String sex,String phone,
			String brhId,String cityId,String countyId, Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oprCode",oprCode));
		params.add(new BasicNameValuePair("oprName",oprName));
		params.add(new BasicNameValuePair("sex",sex));
		params.add(new BasicNameValuePair("phone",phone));
		params.add(new BasicNameValuePair("brhId",brhId));
		params.add(new BasicNameValuePair("cityId",cityId));
		params.add(new BasicNameValuePair("countyId",countyId));
		HttpTask httpTask = new HttpTask(context,http_register,
				params,handler,http_register_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * The oprCode argument is sent under the key "user_code", the same key the task-scheduling
	 * requests use.
	 */
	public static void rodRequest(Context context,String oprCode,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code",oprCode));
		HttpTask httpTask = new HttpTask(context,http_rod,
				params,handler,http_rod_id,false,true,false);
		httpTask.execute();
	}
	
	//任务调度接口  开始
	public static void getTaskListRequest(Context context,String oprCode,Handler handler){
		// Sends one field, the operator code under "user_code", and is reported with
		// http_gettasklist_id.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code",oprCode));
		HttpTask httpTask = new HttpTask(context,http_gettasklist,
				params,handler,http_gettasklist_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * Same single-field shape as getTaskListRequest, reported with http_taskhistorylist_id.
	 */
	public static void taskhistorylistRequest(Context context,String oprCode,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code",oprCode));
		HttpTask httpTask = new HttpTask(context,http_taskhistorylist,
				params,handler,http_taskhistorylist_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * Four fields in a fixed order: user_code, bottleId, taskStatus, visitTheWay. The status value
	 * is forwarded as given, without validation.
	 */
	public static void updatetaskstatusRequest(Context context, String oprCode ,String bottleId ,String taskStatus , String visitTheWay, Handler handler) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code",oprCode));
		params.add(new BasicNameValuePair("bottleId",bottleId));
		params.add(new BasicNameValuePair("taskStatus",taskStatus));
		params.add(new BasicNameValuePair("visitTheWay",visitTheWay));
		HttpTask httpTask = new HttpTask(context,http_updatetaskstatus,
				params,handler,http_updatetaskstatus_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * Byte-for-byte the same request as updatetaskstatusRequest, same URL and same id, so the
	 * Handler cannot tell them apart by id; only the second HttpTask flag is false instead of
	 * true.
	 */
	public static void updatetaskstatusRequests(Context context, String oprCode ,String bottleId ,String taskStatus , String visitTheWay, Handler handler) {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_code",oprCode));
			params.add(new BasicNameValuePair("bottleId",bottleId));
			params.add(new BasicNameValuePair("taskStatus",taskStatus));
			params.add(new BasicNameValuePair("visitTheWay",visitTheWay));
			HttpTask httpTask = new HttpTask(context,http_updatetaskstatus,
					params,handler,http_updatetaskstatus_id,false,false,false);
			httpTask.execute();
	}

	
	//任务调度接口  结束
	
	public static void loginRequestNoLoading(Context context,String userCode, String password, Handler handler){
		// Besides the flags (all false here), this differs from loginRequest in the "Agent" field,
		// "1" instead of "2"; every other field and the id are the same.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method","login"));
		params.add(new BasicNameValuePair("logId",userCode));
		params.add(new BasicNameValuePair("pwd",password));
		params.add(new BasicNameValuePair("loginSessionId","123456"));
		params.add(new BasicNameValuePair("Agent","1"));
		HttpTask httpTask = new HttpTask(context,http_login,
				params,handler,http_login_id,false,false,false);
		httpTask.execute();
	}
	

	
	/**
	 * "titl" and "sessionId" are always sent empty and loginSessionId is the fixed "123456_APP".
	 * In the id slot this passes the caller's position instead of http_sendMessage_id, so the
	 * Handler receives that position as the request id. With position 3, for example, HttpTask
	 * gets id 3.
	 */
	public static void sendMessageRequest(Context context,String msgfrom,String msgto,String oprName,String message
			,String sessionStatus,String GroupID,String GroupName, Handler handler, int position, String messageType){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("msgfrom",msgfrom));
		params.add(new BasicNameValuePair("msgto",msgto));
		params.add(new BasicNameValuePair("titl",""));
		params.add(new BasicNameValuePair("message",message));
		params.add(new BasicNameValuePair("oprName",oprName));
		params.add(new BasicNameValuePair("sessionId",""));
		params.add(new BasicNameValuePair("sessionStatus",sessionStatus));
		params.add(new BasicNameValuePair("GroupID",GroupID));
		params.add(new BasicNameValuePair("GroupName",GroupName));
		params.add(new BasicNameValuePair("messageType",messageType));
		params.add(new BasicNameValuePair("loginSessionId","123456_APP"));
		HttpTask httpTask = new HttpTask(context,http_sendMessage,
				params,handler,position,false,false,true);
		httpTask.execute();
	}
	
	/**
	 * Builds the same pair list as sendMessageRequest with the same fixed fields, plus one
	 * "location" field before loginSessionId. It uses the same URL, the same position-as-id
	 * convention and the same flags.
	 */
	public static void sendLocationMessageRequest(Context context,String msgfrom,
			String msgto,String oprName,String message
			,String sessionStatus,String GroupID,String GroupName,
			Handler handler, int position, String messageType,String location){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("msgfrom",msgfrom));
		params.add(new BasicNameValuePair("msgto",msgto));
		params.add(new BasicNameValuePair("titl",""));
		params.add(new BasicNameValuePair("message",message));
		params.add(new BasicNameValuePair("oprName",oprName));
		params.add(new BasicNameValuePair("sessionId",""));
		params.add(new BasicNameValuePair("sessionStatus",sessionStatus));
		params.add(new BasicNameValuePair("GroupID",GroupID));
		params.add(new BasicNameValuePair("GroupName",GroupName));
		params.add(new BasicNameValuePair("messageType",messageType));
		params.add(new BasicNameValuePair("location",location));
		params.add(new BasicNameValuePair("loginSessionId","123456_APP"));
		HttpTask httpTask = new HttpTask(context,http_sendMessage,
				params,handler,position,false,false,true);
		httpTask.execute();
	}
	
	/**
	 * The count printed is the value before this call increments it, so the first call prints 0
	 * and the third prints 2.
	 */
	public static void getOfflineMessageRequest(Context context,String user_code,Handler handler){
		System.out.println("getOfflineMessageRequest==="+offlineRequestCount);
		offlineRequestCount++;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code",user_code));
		params.add(new BasicNameValuePair("loginSessionId","123456"));
		HttpTask httpTask = new HttpTask(context,http_getOfflineMessage,
				params,handler,http_getOfflineMessage_id,false,false,false);
		httpTask.execute();
	}
	
	/**
	 * "type" is fixed to "2" and only the caller's version string varies. The flags are all false,
	 * as with the other background calls here (offline messages, status update, message update).
	 */
	public static void updateRequest(Context context,String opr_version,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("opr_version",opr_version));
		params.add(new BasicNameValuePair("type","2"));
		params.add(new BasicNameValuePair("loginSessionId","123456_APP"));
		HttpTask httpTask = new HttpTask(context,http_update,
				params,handler,http_update_id,false,false,false);
		httpTask.execute();
	}
	
	/**
	 * The photo is passed as a String in the "oprphoto" field, so it travels as an ordinary form
	 * value among the pairs; its encoding is the caller's responsibility.
	 */
	public static void uploadPhotoRequest(Context context,String user_code,String oprphoto, String orgCode,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code",user_code));
		params.add(new BasicNameValuePair("oprphoto",oprphoto));
		params.add(new BasicNameValuePair("orgCode",orgCode));
		params.add(new BasicNameValuePair("loginSessionId","123456"));
		HttpTask httpTask = new HttpTask(context,http_uploadPhoto,
				params,handler,http_uploadPhoto_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * Sends only the user code and fixed session id to the link-status endpoint, with all flags
	 * false.
	 */
	public static void updateStatus(Context context,String user_code,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code",user_code));
		params.add(new BasicNameValuePair("loginSessionId","123456"));
		HttpTask httpTask = new HttpTask(context,http_updateStatus,
				params,handler,http_updateStatus_id,false,false,false);
		httpTask.execute();
	}
	
	/**
	 * Both ids are sent together; the endpoint needs the operator id as well as the group id.
	 */
	public static void getGroupInfo(Context context,String opr_id,String group_id,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("opr_id",opr_id));
		params.add(new BasicNameValuePair("group_id",group_id));
		params.add(new BasicNameValuePair("loginSessionId","123456"));
		HttpTask httpTask = new HttpTask(context,http_getGroupInfo,
				params,handler,http_getGroupInfo_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * group_info is forwarded as one string; any member list inside it has to be encoded by the
	 * caller.
	 */
	public static void createGroup(Context context,String opr_id,String group_name,String group_info,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("opr_id",opr_id));
		params.add(new BasicNameValuePair("group_name",group_name));
		params.add(new BasicNameValuePair("group_info",group_info));
		params.add(new BasicNameValuePair("loginSessionId","123456"));
		HttpTask httpTask = new HttpTask(context,http_createGroup,
				params,handler,http_createGroup_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * "type" = "delete" is what selects removal, since this URL is the same one renameGroup and
	 * updateGroupMember use.
	 */
	public static void removeGroup(Context context,String opr_id,String group_id,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("opr_id",opr_id));
		params.add(new BasicNameValuePair("group_id",group_id));
		params.add(new BasicNameValuePair("type","delete"));
		params.add(new BasicNameValuePair("loginSessionId","123456_APP"));
		HttpTask httpTask = new HttpTask(context,http_removeGroup,
				params,handler,http_removeGroup_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * "type" = "updategroup_name" selects renaming on the shared group-update URL; the new name
	 * travels in "group_name".
	 */
	public static void renameGroup(Context context,String opr_id,String group_id,String group_name,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("opr_id",opr_id));
		params.add(new BasicNameValuePair("group_id",group_id));
		params.add(new BasicNameValuePair("group_name",group_name));
		params.add(new BasicNameValuePair("type","updategroup_name"));
		params.add(new BasicNameValuePair("loginSessionId","123456_APP"));
		HttpTask httpTask = new HttpTask(context,http_renameGroup,
				params,handler,http_renameGroup_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * "type" = "updategroup_info" selects a member update on the shared URL; the new membership
	 * goes in "group_info".
	 */
	public static void updateGroupMember(Context context,String opr_id,String group_id,String group_info,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("opr_id",opr_id));
		params.add(new BasicNameValuePair("group_id",group_id));
		params.add(new BasicNameValuePair("group_info",group_info));
		params.add(new BasicNameValuePair("type","updategroup_info"));
		params.add(new BasicNameValuePair("loginSessionId","123456_APP"));
		HttpTask httpTask = new HttpTask(context,http_updateGroupMember,
				params,handler,http_updateGroupMember_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * The fields sent are identical to updateGroupMember, including type "updategroup_info", so
	 * the server sees the same request. The difference is the id: this reports under
	 * http_removeGroup_id, so its response reaches the Handler looking like a removeGroup result.
	 */
	public static void deleteGroupMember(Context context,String opr_id,String group_id,String group_info,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("opr_id",opr_id));
		params.add(new BasicNameValuePair("group_id",group_id));
		params.add(new BasicNameValuePair("group_info",group_info));
		params.add(new BasicNameValuePair("type","updategroup_info"));
		params.add(new BasicNameValuePair("loginSessionId","123456_APP"));
		HttpTask httpTask = new HttpTask(context,http_updateGroupMember,
				params,handler,http_removeGroup_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * pageNum is a String passed through as given; paging arithmetic is up to the caller.
	 */
	public static void search(Context context,String opr_name,String opr_id, String pageNum, Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("opr_name",opr_name));
		params.add(new BasicNameValuePair("opr_id",opr_id));
		params.add(new BasicNameValuePair("pageNum",pageNum));
		params.add(new BasicNameValuePair("loginSessionId","123456_APP"));
		HttpTask httpTask = new HttpTask(context,http_search,
				params,handler,http_search_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * Sends the searcher's name and id along with the contact id to add, plus the fixed
	 * "123456_APP" session value.
	 */
	public static void addContact(Context context,String opr_name,String opr_id,String contact_id,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("opr_name",opr_name));
		params.add(new BasicNameValuePair("opr_id",opr_id));
		params.add(new BasicNameValuePair("contact_id", contact_id));
		params.add(new BasicNameValuePair("loginSessionId","123456_APP"));
		HttpTask httpTask = new HttpTask(context,http_addContact,
				params,handler,http_addContact_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * Unlike addContact, no name is sent, only the two ids and the session value.
	 */
	public static void deleteContact(Context context,String opr_id,String contact_id,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("opr_id",opr_id));
		params.add(new BasicNameValuePair("contact_id", contact_id));
		params.add(new BasicNameValuePair("loginSessionId","123456_APP"));
		HttpTask httpTask = new HttpTask(context,http_deleteContact,
				params,handler,http_deleteContact_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * Reads three entries from the map and casts each to String, so a value of another type throws
	 * ClassCastException before any request is built. A missing key gives null, which the
	 * concatenation turns into the text "null".
	 */
	public static void updateMessage(Context context,Map<String,Object> message,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
		String to = (String) message.get("oprID");
		String from = (String) message.get("linkIDs");
		String date = (String) message.get("sendDate");
		
		// The order is linkIDs, oprID, sendDate, joined by hyphens. With linkIDs "A", oprID "B"
		// and sendDate "D" the field is "A-B-D", so the local named from is written first.
		params.add(new BasicNameValuePair("msginfo", from + "-" + to + "-" + date));
		params.add(new BasicNameValuePair("loginSessionId","123456_APP"));
		HttpTask httpTask = new HttpTask(context,http_updateMessage,
				params,handler,http_updateMessage_id,false,false,false);
		httpTask.execute();
	}
	
	/**
	 * A paged list request: user_code plus pageNum, with no session field, like the other customer
	 * and policy queries below.
	 */
	public static void getCustomers(Context context,String userCode,String pageNum,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code",userCode));
		params.add(new BasicNameValuePair("pageNum",pageNum));
		HttpTask httpTask = new HttpTask(context,http_getCustomers,
				params,handler,http_getCustomers_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * Both fields are forwarded unchanged; the customer id comes first in the pair list.
	 */
	public static void getCustomerPolicy(Context context,String customerId,String oprCode,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("customerId",customerId));
		params.add(new BasicNameValuePair("oprCode", oprCode));
		HttpTask httpTask = new HttpTask(context,http_getCustomerPolicy,
				params,handler,http_getCustomerPolicy_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * Sends the policy number and operator code; the result comes back with
	 * http_getPolicyDetail_id.
	 */
	public static void getPolicyDetail(Context context,String policyno,String oprCode,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("policyno",policyno));
		params.add(new BasicNameValuePair("oprCode",oprCode));
		HttpTask httpTask = new HttpTask(context,http_getPolicyDetail,
				params,handler,http_getPolicyDetail_id,false,true,false);
		httpTask.execute();
	}

	/**
	 * Only this method and getContactRequest set the first HttpTask flag to true.
	 */
	public static void getPublicServiceInfo(Context context,
			String publicServiceId,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("publicServiceId",publicServiceId));
		HttpTask httpTask = new HttpTask(context,http_getPublicServiceInfo,
				params,handler,http_getPublicServiceInfo_id,true,true,false);
		httpTask.execute();
	}
	
	/**
	 * A single user_code field is the whole request body.
	 */
	public static void getRevertPolicy(Context context,String user_code,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code",user_code));
		HttpTask httpTask = new HttpTask(context,http_getRevertPolicy,
				params,handler,http_getRevertPolicy_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * Three fields including insurance_code. getRevertResults below uses the same URL and id
	 * without that field, so the Handler gets both under one id.
	 */
	public static void getRevertResult(Context context,String policy_no,String insurance_code,String oprCode,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("policy_no",policy_no));
		params.add(new BasicNameValuePair("insurance_code",insurance_code));
		params.add(new BasicNameValuePair("oprCode",oprCode));
		HttpTask httpTask = new HttpTask(context,http_getRevertResult,
				params,handler,http_getRevertResult_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * Omits insurance_code and otherwise matches getRevertResult exactly, so the server must
	 * accept the request without that field.
	 */
	public static void getRevertResults(Context context,
			String policy_no, String oprCode,Handler handler){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("policy_no",policy_no));
		params.add(new BasicNameValuePair("oprCode",oprCode));
		HttpTask httpTask = new HttpTask(context,http_getRevertResult,
				params,handler,http_getRevertResult_id,false,true,false);
		httpTask.execute();
	}
	
	/**
	 * The three fields are sent in the argument order given, under the keys holder_credentia_code,
	 * resultCode and oprCode, and reported with http_revert_id.
	 */
	public static void revert(Context context, String holder_credentia_code,
			String resultCode, String oprCode, Handler handler) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("holder_credentia_code", holder_credentia_code));
		params.add(new BasicNameValuePair("resultCode", resultCode));
		params.add(new BasicNameValuePair("oprCode", oprCode));
		HttpTask httpTask = new HttpTask(context, http_revert,
				params, handler, http_revert_id, false, true, false);
		httpTask.execute();
	}
}
