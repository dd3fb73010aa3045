/*
 * Serves signed REST calls that issue, redeem and update member coupons and cards. process looks
 * up the key pair for the args[cardid] client in WX_INTERFACESET and stores it in the instance
 * fields CARDID, SKEY and APPKEY. validateRequest then reads those fields to check an MD5
 * signature and a timestamp window, and processMethod dispatches on the method parameter. Each
 * command either runs SQL on coupon tables or passes a JSON payload to a database function, and
 * returns a JSON object. process writes that object to the response together with errCode,
 * errMessage and sip_status headers, and invalidates the session when a validated call ends.
 */
package nds.weixin.ext;

import java.io.PrintWriter;
import java.sql.Clob;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nds.control.web.SessionContextManager;
import nds.control.web.UserWebImpl;
import nds.control.web.WebUtils;
import nds.control.web.binhandler.BinaryHandler;
import nds.control.web.test.RandomGen;
import nds.log.Logger;
import nds.log.LoggerManager;
import nds.query.QueryEngine;
import nds.schema.TableManager;
import nds.util.MD5Sum;
import nds.util.Tools;
import nds.util.Validator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements BinaryHandler, so the web layer calls init once and then process for each request;
 * the key fields below are overwritten by every call to process.
 */
public class RestWelife implements BinaryHandler {
	private Logger logger = LoggerManager.getInstance().getLogger(RestWelife.class.getName());

	/**
	 * Allowed gap between the caller's ts and the server clock, in milliseconds; init replaces
	 * this default from configuration.
	 */
	private long NETWORK_DELAY_MILLIS = 10 * 60 * 1000; // 10 mins genrally

	/**
	 * Set to the args[cardid] value once the WX_INTERFACESET lookup finds a row; it is the first
	 * part of the signed string.
	 */
	private String CARDID = null;

	/**
	 * SKEY comes from the wxparam column and is the signing secret; APPKEY comes from the username
	 * column and becomes part of the session USER_ID.
	 */
	private String SKEY = null;
	private String APPKEY = null;

	private final String CONTENT_TYPE_TEXT = "text/html; charset=UTF-8";

