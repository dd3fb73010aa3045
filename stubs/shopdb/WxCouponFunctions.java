/* Stand-in for the shop database's Oracle functions wx_coupon_$r_updatevip and wx_coupon_$r_consume, run inside H2 on its own connection. */
package shopdb;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nds.query.QueryEngine;

import org.json.JSONObject;

public class WxCouponFunctions {
	private static final QueryEngine db = QueryEngine.getInstance();
	private static final String VIP = "SELECT ID FROM WX_VIP WHERE WECHATNO=? AND AD_CLIENT_ID=?";
	private static final String[] CARD = { "integral", "lastamt", "opendate", "relname", "phonenum", "idcard", "gender",
			"pastdate", "birthday", "docno", "contactaddress", "email" };

	/** Writes the card (JSON) to the client's member whose WECHATNO is openid, with the vip type whose CODE is couponcode. */
	public static String updateVip(Connection conn, int clientId, String card) throws SQLException {
		JSONObject jo = new JSONObject(card);
		int vip = db.doQueryInt(VIP, new Object[] { jo.optString("openid"), clientId }, conn);
		int type = db.doQueryInt("SELECT ID FROM WX_VIPTYPE WHERE CODE=? AND AD_CLIENT_ID=?", new Object[] { jo.optString("couponcode"), clientId }, conn);
		if (vip == -1) return error("not find vip->" + jo.optString("openid"));
		if (type == -1) return error("not find viptype->" + jo.optString("couponcode"));
		List<Object> params = new ArrayList<>(List.of(type));
		for (String key : CARD) params.add(jo.opt(key));
		params.add(vip);
		db.executeUpdate("UPDATE WX_VIP SET WX_VIPTYPE_ID=?," + String.join("=?,", CARD) + "=? WHERE ID=?", params.toArray(), conn);
		return "{\"errCode\":0}";
	}

	/** Records a trade (JSON) of the client's member: credits, balance, the coupons it uses ('a','b') and the trade row. */
	public static String consume(Connection conn, int clientId, String trade) throws SQLException {
		JSONObject jo = new JSONObject(trade);
		int vip = db.doQueryInt(VIP, new Object[] { jo.optString("openid"), clientId }, conn);
		if (vip == -1) return error("not find vip->" + jo.optString("openid"));
		List<Object> coupons = new ArrayList<>(List.of(vip));
		for (String code : jo.optString("tradeCoupon").split(","))
			if (!code.isEmpty()) coupons.add(code.replaceAll("^'|'$", ""));
		String in = " WHERE WX_VIP_ID=? AND SNCODE IN (" + String.join(",", Collections.nCopies(coupons.size() - 1, "?")) + ")";
		int count = jo.optInt("couponCount");
		if (count > 0 && db.doQueryInt("SELECT COUNT(DISTINCT SNCODE) FROM WX_COUPONEMPLOY" + in + " AND STATE='N'", coupons.toArray(), conn) != count)
			return error("coupon not find or used->" + jo.optString("tradeCoupon"));
		db.executeUpdate("UPDATE WX_VIP SET INTEGRAL=NVL(INTEGRAL,0)+?, LASTAMT=NVL(LASTAMT,0)+? WHERE ID=?", new Object[] {
				jo.optInt("getCredits") - jo.optInt("useCredits"),
				jo.optBigDecimal("storeAmount", BigDecimal.ZERO).subtract(jo.optBigDecimal("useAmount", BigDecimal.ZERO)), vip }, conn);
		if (count > 0) db.executeUpdate("UPDATE WX_COUPONEMPLOY SET STATE='Y'" + in, coupons.toArray(), conn);
		db.executeUpdate("INSERT INTO WX_VIPTRADE(ID,AD_CLIENT_ID,WX_VIP_ID,AMOUNT,SEALEDATE,DESCRIPTION) VALUES(get_Sequences('WX_VIPTRADE'),?,?,?,?,?)",
				new Object[] { clientId, vip, jo.opt("amount"), jo.opt("sealedate"), jo.opt("description") }, conn);
		return "{\"errCode\":0}";
	}

	private static String error(String message) {
		return new JSONObject().put("errCode", -1).put("message", message).put("errMessage", message).toString();
	}
}