	public void init(ServletContext context) {
		// rest.timewindow is in minutes, and a missing or non-numeric value falls back to 10; for
		// example "5" gives 5 * 1000 * 60 = 300000 ms.
		NETWORK_DELAY_MILLIS = Tools.getInt(
				WebUtils.getProperty("rest.timewindow", "10"),
				10) * 1000 * 60;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws Exception {			
		List all = null;
		JSONObject jo = new JSONObject();
		String errMessage = null;
		logger.debug("params->"+request.toString());
		// Logs every request parameter at debug level before any check is made.
		Enumeration enu=request.getParameterNames();
	    while(enu.hasMoreElements()){  
	      String paraName=(String)enu.nextElement();  
	      logger.debug(paraName+": "+request.getParameter(paraName));
	    }

		// A missing or non-numeric cardid becomes -1, which is still placed into the lookup query
		// as is.
		int ad_client_id = Tools.getInt(request.getParameter("args[cardid]"), -1);

		//try to query
		try {
			// Only the first returned row is used: column 0 (username) goes to APPKEY and column 1
			// (wxparam) goes to SKEY.
			all = QueryEngine.getInstance().doQueryList("select ifs.username,ifs.wxparam from WX_INTERFACESET ifs WHERE ifs.ad_client_id=" + ad_client_id);
		} catch (Exception e) {
			logger.debug("WX_INTERFACESET is not find error->"+e.getMessage());
			errMessage = "find WX_INTERFACESET error->" + e.getMessage();
		}
		if (all != null && all.size() > 0) {
			CARDID = String.valueOf(ad_client_id);
			SKEY = (String) ((List) all.get(0)).get(1);
			APPKEY = (String) ((List) all.get(0)).get(0);
		} else {
			logger.debug("WX_INTERFACESET is not find");
			errMessage = "WX_INTERFACESET is not find";

		}
		// Checks the keys only when the lookup itself succeeded, so a lookup error message is not
		// overwritten.
		if (Validator.isNull(errMessage) && (Validator.isNull(SKEY) || Validator.isNull(APPKEY))) {
			logger.debug("SKY OR APPKEY IS NULL");
			errMessage = "SKY OR APPKEY IS NULL";

		}
		// On a lookup failure, responds with errCode -1 in both the headers and the JSON body, and
		// returns before the session is touched.
		if (Validator.isNotNull(errMessage)) {
			response.setContentType(CONTENT_TYPE_TEXT);
			response.setHeader("errCode", "-1");

			response.setHeader("errMessage", errMessage);
			response.setHeader("sip_status", "-1");

			if (!response.containsHeader("sip_status"))
				errMessage = "Server error, could not set sip_status in response header";
			PrintWriter out = response.getWriter();
			logger.debug("error is :" + errMessage);
			jo.put("errCode", "-1");
			jo.put("errMessage", errMessage);
			out.print(jo.toString());
			return;
		}

		WelifeSipStatus status = null;

		UserWebImpl usr = null;
		boolean longSession = false;		

		try {
			
			// On SUCCESS, validateRequest has already created the session and set its locale and
			// USER_ID attributes.
			status = validateRequest(request);
			if (status == WelifeSipStatus.SUCCESS) {
				int session_id = RandomGen.getInt(10, 1000);
				SessionContextManager scmanager = WebUtils.getSessionContextManager(request.getSession());
				usr = (UserWebImpl) scmanager.getActor("nds.web.authorization");
				// The object from processMethod replaces jo entirely, so the body's errCode is
				// whatever that command chose, for example "2" for an existing coupon.
				jo = processMethod(request);
			   } else {
				errMessage = "validateRequest error->"+status.toString();
				jo.put("errCode", "-1");
				jo.put("errMessage", errMessage);
			   }
		} catch (Throwable t) {
			logger.error("Fail to process rest :", t);
			status = WelifeSipStatus.ERROR;
			errMessage = t.getLocalizedMessage();
			jo.put("errCode", "-1");
			jo.put("errMessage", errMessage);
		}
		// status is non-null here because validateRequest returns a value or the catch sets ERROR;
		// the headers carry this validation status, not the body's errCode.
		logger.debug("sip_status=" + status + ", code=" + status.getCode());
	    response.setContentType(CONTENT_TYPE_TEXT);
	    response.setHeader("errCode", status.getCode());

		response.setHeader("errMessage", status.toString());
		response.setHeader("sip_status", status.getCode());

		if (!response.containsHeader("sip_status"))
			errMessage = "Server error, could not set sip_status in response header";
		PrintWriter out = response.getWriter();
		logger.debug("errMessage is :" + errMessage);
		out.print(jo.toString());

		// Invalidates the session that validateRequest created, so the next call has to pass the
		// signature check again.
		if (!longSession)
			request.getSession().invalidate();

	}

	/**
	 * Matches the method parameter case-insensitively against four commands, and returns an empty
	 * JSON object for any other value. The two coupon commands rethrow their failures, while the
	 * two user commands catch them and return errCode -1.
	 */
	private JSONObject processMethod(HttpServletRequest request) throws Exception{
		String sql = "";
		JSONObject jo = new JSONObject();
		String command = request.getParameter("method");
		logger.debug("processMethod method->"+request.toString());
		int ad_client_id = Tools.getInt(request.getParameter("args[cardid]"), -1);
		// 发卡
		if ("coupon.send".equalsIgnoreCase(command)) {
			List coupontype = null;
			// This connection is shared by the member lookup, the duplicate check and the insert,
			// and the finally block closes it.
			Connection conn=QueryEngine.getInstance().getConnection();
			try {
				// 先取得会员ID
				sql = "select wp.id from wx_vip wp WHERE wp.wechatno=? AND wp.ad_client_id=?";
				// Resolves the member id from the caller's openid (wechatno) within the client.
				int vipid = QueryEngine.getInstance().doQueryInt(sql, new Object[] { request.getParameter("args[openid]"), ad_client_id },conn);
				// 在查询该会员是否已经存在卷号
				sql = "SELECT COUNT(1) FROM wx_couponemploy cm WHERE cm.wx_vip_id=? AND cm.sncode=? AND cm.ad_client_id=?";
				int count = QueryEngine.getInstance().doQueryInt(sql, new Object[] { vipid, request.getParameter("args[code]"), ad_client_id },conn);
				// The member already holds this code, so the reply uses errCode "2" with the
				// openId and c2uId echoed back, rather than an error.
				if (count > 0) {
					logger.debug("send coupon successfully fond wx_couponemploy->" + request.getParameter("args[code]"));
					jo.put("errCode", "2");
					jo.putOpt("errMessage", "券已存在");
					JSONObject cjo = new JSONObject();
					cjo.put("openId", request.getParameter("args[openid]"));
					cjo.put("c2uId", request.getParameter("args[couponId]"));
					jo.put("result", new JSONArray().put(cjo));
					try {
						conn.close();
					} catch (Exception e) {
						logger.debug("send coupon wx_couponemploy is find->" + request.getParameter("args[code]"));
					}
					return jo;
				} else {
					// Selects the coupon id, start date, end date and value, with the dates as
					// YYYYMMDD numbers. When validay is 0 or null, it uses starttime (or today)
					// and endtime (or one month ahead). Otherwise the range runs from today to
					// today plus validay days; for example, validay 30 gives an end date 30 days
					// after the start.
					sql="select c.id,to_number(to_char(decode(nvl(c.validay,0),0,nvl(c.starttime,sysdate), sysdate), 'YYYYMMDD'))," + 
					"to_number(to_char(decode(nvl(c.validay,0),0, nvl(c.endtime, add_months(sysdate, 1)),sysdate+c.validay), 'YYYYMMDD'))," + 
					"nvl(c.value,0) from wx_coupon c where c.num=? and c.ad_client_id=?";
					coupontype = QueryEngine.getInstance().doQueryList(sql,
							new Object[] { request.getParameter("args[couponId]"), ad_client_id });
					// An unknown coupon num is reported as errCode -1 and returned without an
					// exception.
					if (coupontype == null || coupontype.size() <= 0) {
						logger.debug("send coupon not find coupontype->" + request.getParameter("args[couponId]"));
						jo.put("errCode", "-1");
						jo.putOpt("errMessage", "send coupon not find coupontype->" + request.getParameter("args[couponId]"));
						JSONObject cjo = new JSONObject();
						cjo.put("openId", request.getParameter("args[openid]"));
						cjo.put("c2uId", request.getParameter("args[couponId]"));
						jo.put("result", new JSONArray().put(cjo));						
						try {
							conn.close();
						} catch (Exception e) {
							logger.debug("send coupon not find coupontype->" + request.getParameter("args[couponId]"));
						}
						return jo;
					} else {
						// 插入会员券主表
						sql = "INSERT INTO WX_COUPONEMPLOY(ID,AD_CLIENT_ID,AD_ORG_ID,SNCODE,STATE,WX_VIP_ID,ISSUETYPE,WX_COUPON_ID,OWNERID,MODIFIERID,CREATIONDATE,MODIFIEDDATE,USENUM) SELECT get_Sequences('WX_COUPONEMPLOY'),WC.AD_CLIENT_ID,WC.AD_ORG_ID,?,'N',?,2,WC.ID,WC.OWNERID,WC.MODIFIERID,SYSDATE,SYSDATE,? FROM WX_COUPON WC WHERE WC.NUM=? AND WC.AD_CLIENT_ID=?";
						// INSERT ... SELECT copies the client, org, owner and modifier from the
						// matching WX_COUPON row and stores state 'N', issuetype 2 and usenum from
						// args[sendNum]. Each WX_COUPON row with that num yields one inserted row.
						int resultcount = QueryEngine.getInstance().executeUpdate(sql,
								new Object[] { request.getParameter("args[code]"), vipid, request.getParameter("args[sendNum]"),request.getParameter("args[couponId]"), ad_client_id },conn);
						if (resultcount <= 0) {
							logger.debug("send coupon error insert count->" + resultcount);
							jo.put("errCode", "-1");
							jo.putOpt("errMessage", "send coupon error insert coun->" + resultcount);
							throw new Exception("send coupon error insert coun->" + resultcount);
						} else {
							logger.debug("send coupon successfully->");
							jo.put("errCode", "0");
							jo.putOpt("errMessage", "发卡成功");
							JSONObject cjo = new JSONObject();
							cjo.put("openId", request.getParameter("args[openid]"));
							cjo.put("c2uId", request.getParameter("args[couponId]"));
							// The start date, end date and denomination are read from columns 1, 2
							// and 3 of the first coupontype row; a missing or unparsable date
							// becomes 0.
							cjo.put("startdate",  Tools.getInt(((List) coupontype.get(0)).get(1),0));
							cjo.put("enddate",  Tools.getInt(((List) coupontype.get(0)).get(2),0));
							cjo.put("denomination",
									Tools.getBigDecimal(String.valueOf(((List) coupontype.get(0)).get(3)), false));
							jo.put("result", new JSONArray().put(cjo));

						}
					}
				}
			} catch (Exception e) {	
				logger.debug("send coupon error->"+e.getMessage());
				jo.put("errCode", "-1");
				jo.putOpt("errMessage", "send coupon error->"+e.getMessage());
				// Rethrown with a prefix, so process reports ERROR and puts this message in the
				// body.
				throw new Exception("send coupon error->"+e.getMessage());
			}finally{
				try {
					conn.close();
				} catch (Exception e) {
					logger.debug("send coupon close conn error->"+e.getMessage());
					jo.put("errCode", "-1");
					jo.putOpt("errMessage", "send coupon close conn error->"+e.getMessage());
					throw new Exception("send coupon close conn error->"+e.getMessage());
				}
			}

		} else if ("coupon.toUse".equalsIgnoreCase(command)) {
			String openid=request.getParameter("args[openid]");
			// Marks the code as used ('Y'), resolving the member by openid; ROWNUM=1 picks a
			// single vip id when several share a wechatno.
			sql = "UPDATE WX_COUPONEMPLOY ce SET ce.state='Y' WHERE ce.sncode=? AND ce.wx_vip_id=(SELECT v.id FROM wx_vip v WHERE v.wechatno=? AND v.ad_client_id=? AND ROWNUM=1)";
			try {
				int resultcount = QueryEngine.getInstance().executeUpdate(sql,
						new Object[] { request.getParameter("args[code]"),openid, ad_client_id });
				// Zero updated rows throws; the catch below re-wraps it, so the final message
				// reads "use coupon error->use coupon error update count->0".
				if (resultcount <= 0) {
					logger.debug("use coupon error update count->" + resultcount);
					jo.put("errCode", "-1");
					jo.putOpt("errMessage", "use coupon error update count->" + resultcount);
					throw new Exception("use coupon error update count->" + resultcount);
				} else {
					logger.debug("use coupon successfully->");
					jo.put("errCode", "0");
					jo.putOpt("errMessage", "卷已消费");
				}
			} catch (Exception e) {	
				logger.debug("use coupon error->"+e.getMessage());
				jo.put("errCode", "-1");
				jo.putOpt("errMessage", "use coupon error->"+e.getMessage());
				throw new Exception("use coupon error->"+e.getMessage());
			}
			
		} else if ("user.updateCard".equalsIgnoreCase(command)) {
			String openid=request.getParameter("args[openid]");			
			// Maps the args[card][...] fields onto the keys the database function reads. credit is
			// parsed as a BigDecimal, while balance and opencarddate are parsed as int with 0 for
			// missing values.
			JSONObject updatevip=new JSONObject(); 
			updatevip.put("couponcode", request.getParameter("args[card][level]"));
			updatevip.put("openid",openid);					
			updatevip.put("integral",Tools.getBigDecimal(request.getParameter("args[card][credit]"), false));
			updatevip.put("lastamt",Tools.getInt(request.getParameter("args[card][balance]"),0));
			updatevip.put("opendate",Tools.getInt(request.getParameter("args[card][opencarddate]"),0));
			updatevip.put("relname",request.getParameter("args[card][vipname]"));
			updatevip.put("phonenum",request.getParameter("args[card][mobil]"));
			updatevip.put("idcard",request.getParameter("args[card][idno]"));
			updatevip.put("gender",request.getParameter("args[card][sex]"));
			updatevip.put("pastdate",request.getParameter("args[card][validdate]"));
			updatevip.put("birthday",request.getParameter("args[card][birthday]"));
			updatevip.put("docno",request.getParameter("args[card][cardno]"));
			updatevip.put("contactaddress",request.getParameter("args[card][address]"));
			updatevip.put("email",request.getParameter("args[card][email]"));

			
			String resultStr = null;
			ArrayList params=new ArrayList();
			params.add(ad_client_id);
			params.add(updatevip.toString());
			logger.debug("user.updateCard call oracle params->" + updatevip.toString());
			// para declares a Clob return type, and the first element of the returned collection
			// is read as the JSON result string.
			ArrayList para=new ArrayList();
			para.add(Clob.class);
			try{
				Collection list = QueryEngine.getInstance().executeFunction("wx_coupon_$r_updatevip",
						params, para);
				resultStr = (String) list.iterator().next();
				logger.debug("user.updateCard call oracle result->" + resultStr);
				jo = new JSONObject(resultStr);
				// optInt defaults to -1, so success requires the function's JSON to hold errCode
				// 0. Otherwise any "message" field is appended to errMessage.
				if(jo!=null&&jo.optInt("errCode", -1)==0){
					jo.put("errCode", "0");
					jo.putOpt("errMessage", "操作成功");
				}else{
					if(jo!=null&&jo.has("message")){
						jo.put("errCode", "-1");
						jo.putOpt("errMessage", "user.updateCard error not find viptype->"+jo.optString("message"));
						logger.debug("user.updateCard error not find viptype->"+jo.optString("message"));
					}else{
						jo.put("errCode", "-1");
						jo.putOpt("errMessage", "user.updateCard error");
						logger.debug("user.updateCard error");
					}
				}
			}catch(Exception e){
				jo.put("errCode", "-1");
				jo.putOpt("errMessage", "user.updateCard call oracle error->" + e.getMessage());
				logger.debug("user.updateCard call oracle error->" + e.getMessage());
				
			}

		} else if ("user.updateTrade".equalsIgnoreCase(command)) {
			int count = 0;
			//卷的跌号以,分割
			String coupons = request.getParameter("args[tradeCoupon]");
			String openid=request.getParameter("args[openid]");
			JSONObject consumejo=new JSONObject();
			consumejo.put("openid", openid);
			consumejo.put("amount", Tools.getBigDecimal(request.getParameter("args[amount]"), false));
			consumejo.put("useCredits", Tools.getInt(request.getParameter("args[useCredits]"),0));
			consumejo.put("getCredits", Tools.getInt(request.getParameter("args[getCredits]"),0));
			consumejo.put("storeAmount", Tools.getBigDecimal(request.getParameter("args[storeAmount]"), false));
			consumejo.put("useAmount", Tools.getBigDecimal(request.getParameter("args[useAmount]"), false));
			consumejo.put("sealedate", request.getParameter("args[sealedate]"));
			consumejo.put("description", request.getParameter("args[tradeDetail]"));
			
			// For example, " A1,B2 " is trimmed to "A1,B2", gives count 2 and becomes "'A1','B2'".
			// Because split drops trailing empty parts, "A1," counts as 1.
			if (Validator.isNotNull(coupons) && Validator.isNotNull(coupons.trim())) {
				coupons =coupons.trim();
				count = coupons.split(",").length;
				coupons = coupons.replaceAll("[^,]+", "'$0'");
			}
			// count stays 0 when args[tradeCoupon] is missing or blank.
			consumejo.put("couponCount", count);
			consumejo.put("tradeCoupon", coupons);
			String resultStr = null;
			ArrayList params=new ArrayList();
			params.add(ad_client_id);
			params.add(consumejo.toString());
			logger.debug("user.updateTrade call oracle params->" + consumejo.toString());
			ArrayList para=new ArrayList();
			para.add(Clob.class);
			try{
				// Sends the client id and the consume JSON to the database function; the result is
				// handled the same way as in user.updateCard.
				Collection list = QueryEngine.getInstance().executeFunction("wx_coupon_$r_consume",
						params, para);
				resultStr = (String) list.iterator().next();
				logger.debug("user.updateTrade call oracle result->" + resultStr);
				jo = new JSONObject(resultStr);
				if(jo!=null&&jo.optInt("errCode", -1)==0){
					jo.put("errCode", "0");
					jo.putOpt("errMessage", "操作成功");
				}else{
					if(jo!=null&&jo.has("message")){
						jo.put("errCode", "-1");
						jo.putOpt("errMessage", "user.updateTrade call oracle error->" + jo.optString("errMessage"));
						logger.debug("user.updateTrade call oracle error->" + jo.optString("errMessage"));
					}else{
						jo.put("errCode", "-1");
						jo.putOpt("errMessage", "user.updateTrade error user.updateTrade call oracle result->" + resultStr);

						logger.debug("user.updateTrade error user.updateTrade call oracle result->" + resultStr);
					}
				}
			}catch(Exception e){
				jo.put("errCode", "-1");
				jo.putOpt("errMessage", "user.updateTrade call oracle error->" + e.getMessage());
				logger.debug("user.updateTrade call oracle error->" + e.getMessage());
				
			}

		}
		// Reached by user.updateCard, user.updateTrade, a successful coupon.send or coupon.toUse,
		// and unknown methods, which get an empty object.
		return jo;
	}

	/**
	 * Runs its checks in order: missing CARDID, ts or SKEY gives PARAM_ERROR; a signature mismatch
	 * gives SIGN_ERROR; a stale ts gives PARAM_ERROR. Only then does it set up the session. The
	 * expected signature is the MD5 checksum of CARDID, ts and SKEY joined together, compared
	 * case-insensitively. For example, cardid "37" and ts "1500" sign the string "371500" followed
	 * by SKEY.
	 */
	private WelifeSipStatus validateRequest(HttpServletRequest request) throws Exception {

		String sip_sign = request.getParameter("sig");
		String sip_timestamp = request.getParameter("ts");

		logger.debug("sip_sign=" + sip_sign);
		logger.debug("cardid=" + CARDID + ",ts=" + sip_timestamp);
		if (Validator.isNull(CARDID))
			return WelifeSipStatus.PARAM_ERROR;

		if (Validator.isNull(sip_timestamp))
			return WelifeSipStatus.PARAM_ERROR;
		if (Validator.isNull(SKEY))
			return WelifeSipStatus.PARAM_ERROR;

		// signature is md5(cardid + ts + skey)
		String sign = MD5Sum.toCheckSumStr(CARDID + sip_timestamp + SKEY);
		logger.debug("passwdsign=" + sign);
		if (sip_sign == null || !sip_sign.equalsIgnoreCase(sign))
			return WelifeSipStatus.SIGN_ERROR;

		if (!isWithinTimeWindow(sip_timestamp))
			return WelifeSipStatus.PARAM_ERROR;

		// getSession(true) creates the session, which is then registered with the session context
		// manager before the attributes are set.
		WebUtils.getSessionContextManager(request.getSession(true));

		request.getSession().setAttribute("org.apache.struts.action.LOCALE",
				TableManager.getInstance().getDefaultLocale());
		// USER_ID is APPKEY followed by a fixed suffix.
		request.getSession().setAttribute("USER_ID", APPKEY + "@burgeon");
		return WelifeSipStatus.SUCCESS;
	}

	/**
	 * ts is non-null here because validateRequest rejects a missing ts first; a non-numeric value
	 * returns false.
	 */
	private boolean isWithinTimeWindow(String timestamp) {
		long ts;
		try {
			ts = Long.parseLong(timestamp.trim());
		} catch (NumberFormatException e) {
			logger.debug("invalid ts=" + timestamp);
			return false;
		}
		// timestamps given in seconds are converted to milliseconds
		if (ts < 100000000000L)
			ts = ts * 1000L;
		// Uses the absolute difference, so a ts ahead of the server clock is accepted within the
		// same window, which is 600000 ms by default.
		long diff = Math.abs(System.currentTimeMillis() - ts);
		if (diff > NETWORK_DELAY_MILLIS) {
			logger.debug("ts out of time window, ts=" + timestamp);
			return false;
		}
		return true;
	}

}
